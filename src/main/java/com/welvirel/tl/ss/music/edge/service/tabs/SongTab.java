/*
 * Lists the device's music tracks from the Android media store in a linear list with a fast
 * scroller. Building the view starts a background task that queries the external audio table for
 * music with a non-empty title, sorted by the saved song sort preference. The task builds a Song
 * for each row and publishes its growing list after every row. The UI-thread handler copies one
 * new song into the tab's own list and passes that list to the adapter, so the screen fills row by
 * row while the query runs.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songs.SimpleSongAdapter;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class SongTab extends RelativeLayout {

    View view;
    Context context;
    private FastScrollerSong fastScroller;
    /**
     * Songs already passed to the adapter; its size is the index of the next row the progress
     * handler copies.
     */
    private ArrayList<Song> songs;
    private ArrayList<Song> pendingSongs;
    private io.reactivex.disposables.CompositeDisposable disposables;

    private RecyclerView recyclerView;
    private Common app;
    private SimpleSongAdapter adapter;

    public SongTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SongTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SongTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        view = inflate(context, R.layout.fragment_album_layout_sv,this);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        app = (Common) context.getApplicationContext();
        pendingSongs = new ArrayList<>();
        songs = new ArrayList<>();

        fastScroller = view.findViewById(R.id.fast_scroller);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fastScroller.setRecyclerView(recyclerView);

        adapter = new SimpleSongAdapter(context,true);
        recyclerView.setAdapter(adapter);
        loadSongs();
    }

    public void loadSongs() {
        // Makes a new task each time, and its constructor clears songs, so the list is rebuilt
        // from the first row.
        new LoadSongsTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class  LoadSongsTask extends AsyncTask<Void, ArrayList<Song>, Void> {


        LoadSongsTask(){
            // Runs on the caller's thread before execute, so the first update copies index 0.
            songs.clear();
        }

        private ArrayList<Song> querySongs() {
            final Common context = (Common) Common.getAppContext();
            // Only these nine columns are fetched, so every getColumnIndex below must name one of
            // them.
            String[] projection = {
                    MediaStore.Audio.AudioColumns._ID,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.TRACK,
                    MediaStore.Audio.AudioColumns.ARTIST_ID};
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The default sort is TITLE_KEY followed by " ASC". The type preference is appended
            // directly, so its value must carry its own leading space.
            String song_sort_order = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.AudioColumns.TITLE_KEY) + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
            final ArrayList<Song> songs = new ArrayList<>();
            // Returns only rows flagged is_music=1 whose title is not empty.
            Cursor cursor = context.getContentResolver().query(uri, projection, "is_music=1 AND title != ''", null, song_sort_order);

            // The id column index is looked up once; the other indexes are looked up again for
            // every row.
            int column_id = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            if (cursor != null && cursor.moveToFirst()){
                do {
                    songs.add(new Song(
                                    cursor.getLong(column_id),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)),
                                    cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)),
                                    cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID)),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)),
                                    cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK)),
                                    cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION))));

                    // Publishes the whole growing list once per row; the handler selects by index
                    // because the list may have grown by the time it runs.
                    publishProgress(songs);
                } while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();
            return songs;

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d("taskissue", "event doInBackground");

                // The result is discarded, and songs reach the adapter only through progress
                // updates. If the query fails, the trace is printed and the tab keeps whatever
                // rows were already shown.
                querySongs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected final void onProgressUpdate(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            try {
                // Adds the element at the tab list's current size: with 10 songs shown, the next
                // update adds values[0].get(10). Exceptions are logged, and that row is not added.
                songs.add(values[0].get(songs.size()));
                adapter.setSongs(songs);
            } catch (Exception e) {
                Log.d(  "onProgressUpdate","  update fail  ");
            }
        }
    }

}
