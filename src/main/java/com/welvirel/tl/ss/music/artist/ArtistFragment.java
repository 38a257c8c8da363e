/*
 * Shows the artists stored in the app database as a list, loading them in the background and
 * adding them to the adapter one at a time as each artist passes a visibility check. onCreateView
 * builds the views, the adapter and the theme, then starts the first load, and later callbacks use
 * the fields it sets. The sort popup stores the chosen column in Preferences and reloads, and the
 * highlighting reads that same preference back. Between onStart and onStop a receiver turns
 * edit-mode broadcasts into calls on the adapter's selection. A song deletion can be retried from
 * onActivityResult with the stored selection, and a finished deletion reloads the list.
 */
package com.welvirel.tl.ss.music.artist;

import static android.app.Activity.RESULT_OK;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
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

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.listeners.HostCallback;
import com.welvirel.tl.ss.music.listeners.SongDeletionListener;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.slc.RoundedCornerBlackLinearLayout;
import com.welvirel.tl.ss.slc.RoundedCornerLinearLayout;
import com.welvirel.tl.ss.music.model.Artist;
import com.ssms.slc.oneui3.R;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class ArtistFragment extends Fragment implements SongDeletionListener {

    /**
     * Created in onCreateView and disposed in onDestroy.
     */
    private CompositeDisposable disposables;
    private Common app;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private HostCallback host;
    private View rootView;
    private Context context;
    /**
     * The same list object is handed to the adapter, so clearing or appending here changes what
     * the adapter holds.
     */
    private ArrayList<Artist> artists;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    /**
     * Replaced on each showSortMenu call, so the click listener re-highlights the menu shown most
     * recently.
     */
    private PopupMenu sortMenu;
    private ArtistAdapter adapter;
    private ImageView gotoTopButton;
    BroadcastReceiver receiver;
    private View backgroundView;
    RoundedCornerLinearLayout roundedCorner;
    RoundedCornerBlackLinearLayout roundedCornerBlack;
    /**
     * Filled when EDIT_MODE_DELETE arrives and read again in onActivityResult.
     */
    private ArrayList<Song> toDelete;

    /**
     * Each option stores a column name that queryArtists puts after ORDER BY, then reloads and
     * re-highlights; exceptions are only printed.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.name:
                        // The stored value must be both a column of ArtistTable and one of the
                        // three strings highlightSortOption compares against.
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");
                        loadArtists();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.num_album:
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfAlbumsByArtist");
                        loadArtists();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.num_track:
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfTracksByArtist");
                        loadArtists();
                        highlightSortOption(sortMenu);
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The click is reported as not handled, whichever item was chosen.
            return false;
        }
    };

    /**
     * Marks the sort option that matches the stored order in deep orange and every other option in
     * black; the comparison ignores case.
     */
    private void highlightSortOption(PopupMenu popMenu) {
        String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");

        MenuItem menuItem;

        // Every title is reset first, so an earlier highlight does not stay when the order
        // changes.
        for (int i = 0; i < popMenu.getMenu().size(); ++i) {
            MenuItem menuItem1 = popMenu.getMenu().getItem(i);
            SpannableString spannableString = new SpannableString(menuItem1.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);
            menuItem1.setTitle(spannableString);
        }

        if (sortOrder.equalsIgnoreCase("artistName")) {
            menuItem = popMenu.getMenu().findItem(R.id.name);
        } else if (sortOrder.equalsIgnoreCase("noOfAlbumsByArtist")) {
            menuItem = popMenu.getMenu().findItem(R.id.num_album);
        } else if (sortOrder.equalsIgnoreCase("noOfTracksByArtist")) {
            menuItem = popMenu.getMenu().findItem(R.id.num_track);
        } else {

            // A stored order outside the three known names leaves every option black.
            return;
        }
        SpannableString spannableString = new SpannableString(menuItem.getTitle());

        // Needs the fragment to be attached, since it resolves the color through getContext().
        spannableString.setSpan(new ForegroundColorSpan(this.getContext().getResources().getColor(R.color.deep_orange)), 0, spannableString.length(), 0);

        menuItem.setTitle(spannableString);

    }

    private void loadArtists() {
        // execute() runs on AsyncTask's serial executor, while the first load in onCreateView uses
        // the thread pool.
        new ArtistLoadTask().execute(new Void[0]);
    }

    @SuppressLint("StaticFieldLeak")
    class ArtistLoadTask extends AsyncTask<Void, ArrayList<Artist>, Void> {

        ArtistLoadTask() {
            // Clearing in the constructor runs on the calling thread before any background work
            // starts, which the index-based append in onProgressUpdate relies on. A second task
            // started while one is running will clear the list under the first. The adapter shares
            // the list, so it is told at once; a load with no rows then leaves the list empty.
            artists.clear();
            adapter.setArtists(artists);
        }

        private ArrayList<Artist> queryArtists() {
            Artist mArtist;
            String query;

            ArrayList<Artist> mArtistList = new ArrayList<>();

            // With the defaults this joins "artistName" and " ASC" into "artistName ASC", giving
            // "SELECT * FROM ArtistTable ORDER BY artistName ASC"; the leading space of the type
            // value is what separates the two words.
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName")
                    + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC");

            query = "SELECT * FROM " + "ArtistTable" + " ORDER BY " + sortOrder;

            // The query runs on this background thread, and the database is reached through the
            // fragment's context.
            Cursor cursor = MusicDatabase.getInstance(context).getDatabase().rawQuery(query, null);

            // An empty table or a null cursor yields an empty list, and no progress is published.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column indexes are looked up by name for every row.
                    mArtist = new Artist(
                            cursor.getLong(cursor.getColumnIndex("artistId")),
                            cursor.getString(cursor.getColumnIndex("artistName")),
                            cursor.getString(cursor.getColumnIndex("artistAlbumArt")),
                            cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")),
                            cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist")));


                    // Artists for whom hasNoVisibleSongs is true are skipped, so they never reach
                    // publishProgress; the id is turned into a string by concatenation.
                    if (!MediaLibrary.hasNoVisibleSongs("ARTIST", "" + mArtist.id)) {
                        mArtistList.add(mArtist);
                        // The same list object is published each time, so by the time an update
                        // runs the list may already hold more artists than were present when it
                        // was published.
                        publishProgress(mArtistList);
                    }


                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            return mArtistList;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                // The returned list is discarded, because the adapter is filled from
                // onProgressUpdate.
                queryArtists();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Appends the next artist from the published list and refreshes the adapter
        @SafeVarargs
        @Override
        protected final void onProgressUpdate(ArrayList<Artist>... arrayLists) {
            super.onProgressUpdate(arrayLists);
            try {
                // Each update copies the element at index artists.size(), so every call adds
                // exactly one artist in query order. For example, if three artists were published
                // quickly, the first update sees a list of three and takes index 0, the second
                // takes index 1 and the third takes index 2. An index past the end, for example
                // after another task has cleared the list, is caught and logged.
                artists.add(arrayLists[0].get(artists.size()));
                adapter.setArtists(artists);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onCreateView has run, because that is where disposables is created.
        disposables.dispose();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // On request code 29 the returned URI gets persistable read and write permission before
        // the deletion is attempted again.
        if (reqCode == 29 && resultCode == RESULT_OK) {
            app.getContentResolver().takePersistableUriPermission(data.getData(), (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            // toDelete holds the songs of the selected artists, whose deletion waited for it.
            try {
                TimeFormatter.deleteSongs(ArtistFragment.this, toDelete, ArtistFragment.this);
            } catch (IndexOutOfBoundsException ie) {
                ie.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every field below is set here, before any other callback uses it.
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        context = getContext();
        setHasOptionsMenu(true);
        // The list must exist before the adapter and before the first load task, whose constructor
        // clears the list and passes it to the adapter.
        artists = new ArrayList<>();

        disposables = new CompositeDisposable();
        app = (Common) context.getApplicationContext();

        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ArtistAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging cancels any fade still pending and falls through to settling, which
                // shows the button fully opaque.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                        // fall through
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Once scrolling stops, the button fades to transparent after 1.5 seconds
                        // but stays VISIBLE.
                        gotoTopButton.animate().alpha(0).setStartDelay(1500);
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
        // Runs only after the three theme views have been found.
        applyThemeColors();

        // Created after the adapter exists, because the task's constructor calls
        // adapter.setArtists.
        new ArtistLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SSmusicActivity) {
            // host is only set when attached to SSmusicActivity, so it stays null under any other
            // activity.
            host = (HostCallback) context;
        }
    }

    /**
     * Builds a new popup on each call, highlights the current order and shows it.
     */
    public void showSortMenu(View view) {
        sortMenu = new PopupMenu(this.getContext(), view);
        sortMenu.getMenuInflater().inflate(R.menu.sort_artist, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuListener);
        highlightSortOption(sortMenu);
        sortMenu.show();
    }

    public void enterEditMode() {
        adapter.enterEditMode();
    }

    /** Fades the page out over 500 ms, before activities.SongListAdapter pops it off the back stack. */
    public void close() {
        if (getView() != null) {
            getView().animate().alpha(0f).setDuration(500);
        }
    }

    /**
     * Mode 1 uses the user's stored color and alpha position, mode 2 a white day background, and
     * mode 3 a dark background with black corners. Any other mode leaves the layout as it was
     * inflated.
     */
    public void applyThemeColors() {
        switch (SettingsStore.getInt(this.getContext(), "THEME_COLOR_MODE")) {
            case 1:
                int mainColor = SettingsStore.getInt(this.getContext(), "SET_THEME_COLOR");
                int mAlpha = SettingsStore.getInt(context, "SET_THEME_COLOR_A_POS");
                backgroundView.setBackgroundColor(mainColor);
                roundedCornerBlack.setVisibility(View.VISIBLE);
                roundedCornerBlack.setRoundedCorners(3);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, mainColor);
                // The stored position is subtracted from 255, so a stored 55 passes 200.
                roundedCorner.setAlpha(255 - mAlpha);
                break;
            case 2:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.white));
                roundedCornerBlack.setVisibility(View.GONE);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                break;
            // Unlike modes 1 and 2, this mode leaves the visibility of roundedCornerBlack
            // unchanged.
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
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is created on every start, and onStop unregisters that same instance.
        receiver = new EditModeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CHECK_ALL");
        intentFilter.addAction("EDIT_MODE_PLAY");
        intentFilter.addAction("EDIT_MODE_SHARE");
        intentFilter.addAction("EDIT_MODE_DELETE");
        intentFilter.addAction("EDIT_MODE_ADD");
        intentFilter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // From API 33 on, a receiver for app-internal actions must declare whether it is exported.
        // Registering as not exported keeps these actions limited to this app; below API 33 the
        // app's own signature permission does.
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, intentFilter, Common.APP_BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This must pair with the registration in onStart(). If onStart() has not run, receiver is
        // still null and unregisterReceiver fails.
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Reloads the list so that artists left without visible songs drop out.
     */
    @Override
    public void onSongDeleted() {
        loadArtists();
    }

    /**
     * Sends each action to the adapter, comparing action names without regard to case. A
     * NullPointerException, such as one from a null action, is caught and printed.
     */
    class EditModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.exitEditMode();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    boolean isAllChecked = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    // A missing extra counts as false and clears the selection.
                    adapter.setAllSelected(isAllChecked);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();

                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.shareSelected();

                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {

                    try {
                        // Kept for the code-29 retry after a folder grant. Every page gets this
                        // broadcast, so a page with nothing selected asks nothing.
                        toDelete = new ArrayList<>(adapter.getSelectedSongs());
                        if (!toDelete.isEmpty())
                            TimeFormatter.deleteSongs(ArtistFragment.this, toDelete, ArtistFragment.this);
                    } catch (IndexOutOfBoundsException ie) {
                        ie.printStackTrace();
                    }
                    // The stop broadcast is sent even when nothing was selected; this fragment's
                    // own receiver also gets it and leaves edit mode.
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    ArtistFragment.this.context.sendBroadcast(stopIntent);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.openAddOptions();
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

}
