/*
 * Shows the MediaStore genres that have visible songs in a grid and carries out edit-mode commands
 * that arrive as app broadcasts. onCreateView builds the grid and starts GenreLoadTask, whose
 * background query builds Genre entries that onPostExecute hands to the adapter. While the
 * fragment is started, the receiver turns stop, select-all, play, share and delete broadcasts into
 * adapter calls or actions on the selected genres' songs, then broadcasts the stop itself. Songs
 * sent to deletion stay in toDelete so a folder grant returning under request code 29 can repeat
 * the deletion, and onSongDeleted reloads the list.
 */
package com.welvirel.tl.ss.music.genre;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.listeners.SongDeletionListener;
import com.welvirel.tl.ss.music.model.Genre;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.slc.RoundedCornerBlackLinearLayout;
import com.welvirel.tl.ss.slc.RoundedCornerLinearLayout;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The genres tab: the MediaStore genres that hold songs, in a grid. In edit mode the bottom
 * bar's play, share and delete act on the songs of the selected genres.
 */
public class GenreFragment extends Fragment implements SongDeletionListener {
    private GenreAdapter adapter;
    private View backgroundView;
    private RoundedCornerLinearLayout roundedCorner;
    private RoundedCornerBlackLinearLayout roundedCornerBlack;
    /**
     * Songs of the last delete command, held until a folder grant comes back so the same songs can
     * be deleted again.
     */
    private ArrayList<Song> toDelete;
    private final BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_STOP_EDITMODE".equals(action)) {
                // A stop may come from another sender or from this fragment's own stopEditMode
                // broadcast; either way selection and edit mode are cleared in the adapter.
                adapter.resetEditMode();
            } else if ("ACTION_CHECK_ALL".equals(action)) {
                // The extra says whether to check or uncheck every genre.
                adapter.selectAll(intent.getBooleanExtra("ACTION_CHECK_ALL", false));
            } else if ("EDIT_MODE_PLAY".equals(action)) {
                ArrayList<Song> songs = adapter.getSelectedSongs();
                // Nothing is played when no genre is selected or the selected genres have no
                // visible songs; edit mode still ends.
                if (!songs.isEmpty()) {
                    ((Common) context.getApplicationContext()).getPlaybackHandler().playFrom(songs, 0);
                }
                // Sent after the action so every listener, this fragment's adapter included,
                // leaves edit mode through the same broadcast.
                stopEditMode();
            } else if ("EDIT_MODE_SHARE".equals(action)) {
                ArrayList<Song> songs = adapter.getSelectedSongs();
                if (!songs.isEmpty()) {
                    TimeFormatter.shareSongs(getActivity(), songs);
                }
                stopEditMode();
            } else if ("EDIT_MODE_DELETE".equals(action)) {
                // Kept in the field, not a local, because the deletion may be repeated from
                // onActivityResult.
                toDelete = adapter.getSelectedSongs();
                if (!toDelete.isEmpty()) {
                    TimeFormatter.deleteSongs(GenreFragment.this, toDelete, GenreFragment.this);
                }
                stopEditMode();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        adapter = new GenreAdapter(this);
        final RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), Common.getGridColumns()));
        recyclerView.setAdapter(adapter);
        ((FastScroller) rootView.findViewById(R.id.fast_scroller)).setRecyclerView(recyclerView);
        rootView.findViewById(R.id.goto_top).setOnClickListener(v -> recyclerView.smoothScrollToPosition(0));
        backgroundView = rootView.findViewById(R.id.bg_round_main);
        roundedCorner = rootView.findViewById(R.id.r_corner);
        roundedCornerBlack = rootView.findViewById(R.id.r_corner_black);
        updateTheme();
        // Loading runs on the thread pool; the grid stays empty until onPostExecute fills the
        // adapter.
        new GenreLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 29 brings the folder the user granted for the songs that needed it; the
        // grant is kept and the songs waiting for it are deleted again.
        if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            // The grant is persisted so later deletions can find it among the persisted URI
            // permissions.
            getContext().getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            TimeFormatter.deleteSongs(this, toDelete, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        // Registered only between onStart and onStop, and only for senders holding the app's
        // broadcast permission; while stopped, edit-mode commands are not seen.
        getContext().registerReceiver(editModeReceiver, filter, Common.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(editModeReceiver);
    }

    private void stopEditMode() {
        getContext().sendBroadcast(new Intent("ACTION_STOP_EDITMODE"));
    }

    /** Starts edit mode with nothing selected (menu "Edit"). */
    public void enterEditMode() {
        adapter.enterEditMode();
    }

    public void updateTheme() {
        // Mode 1 paints the stored colour, shows the dark corner layer and takes the corner alpha
        // from the stored position. Mode 2 uses the day colours and hides the dark layer. Mode 3
        // uses the round background with black corners. Any other value leaves the views as
        // inflated.
        switch (SettingsStore.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 1:
                int color = SettingsStore.getInt(getContext(), "SET_THEME_COLOR");
                backgroundView.setBackgroundColor(color);
                roundedCornerBlack.setVisibility(View.VISIBLE);
                roundedCornerBlack.setRoundedCorners(3);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, color);
                // A stored position of 0 gives full opacity 255; larger positions make the corners
                // more transparent, e.g. 55 gives 200.
                roundedCorner.setAlpha(255 - SettingsStore.getInt(getContext(), "SET_THEME_COLOR_A_POS"));
                break;
            case 2:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.white));
                roundedCornerBlack.setVisibility(View.GONE);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                break;
            case 3:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, getResources().getColor(R.color.black));
                break;
        }
    }

    @Override
    public void onSongDeleted() {
        // Reloads the whole genre list, since a deleted song can lower album counts or empty a
        // genre.
        new GenreLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    class GenreLoadTask extends AsyncTask<Void, Void, ArrayList<Genre>> {
        @Override
        protected ArrayList<Genre> doInBackground(Void... voids) {
            ArrayList<Genre> genres = new ArrayList<>();
            try (Cursor cursor = Common.getAppContext().getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null,
                    MediaStore.Audio.Genres.NAME + " ASC")) {
                while (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    ArrayList<Song> songs = MediaLibrary.getSongs("GENRES", String.valueOf(id));
                    // Genres whose songs are all hidden or gone are left out.
                    if (songs.isEmpty()) continue;
                    HashSet<Long> albums = new HashSet<>();
                    // Distinct album ids give the count: songs from albums 7, 7 and 9 count as 2
                    // albums.
                    for (Song song : songs) albums.add(song.albumId);
                    // The cell's image is the art of the first song's album.
                    String art = TimeFormatter.getAlbumArtUri(songs.get(0).albumId).toString();
                    genres.add(new Genre(id, cursor.getString(1), art, albums.size()));
                }
            } catch (Exception e) {
                // Any failure, such as a failed query, ends the loop; the genres read so far are
                // still returned and shown.
                e.printStackTrace();
            }
            return genres;
        }

        @Override
        protected void onPostExecute(ArrayList<Genre> genres) {
            // Runs on the main thread, so the list is swapped in step with the RecyclerView;
            // setGenres also clears any selection.
            adapter.setGenres(genres);
        }
    }
}
