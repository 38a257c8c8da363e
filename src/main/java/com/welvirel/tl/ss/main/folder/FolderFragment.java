/*
 * Loads all library songs on a background task, finds their deepest common folder and lists one
 * folder at a time: sub-folders that hold songs, then the songs lying directly in it. showFolder
 * rebuilds the shared state for each folder (currentPath, folderSongs and the parallel paths and
 * types rows) that onItemClick, the two popup menus and navigateUp then read by row index. Edit
 * mode runs on app broadcasts: startEditMode sends one to the host, and the receiver, registered
 * from onStart to onStop, tracks select-all and plays, shares or deletes the shown folder's songs.
 */
package com.welvirel.tl.ss.main.folder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.folders.FolderListAdapter;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.slc.RoundedCornerBlackLinearLayout;
import com.welvirel.tl.ss.slc.RoundedCornerLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The folders tab: walks the folders that hold the library's songs, starting at the deepest
 * folder common to all of them. A folder row opens it, a song row plays the folder's songs from
 * that song, the up row goes one folder up. In edit mode (menu "Edit") select-all picks the songs
 * of the shown folder for the bottom bar's play, share and delete.
 */
public class FolderFragment extends Fragment {
    private FolderListAdapter adapter;
    /**
     * Every song of the library, replaced once FolderLoadTask finishes; all folder listings and
     * counts are taken from it.
     */
    private ArrayList<Song> allSongs = new ArrayList<>();
    /**
     * Songs lying directly in currentPath, in allSongs order; rebuilt by showFolder and used by
     * playback and the edit actions.
     */
    private final ArrayList<Song> folderSongs = new ArrayList<>();
    /**
     * Deepest folder common to all songs; navigateUp stops here.
     */
    private String rootPath = "/";
    private String currentPath = "/";
    /**
     * Set only by the ACTION_CHECK_ALL broadcast; play, share and delete broadcasts are ignored
     * unless it is true.
     */
    private boolean allSelected;
    private View backgroundView;
    private RoundedCornerLinearLayout roundedCorner;
    private RoundedCornerBlackLinearLayout roundedCornerBlack;
    private final BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_STOP_EDITMODE".equals(action)) {
                allSelected = false;
            } else if ("ACTION_CHECK_ALL".equals(action)) {
                allSelected = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
            } else if (allSelected && !folderSongs.isEmpty()) {
                if ("EDIT_MODE_PLAY".equals(action)) {
                    ((Common) context.getApplicationContext()).getPlaybackHandler().playFrom(new ArrayList<>(folderSongs), 0);
                } else if ("EDIT_MODE_SHARE".equals(action)) {
                    TimeFormatter.shareSongs(getActivity(), new ArrayList<>(folderSongs));
                } else if ("EDIT_MODE_DELETE".equals(action)) {
                    TimeFormatter.deleteSongs(getContext(), new ArrayList<>(folderSongs));
                }
                // Ends edit mode after any action; this receiver hears it as well and clears
                // allSelected.
                context.sendBroadcast(new Intent("ACTION_STOP_EDITMODE"));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        adapter = new FolderListAdapter(this);
        final RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        ((FastScroller) rootView.findViewById(R.id.fast_scroller)).setRecyclerView(recyclerView);
        rootView.findViewById(R.id.goto_top).setOnClickListener(v -> recyclerView.smoothScrollToPosition(0));
        backgroundView = rootView.findViewById(R.id.bg_round_main);
        roundedCorner = rootView.findViewById(R.id.r_corner);
        roundedCornerBlack = rootView.findViewById(R.id.r_corner_black);
        updateTheme();
        // The thread pool lets the load run alongside other AsyncTasks instead of queueing behind
        // them on the serial executor.
        new FolderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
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
        // Only senders holding the app's broadcast permission reach the receiver, which lives from
        // onStart to onStop.
        getContext().registerReceiver(editModeReceiver, filter, Common.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(editModeReceiver);
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void onItemClick(int position) {
        // position indexes the rows of the last showFolder call; type 0 is a folder, any other
        // type a song path.
        String path = paths.get(position);
        if (types.get(position) == 0) {
            showFolder(path);
        } else {
            playFrom(path);
        }
    }

    public void navigateUp() {
        // Stops at the root; getParent of /music/rock gives /music.
        if (!currentPath.equals(rootPath)) {
            showFolder(new File(currentPath).getParent());
        }
    }

    /** A menu of the song's actions: play the folder's songs from it. */
    public void showSongMenu(View anchor, int songIndex) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        menu.getMenu().add(R.string.edit_play);
        menu.setOnMenuItemClickListener(item -> {
            ((Common) getContext().getApplicationContext()).getPlaybackHandler().playFrom(new ArrayList<>(folderSongs), songIndex);
            return true;
        });
        menu.show();
    }

    /** A menu of the folder's actions: play every song under it. */
    public void showFolderMenu(View anchor, int position) {
        final String folder = paths.get(position);
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        menu.getMenu().add(R.string.edit_play);
        menu.setOnMenuItemClickListener(item -> {
            ArrayList<Song> songs = new ArrayList<>();
            for (Song song : allSongs) {
                // The trailing slash keeps /music/a from matching songs under /music/ab; songs at
                // any depth below the folder are taken.
                if (song.path.startsWith(folder + "/")) songs.add(song);
            }
            // A folder with no songs below it plays nothing.
            if (!songs.isEmpty()) {
                ((Common) getContext().getApplicationContext()).getPlaybackHandler().playFrom(songs, 0);
            }
            return true;
        });
        menu.show();
    }

    /** Enters edit mode in the host; select-all then picks the shown folder's songs. */
    public void startEditMode() {
        Intent intent = new Intent("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("NEED_UPDATE_TITLE", true);
        // SUM_ITEM is the number of songs in the shown folder, the items select-all can pick; none
        // are counted as picked yet.
        intent.putExtra("SUM_ITEM", folderSongs.size());
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        getContext().sendBroadcast(intent);
    }

    public void updateTheme() {
        // Mode 1 uses the user's colour with the black corner layer shown, 2 the day colours with
        // it hidden, and 3 leaves that layer as it was; other values change nothing.
        switch (SettingsStore.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 1:
                int color = SettingsStore.getInt(getContext(), "SET_THEME_COLOR");
                backgroundView.setBackgroundColor(color);
                roundedCornerBlack.setVisibility(View.VISIBLE);
                roundedCornerBlack.setRoundedCorners(3);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, color);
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

    /**
     * Row targets parallel to the adapter's rows: paths.get(i) and types.get(i) describe row i,
     * and showFolder replaces both lists together.
     */
    private List<String> paths = new ArrayList<>();
    private List<Integer> types = new ArrayList<>();

    private void playFrom(String songPath) {
        // Looks the tapped song up by path to get its index in folderSongs; no match plays
        // nothing.
        for (int i = 0; i < folderSongs.size(); i++) {
            if (folderSongs.get(i).path.equals(songPath)) {
                ((Common) getContext().getApplicationContext()).getPlaybackHandler().playFrom(new ArrayList<>(folderSongs), i);
                return;
            }
        }
    }

    /** Lists the sub-folders of folder that hold songs (type 0), then its own songs (type 3). */
    private void showFolder(String folder) {
        currentPath = folder;
        TreeSet<String> subFolders = new TreeSet<>();
        folderSongs.clear();
        // Avoids a double slash when the folder is the root /.
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        for (Song song : allSongs) {
            if (!song.path.startsWith(prefix)) continue;
            String rest = song.path.substring(prefix.length());
            int slash = rest.indexOf('/');
            // With folder /m, /m/y.mp3 leaves y.mp3 with no slash and is a song here, while
            // /m/a/x.mp3 leaves a/x.mp3 and adds sub-folder /m/a; the TreeSet drops repeats and
            // sorts the names.
            if (slash < 0) folderSongs.add(song);
            else subFolders.add(prefix + rest.substring(0, slash));
        }
        List<String> titles = new ArrayList<>();
        List<String> subtitles = new ArrayList<>();
        paths = new ArrayList<>();
        types = new ArrayList<>();
        for (String sub : subFolders) {
            int count = 0;
            // Counts songs at any depth below the sub-folder, for its subtitle.
            for (Song song : allSongs) if (song.path.startsWith(sub + "/")) count++;
            titles.add(new File(sub).getName());
            subtitles.add(TimeFormatter.formatPlural(getContext(), R.plurals.Ntracks, count));
            paths.add(sub);
            types.add(0);
        }
        for (Song song : folderSongs) {
            titles.add(new File(song.path).getName());
            subtitles.add(song.title);
            paths.add(song.path);
            types.add(3);
        }
        // Four parallel lists, folder rows first and song rows after, in the same order as paths
        // and types.
        adapter.setData(titles, types, subtitles, paths);
    }

    /**
     * The inner task holds the fragment until it completes.
     */
    @SuppressLint("StaticFieldLeak")
    class FolderLoadTask extends AsyncTask<Void, Void, ArrayList<Song>> {
        @Override
        protected ArrayList<Song> doInBackground(Void... voids) {
            try {
                // Any load failure gives an empty list, which leaves the root at / and an empty
                // listing.
                return MediaLibrary.getSongs("SONGS", "");
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            allSongs = songs;
            String common = null;
            for (Song song : songs) {
                String parent = new File(song.path).getParent();
                if (parent == null) continue;
                // Climbs common until it is an ancestor of this song's folder or reaches /: with
                // common /s/m/a and parent /s/m/b, /s/m/b/ doesn't start with /s/m/a/, so common
                // becomes /s/m, which it does; the added slashes keep /s/ma from counting as
                // inside /s/m.
                while (common != null && !common.equals("/") && !(parent + "/").startsWith(common + "/")) {
                    common = new File(common).getParent();
                }
                // The first song's folder seeds the search.
                if (common == null) common = parent;
            }
            // With no song that has a parent folder, the root stays /.
            rootPath = common == null ? "/" : common;
            showFolder(rootPath);
        }
    }
}
