/*
 * Shows the artist rows from the app's own music database in a one-column list with a fast
 * scroller. Building the view starts a background task that reads every ArtistTable row in the
 * saved sort order. After each row, the task publishes its growing list. The UI-thread progress
 * handler then copies one new artist into the tab's own list and hands that list to the adapter.
 * The task clears the shared list when it is created, and only the progress handler adds to it.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.artist.ArtistGridAdapter;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Artist;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class ArtistTab extends RelativeLayout {
    View view;
    Context context;
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Artists already handed to the adapter, filled one per progress update; its size is the index
     * of the next row to copy.
     */
    private ArrayList<Artist> artists;
    private ArtistGridAdapter adapter;
    private RecyclerView recyclerView;
    private Common app;
    private FastScrollerSong fastScroller;

    public ArtistTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ArtistTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ArtistTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        // The tab itself is the root, so the layout's children become children of this view and
        // the ids below are found among them.
        view = inflate(context, R.layout.fragment_album_layout_sv,this);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        app = (Common) context.getApplicationContext();
        recyclerView = view.findViewById(R.id.recyclerView);
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        artists=new ArrayList<>();
        // A span count of 1 makes the grid a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(context,1));
        adapter = new ArtistGridAdapter(context);

        recyclerView.setAdapter(adapter);
        loadArtists();
    }

    public void loadArtists() {
        // Each call makes a new task, and its constructor empties the list first, so a reload
        // rebuilds from zero instead of appending.
        new LoadArtistsTask().execute();
    }






    @SuppressLint("StaticFieldLeak")
    class  LoadArtistsTask extends AsyncTask<Void, ArrayList<Artist>, Void> {


        LoadArtistsTask(){
            // Runs on the calling thread before the task starts, so the first progress update
            // finds size 0 and copies row 0.
            artists.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d("taskissue", "event doInBackground");

                // The returned list is dropped; rows reach the screen only through
                // publishProgress.
                queryArtists();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        public ArrayList<Artist> queryArtists(){
            final ArrayList<Artist> artists = new ArrayList<>();
            // Sort column and direction come from preferences and are joined as text; with both
            // defaults the query ends in "ORDER BY artistName ASC", the space coming from the
            // direction default.
            String query = "SELECT * FROM ArtistTable ORDER BY " + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName")
                    + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC");
            Cursor cursor = MusicDatabase.getInstance(context).getDatabase().rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()){
                do {
                    artists.add(new Artist(
                                    cursor.getLong(cursor.getColumnIndex("artistId")),
                                    cursor.getString(cursor.getColumnIndex("artistName")),
                                    cursor.getString(cursor.getColumnIndex("artistAlbumArt")),
                                    cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")),
                                    cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist"))));

                    // Posts the same background list once per row; by the time the handler runs it
                    // may hold more rows, so the handler picks by index rather than taking the
                    // last element.
                    publishProgress(artists);
                } while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();
            return artists;

        }



        @Override
        protected final void onProgressUpdate(ArrayList<Artist>... values) {
            super.onProgressUpdate(values);
            try {
                // Copies the element whose position equals the tab list's current size: after
                // three updates the size is 3, so the fourth call adds values[0].get(3). Any
                // exception is only logged, and that row is not added.
                artists.add(values[0].get(artists.size()));
                adapter.setArtists(artists);
            } catch (Exception e) {
                Log.d(  "onProgressUpdate","  update fail  ");
            }
        }
    }

}
