/*
 * Shows the device's albums in a grid, loading them from the media store on a background task and
 * passing the list to an AlbumAdapter album by album as it is read. The stored sort preference
 * sets the query order, and choosing an entry in the sort popup stores a new order and reloads.
 * While the fragment is started, a receiver turns edit-mode broadcasts into adapter calls such as
 * select all, queue, share, add and delete. Deletion records which album is affected so that
 * onSongDeleted and the code-29 activity result can finish it later. Theme settings pick the
 * background and corner colours when the view is built.
 */
package com.welvirel.music.album;

import android.annotation.SuppressLint;
import io.reactivex.disposables.CompositeDisposable;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.listeners.HostCallback;
import com.welvirel.tl.ss.music.listeners.SongDeletionListener;
import com.welvirel.tl.ss.music.library.Logger;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.slc.RoundedCornerBlackLinearLayout;
import com.welvirel.tl.ss.slc.RoundedCornerLinearLayout;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class AlbumFragment extends Fragment implements SongDeletionListener {

    /**
     * Created again in every onStart and unregistered in onStop, so it only receives broadcasts
     * while the fragment is started.
     */
    BroadcastReceiver editModeReceiver;
    RoundedCornerLinearLayout roundedCorner;
    RoundedCornerBlackLinearLayout roundedCornerBlack;
    ArrayList<Album> albums;
    private AlbumAdapter adapter;
    private CompositeDisposable disposables;
    private HostCallback host;
    private RecyclerView recyclerView;
    /**
     * The list the adapter actually shows. The load task fills it, and removeIfEmpty and
     * onSongDeleted remove entries from it by index.
     */
    private ArrayList<Album> displayedAlbums;
    /**
     * Index in displayedAlbums of the album whose songs are being deleted. It is set in the
     * EDIT_MODE_DELETE branch and read by onSongDeleted.
     */
    private int selectedPosition;
    /**
     * Kept as a field so onActivityResult can retry the same deletion after storage access is
     * granted.
     */
    private ArrayList<Song> toDelete;
    private Common appContext;
    private PopupMenu sortMenu;
    private FastScroller fastScroller;
    private View backgroundView;
    private ImageView gotoTopButton;
    private Context context;
    private View rootView;
    /**
     * Each choice stores a sort column, reloads, and repaints the popup so the new choice is
     * highlighted. It relies on sortMenu having been set by showSortMenu.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album");
                        loadAlbums();
                        updateSortMenu(sortMenu);
                        break;
                    case R.id.artist:
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "artist");
                        loadAlbums();
                        updateSortMenu(sortMenu);
                        break;
                    case R.id.release:
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "minyear");
                        loadAlbums();
                        updateSortMenu(sortMenu);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false marks the click as not consumed. The stored preference and the
            // reload have already happened at this point.
            return false;
        }
    };

    /**
     * First paints every title black, then paints the entry matching the stored order deep orange.
     * A stored value other than album, artist or minyear leaves all entries black.
     */
    private void updateSortMenu(PopupMenu popupMenu) {
        String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album");
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
        // The comparison ignores case, so "MinYear" still highlights the release entry.
        if (sortOrder.equalsIgnoreCase("minyear")) {
            MenuItem item = popupMenu.getMenu().findItem(R.id.release);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        } else if (sortOrder.equalsIgnoreCase("album")) {
            MenuItem item = popupMenu.getMenu().findItem(R.id.name);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        } else if (sortOrder.equalsIgnoreCase("artist")) {
            MenuItem item = popupMenu.getMenu().findItem(R.id.artist);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
    }

    /**
     * With no cached list it starts a fresh AlbumLoadTask, whose constructor empties
     * displayedAlbums before the query refills it. This path uses the default execute(), whereas
     * onCreateView uses the thread pool.
     */
    private void loadAlbums() {
        if (albums != null)
            adapter.setAlbums(albums);
        else
            new AlbumLoadTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        context = getContext();
        setHasOptionsMenu(true);
        disposables = new CompositeDisposable();
        displayedAlbums = new ArrayList<>();
        // The adapter gets this fragment so it can call back into it, for example through
        // removeIfEmpty and showSortMenu.
        adapter = new AlbumAdapter(AlbumFragment.this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        fastScroller = (FastScroller) rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = (ImageView) rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        // The lookup below lets view type 0 span the whole row and gives every other type one
        // cell. For example, with 3 columns a type-0 item fills a row and album items sit three to
        // a row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), Common.getGridColumns());
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    Logger.log("" + adapter.getItemViewType(position));
                                    if (adapter.getItemViewType(position) == 0)
                                        return Common.getGridColumns();
                                    else
                                        return 1;
                                }
                            }
        );
        recyclerView.setLayoutManager(gridLayoutManager);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        // Cast to the app's Application subclass, used in onActivityResult to reach the content
        // resolver.
        appContext = (Common) context.getApplicationContext();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The go-to-top button is shown while the list moves and fades out once it stops.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Fades to fully transparent after a 1500 ms delay. A new drag clears that
                        // animation.
                        gotoTopButton.animate().alpha(0.0f).setStartDelay(1500);
                        break;
                    // There is no break here, so dragging also runs the settling case and shows
                    // the button at full opacity.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1.0f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        backgroundView = rootView.findViewById(R.id.bg_round_main);
        roundedCorner = (RoundedCornerLinearLayout) rootView.findViewById(R.id.r_corner);
        roundedCornerBlack = (RoundedCornerBlackLinearLayout) rootView.findViewById(R.id.r_corner_black);
        applyThemeColors();
        // Reuses a cached list if there is one. Otherwise it loads on the thread pool, so this
        // load does not queue behind other tasks on the serial executor.
        if (albums != null)
            adapter.setAlbums(albums);
        else
            new AlbumLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultedIntent) {
        // Any other request code, or a cancelled result, is ignored and toDelete stays pending.
        if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            appContext.getContentResolver().takePersistableUriPermission(resultedIntent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            //delete
            try {
                // Request code 29 must match the code used when access was asked for. The granted
                // URI is persisted before deletion, so read and write access outlast this result.
                // toDelete holds the songs of the selected albums, whose deletion waited for it.
                TimeFormatter.deleteSongs(this, toDelete, this);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host is only set when attached to SSmusicActivity. Under any other host it stays null.
        if (context instanceof SSmusicActivity)
            host = (HostCallback) context;
    }

    /**
     * Called with an album's songs and that album's grid position. An empty list removes the
     * album, refreshes the adapter, shows a toast and returns true. A non-empty list changes
     * nothing and returns false.
     */
    public boolean removeIfEmpty(ArrayList<Song> songs, int pos) {
        if (songs.size() == 0) {
            this.displayedAlbums.remove(pos);
            this.adapter.setAlbums(displayedAlbums);
            Toast.makeText(context, R.string.no_songs_in_this_album, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * A new popup is built on each call and stored in sortMenu, which the click listener uses to
     * repaint the highlight.
     */
    public void showSortMenu(View anchor) {
        sortMenu = new PopupMenu(getContext(), anchor);
        sortMenu.getMenuInflater().inflate(R.menu.sort_album, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuListener);
        updateSortMenu(sortMenu);
        sortMenu.show();
    }

    /**
     * Publishes the whole growing list after each album it accepts. onProgressUpdate then adds
     * only the entry at the next index, so albums appear one at a time while the query runs.
     */
    @SuppressLint("StaticFieldLeak")
    class AlbumLoadTask extends AsyncTask<Void, ArrayList<Album>, Void> {
        /**
         * Runs on the thread that creates the task, before any background work, so the appended
         * albums do not mix with an earlier load.
         */
        AlbumLoadTask() {
            displayedAlbums.clear();
        }

        private ArrayList<Album> queryAlbums() {
            // The column and direction are stored separately and joined into one ORDER BY clause.
            // For example, "minyear" with the default " ASC" gives "minyear ASC", and with nothing
            // stored the result is "album_key ASC".
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album_key") +
                    Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC");
            // The column order fixes the cursor indices 0 to 3 that are passed to the Album
            // constructor below.
            String[] projection = new String[]{"_id", "album", "artist", "album_art"};
            Cursor cursor = Common.getAppContext().getContentResolver()
                    .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
            ArrayList<Album> albums = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Album album = new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    // Albums whose songs are all hidden by MediaLibrary are skipped. Only visible
                    // ones are counted and published.
                    if (!MediaLibrary.hasNoVisibleSongs("ALBUMS", album.id + "")) {
                        albums.add(album);
                        publishProgress(albums);
                    }
                } while (cursor.moveToNext());
            }
            // A null cursor, for example when the provider is unavailable, yields an empty list
            // and no progress updates.
            if (cursor != null)
                cursor.close();
            return albums;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                queryAlbums();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Example: when the published list holds three albums and two are already shown, this adds
         * the album at index 2. A failed update is only logged.
         */
        protected final void onProgressUpdate(ArrayList<Album>... progress) {
            super.onProgressUpdate(progress);
            try {
                // take the next album from the growing list so each one is shown as soon as it is read
                displayedAlbums.add(progress[0].get(displayedAlbums.size()));
                adapter.setAlbums(displayedAlbums);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }

    public void enterEditMode() {
        adapter.enterEditMode();
    }

    /**
     * The mode is read from SettingsStore. Modes 1 to 3 set the background and corner colours, and
     * any other value leaves the views as inflated.
     */
    public void applyThemeColors() {
        switch (SettingsStore.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 1:
                int bgNpColor;
                bgNpColor = SettingsStore.getInt(getContext(), "SET_THEME_COLOR");
                int pos = SettingsStore.getInt(getContext(), "SET_THEME_COLOR_A_POS");
                backgroundView.setBackgroundColor(bgNpColor);
                roundedCornerBlack.setVisibility(View.VISIBLE);
                roundedCornerBlack.setRoundedCorners(3);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, bgNpColor);
                // The stored position lowers the opacity, so a stored 55 passes 200.
                roundedCorner.setAlpha(255 - pos);
                break;
            case 2:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.white));
                roundedCornerBlack.setVisibility(View.GONE);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                break;
            // Unlike modes 1 and 2, this mode leaves the black rounded layout's visibility as it
            // was.
            case 3:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, getResources().getColor(R.color.black));
                break;

            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
        // clear() disposes the pending subscriptions and dispose() then makes the container reject
        // any added later.
        disposables.clear();
        disposables.dispose();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver instance per start, paired with the unregister in onStop.
        editModeReceiver = new AlbumFragment.EditModeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // From API 33 on, a receiver registered at runtime must state whether it is exported. Not
        // exporting it keeps other apps from sending these edit-mode actions to it; below API 33 the
        // app's own signature permission does.
        if (Build.VERSION.SDK_INT >= 33)
            getContext().registerReceiver(editModeReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        else
            getContext().registerReceiver(editModeReceiver, filter, Common.APP_BROADCAST_PERMISSION, null);
    }


    @Override
    public void onStop() {
        super.onStop();
        // This must pair with the registration in onStart(). Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        getContext().unregisterReceiver(editModeReceiver);
    }

    @Override
    public void onSongDeleted() {
        // Removes the album recorded by the delete broadcast. If the selected songs' album was not
        // found in displayedAlbums, selectedPosition keeps its earlier value.
        displayedAlbums.remove(selectedPosition);
        adapter.setAlbums(displayedAlbums);
    }

    class EditModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Actions are compared ignoring case, and the first matching branch handles the
                // intent. Any exception thrown by a branch is printed and dropped.
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.resetEditMode();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    boolean status = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(status);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.addSelectedToQueue();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.shareSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // A copy, so later changes to the adapter's selection do not alter the
                        // pending deletion.
                        toDelete = new ArrayList<>(adapter.getSelectedSongs());
                        // The album of the first selected song is the one onSongDeleted acts on;
                        // the code-29 retry deletes toDelete.
                        for (int i = 0; i < displayedAlbums.size(); i++) {
                            // If several entries share the id, the last match wins. With no songs
                            // selected, get(0) throws IndexOutOfBoundsException and the deletion
                            // is skipped.
                            if (displayedAlbums.get(i).id == toDelete.get(0).albumId)
                                selectedPosition = i;
                        }
                        TimeFormatter.deleteSongs(AlbumFragment.this, toDelete, AlbumFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    // This broadcast is sent even when the deletion was skipped. It reaches this
                    // same receiver, which resets the adapter's edit mode.
                    Intent i = new Intent();
                    i.setAction("ACTION_STOP_EDITMODE");
                    AlbumFragment.this.context.sendBroadcast(i);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.openAddOption();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
