/*
 * Shows a scrolling list of songs: either every music file on the device, or one child list
 * (favorites, a playlist, a genre or the ActivityCommon list) picked by the constructor. onResume
 * starts the matching loader. AllSongsLoadTask or SongLoadTask queries MediaStore or the app
 * database on a pool thread and feeds the shared songs list to the EditableSongAdapter through
 * progress updates; genre lists are fetched inline instead. Per-song actions come from an overflow
 * dialog routed through onClick, and edit-mode actions arrive as broadcasts to ActionReceiver,
 * which lives only between onStart and onStop. Sort choices are saved to Preferences and then
 * reloaded by calling onResume, while loadAlbumArt blurs the current album art and
 * switchBackground cross-fades it between two stacked image views.
 */
package com.welvirel.tl.ss.music.songs;

import android.annotation.SuppressLint;
import io.reactivex.disposables.CompositeDisposable;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.tasks.AddToQueueTask;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.listeners.HostCallback;
import com.welvirel.tl.ss.music.listeners.SongDeletionListener;
import com.welvirel.tl.ss.music.listeners.SongOverflowListener;
import com.welvirel.tl.ss.music.genre.GenreAdapter;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.tagEditor.Id3TagEditorActivity;
import com.welvirel.tl.ss.slc.RoundedCornerBlackLinearLayout;
import com.welvirel.tl.ss.slc.RoundedCornerLinearLayout;
import com.ssms.slc.oneui3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The lint suppression is needed because of the two-argument constructor. When the system
 * recreates a fragment it uses the empty constructor, so a recreated instance comes back as the
 * all-songs list with listType and playlistId unset.
 */
@SuppressLint("ValidFragment")
public class SongFragment extends Fragment implements View.OnClickListener, SongDeletionListener, SongOverflowListener {
    /**
     * Set only when the fragment is attached to SSmusicActivity, and set back to null in onDetach.
     */
    private HostCallback host;
    private View rootView;
    private RecyclerView recyclerView;
    private EditableSongAdapter adapter;
    private FastScrollerSong fastScroller;
    private Context context;
    private ImageView gotoTopButton;
    /**
     * Picks the loader and the sort menu. Only the empty constructor sets it to true; the
     * two-argument one sets it to false.
     */
    boolean isAllSongs;
    /**
     * The list the adapter shows, and the index base for selectedPosition. The loaders replace it,
     * the dialog actions read it, and play-all and shuffle hand it to the playback handler.
     */
    private ArrayList<Song> songs;
    private CompositeDisposable disposables;
    private BroadcastReceiver receiver;
    private Common common;
    /**
     * Compared case-insensitively against FavoriteFragment.TAG, the PlaylistFragment simple name,
     * GenreAdapter.callFromClass and ActivityCommon.TAG. Child-list code calls equalsIgnoreCase on
     * it directly, so that code expects it to be non-null.
     */
    public String listType;
    /**
     * Holds a playlist id for playlist lists and a genre id for genre lists. For playlists the
     * values -1 to -4 select the built-in lists handled in queryMediaStore.
     */
    public String playlistId;
    private View roundBgView;
    /**
     * The overflow dialog that is currently shown. onClick dismisses it after each song action, so
     * it has to be set by onOverflowClick before any of those buttons fire.
     */
    AlertDialog dialog;
    RoundedCornerLinearLayout roundedCornerLayout;
    RoundedCornerBlackLinearLayout roundedCornerBlackLayout;
    private PopupMenu popupMenu;

    /**
     * Two stacked background views: bgMain holds the settled image, and bgSub is faded in or out
     * over it by the two runnables.
     */
    private ImageView bgMain, bgSub;
    /**
     * Builds the all-songs variant with an empty list, so onResume starts AllSongsLoadTask.
     */
    public SongFragment() {
        // Required empty public constructor
        isAllSongs = true;
        songs = new ArrayList<>();
    }
    /**
     * Index into songs of the row whose overflow dialog is open; every dialog action in onClick
     * reads it.
     */
    private int selectedPosition;
    /**
     * Songs waiting on a delete request. It is kept as a field so the request code 29 branch of
     * onActivityResult can retry the same songs.
     */
    private ArrayList<Song> toDelete;
    /**
     * Builds a child list. type decides which loader onResume uses, and playlistId is passed on to
     * it.
     */
    public SongFragment(String type, String playlistId) {
        this.listType = type;
        this.playlistId = playlistId;
        isAllSongs = false;
        songs = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views are looked up in order because the adapter, scroller and theme code below all
        // need them before the view is returned.
        rootView = inflater.inflate(R.layout.fragment_song_layout, container, false);
        context = getActivity();
        setHasOptionsMenu(true);
        disposables = new CompositeDisposable();
        // The application object must be a Common; it supplies the content resolver, the database,
        // the playback handler and the music service used across this class.
        common = (Common) context.getApplicationContext();
        fastScroller = (FastScrollerSong) rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = (ImageView) rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // The fast scroller is attached only after the layout manager is set, so it works against
        // a configured list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        fastScroller.setRecyclerView(recyclerView);
        // host is passed as it is when the view is made. Because onAttach runs first, this is null
        // for any activity that is not SSmusicActivity.
        adapter = new EditableSongAdapter(this, host, new ActionListener());
        recyclerView.setAdapter(adapter);
        // Keeps the go-to-top button in step with scrolling: it is fully shown while the list
        // moves and faded out once the list rests.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                        gotoTopButton.setAlpha(1f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Fades to alpha 0 after a 1500 ms delay, without hiding the view. A later
                        // drag or fling sets alpha back to 1 straight away.
                        gotoTopButton.animate().alpha(0).setStartDelay(1500);
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }


        });
        // Created here, on the main thread, so the background fade runnables posted by
        // switchBackground run on the UI thread.
        handler = new Handler();
        bgMain = (ImageView) rootView.findViewById(R.id.bg_main);
        bgSub = (ImageView) rootView.findViewById(R.id.bg_sub);
        roundBgView = rootView.findViewById(R.id.bg_round_main);
        roundedCornerLayout = (RoundedCornerLinearLayout) rootView.findViewById(R.id.r_corner);
        roundedCornerBlackLayout = (RoundedCornerBlackLinearLayout) rootView.findViewById(R.id.r_corner_black);
        // Runs last because it writes to the background and rounded-corner views looked up just
        // above.
        applyThemeColors();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result data is read only when the result is RESULT_OK, and the persistable grant is
        // taken before the deletion is retried.
        switch (requestCode) {
            case 29:
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    common.getContentResolver().takePersistableUriPermission(
                            treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // toDelete holds the songs whose deletion was waiting for folder access. The
                    // request code 29 result grants lasting read and write rights on the chosen
                    // folder tree, and then those songs are deleted again.
                    try {
                        TimeFormatter.deleteSongs(this, toDelete, this);
                    } catch (IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            // 3565 is the request code that onClick uses when it starts the tag editor. A
            // successful edit reloads the list, so changed tags show.
            case 3565:
                if(resultCode == Activity.RESULT_OK){
                    // Calling onResume directly reruns the whole load path: the list query, the
                    // album art check and the framework's resume.
                    onResume();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only SSmusicActivity is cast to HostCallback. Any other host leaves host null, and that
        // null is what onCreateView gives the adapter.
        if (context instanceof
                SSmusicActivity) {
            host = (HostCallback) context;
        }
    }

    /**
     * Passes straight through to the adapter. The view must have been created first, since adapter
     * is only set in onCreateView.
     */
    public void enterEditMode() {
        adapter.enterEditMode();
    }


    /**
     * Saves the chosen sort key under the preference that belongs to the current list type, then
     * reloads through onResume. Any exception, for example a null listType in the child cases, is
     * logged and the menu stays as it was.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.song_artist_child:
                        // Favorites and playlists store FavoritesTable column names ("songArtist",
                        // "songTitle") because loadFavoriteSongs puts the stored value straight
                        // into its ORDER BY. Genre lists store MediaStore column names instead.
                        if (listType.equalsIgnoreCase(FavoriteFragment.TAG) || listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songArtist");
                        } else if (listType.equalsIgnoreCase(GenreAdapter.callFromClass))
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.ARTIST);
                        SongFragment.this.onResume();
                        break;
                    case R.id.song_name_child:
                        if (listType.equalsIgnoreCase(FavoriteFragment.TAG) || listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
                        } else if (listType.equalsIgnoreCase(GenreAdapter.callFromClass))
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.TITLE);
                        SongFragment.this.onResume();
                        break;
                    // These three items exist only in the all-songs menu. They store a MediaStore
                    // column that queryAllSongs later joins with SONG_SORT_TYPE to form its ORDER
                    // BY.
                    case R.id.song_artist:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.ARTIST);
                        SongFragment.this.onResume();
                        break;
                    case R.id.song_name:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DISPLAY_NAME);
                        SongFragment.this.onResume();
                        break;
                    case R.id.song_date:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DATE_ADDED);
                        SongFragment.this.onResume();
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returning false reports the click as not consumed; the sort change has already been
            // made above.
            return false;
        }
    };

    /**
     * Colors the menu item of the active sort order deep orange after resetting every item to
     * black. Each branch reads the same preference and default that its loader uses, so the
     * highlight matches the list. A stored value that matches no item leaves all items black.
     */
    private void highlightSortItem(PopupMenu popupMenu) {
        if (isAllSongs) {
            // With nothing stored, DISPLAY_NAME is assumed, so "song_name" is highlighted on first
            // use.
            String sortBy = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DISPLAY_NAME);
            // Every title is first rewrapped in black, which clears the orange left from an
            // earlier sort.
            for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                MenuItem item = popupMenu.getMenu().getItem(i);
                SpannableString x = new SpannableString(item.getTitle());
                x.setSpan(new ForegroundColorSpan(Color.BLACK), 0, x.length(), 0);
                item.setTitle(x);
            }
            if (sortBy.equalsIgnoreCase(MediaStore.Audio.Media.DISPLAY_NAME)) {
                MenuItem item = popupMenu.getMenu().findItem(R.id.song_name);
                SpannableString s = new SpannableString(item.getTitle());
                s.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
                item.setTitle(s);
            } else if (sortBy.equalsIgnoreCase(MediaStore.Audio.Media.DATE_ADDED)) {
                MenuItem item = popupMenu.getMenu().findItem(R.id.song_date);
                SpannableString s = new SpannableString(item.getTitle());
                s.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
                item.setTitle(s);
            } else if (sortBy.equalsIgnoreCase(MediaStore.Audio.Media.ARTIST)) {
                MenuItem item = popupMenu.getMenu().findItem(R.id.song_artist);
                SpannableString s = new SpannableString(item.getTitle());
                s.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
                item.setTitle(s);
            }
        } else {
            // Favorites and playlists share SONG_SORT_ORDER_FAV, so both show the same highlight.
            if (listType.equalsIgnoreCase(FavoriteFragment.TAG) || listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                String sortBy = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem item = popupMenu.getMenu().getItem(i);
                    SpannableString x = new SpannableString(item.getTitle());
                    x.setSpan(new ForegroundColorSpan(Color.BLACK), 0, x.length(), 0);
                    item.setTitle(x);
                }
                if (sortBy.equalsIgnoreCase("songTitle")) {
                    MenuItem item = popupMenu.getMenu().findItem(R.id.song_name_child);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
                    item.setTitle(s);
                } else if (sortBy.equalsIgnoreCase("songArtist")) {
                    MenuItem item = popupMenu.getMenu().findItem(R.id.song_artist_child);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
                    item.setTitle(s);
                }
            } else if (listType.equalsIgnoreCase(GenreAdapter.callFromClass)) {
                // Genre lists default to TITLE, the same default used when nothing has been
                // stored.
                String sortBy = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.TITLE);
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem item = popupMenu.getMenu().getItem(i);
                    SpannableString x = new SpannableString(item.getTitle());
                    x.setSpan(new ForegroundColorSpan(Color.BLACK), 0, x.length(), 0);
                    item.setTitle(x);
                }
                if (sortBy.equalsIgnoreCase(MediaStore.Audio.Media.TITLE)) {
                    MenuItem item = popupMenu.getMenu().findItem(R.id.song_name_child);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
                    item.setTitle(s);
                } else if (sortBy.equalsIgnoreCase(MediaStore.Audio.Media.ARTIST)) {
                    MenuItem item = popupMenu.getMenu().findItem(R.id.song_artist_child);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
                    item.setTitle(s);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Picks the loader from isAllSongs and then listType. A listType that matches none of the
        // four branches loads nothing and leaves the current list as it is.
        if (!isAllSongs) {
            if (listType.equalsIgnoreCase(ActivityCommon.TAG)) {
                // The ActivityCommon list goes through SongLoadTask with no list id.
                SongLoadTask songQueryTask = new SongLoadTask(adapter, listType);
                songQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (listType.equalsIgnoreCase(GenreAdapter.callFromClass)) {
                // Genre songs are fetched on the calling thread and given to the adapter at once,
                // with no progress updates and no count broadcast.
                songs.clear();
                songs.addAll(MediaLibrary.getSongs("GENRES", playlistId));
                adapter.setSongs(songs);
            } else if (listType.equalsIgnoreCase(FavoriteFragment.TAG)) {
                SongLoadTask songLoadTask = new SongLoadTask(adapter, listType);
                songLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                SongLoadTask songLoadTask = new SongLoadTask(adapter, listType, playlistId);
                songLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // The task's constructor empties songs at once, so the list refills row by row as
            // progress arrives.
            AllSongsLoadTask allSongsLoadTask = new AllSongsLoadTask();
            allSongsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs on each resume, but loadAlbumArt only starts its work when the current album id
        // differs from lastAlbumId.
        loadAlbumArt();
        super.onResume();
    }

    private Bitmap bgBitmap;

    /**
     * Restyles the background from the THEME_COLOR_MODE setting. Modes 1 to 3 are handled; any
     * other value leaves the layout's own styling in place.
     */
    public void applyThemeColors() {
        switch (SettingsStore.getInt(getActivity(), "THEME_COLOR_MODE")) {
            case 1:
                // Mode 1 uses a stored custom color for both the round background and the corner
                // color.
                int color = SettingsStore.getInt(getActivity(), "SET_THEME_COLOR");
                int alpha = SettingsStore.getInt(context, "SET_THEME_COLOR_A_POS");
                roundBgView.setBackgroundColor(color);
                roundedCornerBlackLayout.setVisibility(View.VISIBLE);
                roundedCornerBlackLayout.setRoundedCorners(3);
                roundedCornerLayout.setRoundedCorners(3);
                roundedCornerLayout.setCornerColor(3, color);
                // The stored alpha position is subtracted from 255 before use. For example, a
                // stored 55 gives 200.
                roundedCornerLayout.setAlpha(255 - alpha);
                break;
            // Mode 2 hides the black corner layer and uses white with the day-mode corner color.
            case 2:
                roundBgView.setBackgroundColor(getResources().getColor(R.color.white));
                roundBgView.setAlpha(1.0f);
                roundedCornerBlackLayout.setVisibility(View.GONE);
                roundedCornerLayout.setRoundedCorners(3);
                roundedCornerLayout.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                break;
            // Mode 3 does not touch the black corner layer's visibility, so it keeps whatever
            // state it already had.
            case 3:
                roundBgView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                roundedCornerLayout.setRoundedCorners(3);
                roundedCornerLayout.setCornerColor(3, getResources().getColor(R.color.black));

                break;
        }
    }

    /**
     * Handles the actions registered in onStart. Most are sent by the edit-mode toolbar of the
     * host screen, and several answer by broadcasting ACTION_STOP_EDITMODE themselves.
     */
    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A NullPointerException from any branch, such as a missing action or a null adapter,
            // is logged and the broadcast is dropped.
            try {
                if (intent.getAction().equalsIgnoreCase("ACTION_SHUFF_ALL")) {
                    try {
                        // Shuffle mode is saved as 1 before playback starts, so the playback
                        // handler sees the new mode.
                        Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                        common.getPlaybackHandler().playShuffled(songs);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_PLAY_ALL")) {
                    try {
                        common.getPlaybackHandler().playFrom(songs, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (intent.getAction().equalsIgnoreCase("UPDATE_TAG")) {
                    // A tag change elsewhere reloads the list through the same path as a resume.
                    onResume();
                } else if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null)
                        adapter.exitEditMode();
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // The extra shares its key with the action; it is true to select every row and
                    // false to clear the selection.
                    boolean checked = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(checked);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    // Plays only the rows selected in edit mode.
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    // The share action offers the selected songs to other apps, then ends edit mode.
                    ArrayList<Song> selected = adapter.getSelectedSongs();
                    if (!selected.isEmpty())
                        TimeFormatter.shareSongs(SongFragment.this.context, selected);
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    SongFragment.this.context.sendBroadcast(stopIntent);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_TAG")) {
                    // Edit mode is told to stop before the adapter opens the tag editor for the
                    // selection.
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    SongFragment.this.context.sendBroadcast(stopIntent);
                    adapter.editTags();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // The selection is copied into toDelete before edit mode ends, so a retry
                        // from onActivityResult can still reach these songs.
                        toDelete = new ArrayList<>(adapter.getSelectedSongs());
                        TimeFormatter.deleteSongs(SongFragment.this, toDelete, SongFragment.this);
                    } catch (IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    SongFragment.this.context.sendBroadcast(stopIntent);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    // The stop broadcast goes out before the selection is added to a playlist.
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    SongFragment.this.context.sendBroadcast(stopIntent);
                    adapter.addSelectedToPlaylist();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    SongFragment.this.context.sendBroadcast(stopIntent);
                    // Rows are removed only when there is a playlist id. The list reloads either
                    // way.
                    if (playlistId != null) {
                        adapter.removeSelected(playlistId);
                    }
                    SongFragment.this.onResume();
                } else if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                    adapter.notifyDataSetChanged();
                } else if (intent.getAction().equalsIgnoreCase("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI")) {
                    adapter.notifyDataSetChanged();
                    loadAlbumArt();
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows the actions of the song at the given index; onClick runs the one picked on it.
     */
    @Override
    public void onOverflowClick(View view, int position) {
        // Recorded first, because onClick reads it when one of the dialog's buttons is pressed.
        selectedPosition = position;
        View actions = LayoutInflater.from(context).inflate(R.layout.dialog_song_options, null);
        int[] ids = {R.id.play_next, R.id.add_to_queue, R.id.add_to_playlist, R.id.add_to_favorite,
                R.id.share, R.id.use_as_ringtone, R.id.edit_tag, R.id.delete};
        // All eight option buttons go to this fragment's onClick, which tells them apart by view
        // id.
        for (int id : ids) {
            actions.findViewById(id).setOnClickListener(this);
        }
        // The title comes from songs, so position must index songs in the same order the adapter
        // shows.
        dialog = new AlertDialog.Builder(context).setTitle(songs.get(position).title).setView(actions).create();
        dialog.show();
    }

    @Override
    public void onSongDeleted() {
        // After a delete finishes, the list is reloaded through onResume so removed files
        // disappear.
        onResume();
    }

    /**
     * Loads the whole MediaStore music library. Rows from folders marked "hide" are streamed to
     * the adapter one at a time, and the complete list is then used to record every folder that
     * holds music.
     */
    @SuppressLint("StaticFieldLeak")
    class AllSongsLoadTask extends AsyncTask<Void, ArrayList<Song>, ArrayList<Song>> {
        /**
         * Distinct parent folders of all loaded songs, collected in onPostExecute.
         */
        ArrayList<String> folderPaths;

        /**
         * Empties the shared list as soon as the task is built, which happens on the main thread
         * in onResume.
         */
        AllSongsLoadTask() {
            songs.clear();
            folderPaths = new ArrayList<>();

        }

        @Override
        protected ArrayList<Song> doInBackground(Void... params) {
            // Any exception is logged and turned into null, which onPostExecute treats as nothing
            // to record.
            try {
                Log.d("taskissue", "event doInBackground");
                return queryAllSongs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        private ArrayList<Song> queryAllSongs() {
            try {
                // The projection matches the nine values the Song constructor is given below.
                String[] projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.AlbumColumns.ALBUM,
                        MediaStore.Audio.AlbumColumns.ALBUM_ID,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID
                };
                String where = null;
                String whereVal[] = null;
                String orderBy = null;
                Uri uri = null;
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The sort column and direction are joined by plain concatenation, which is why
                // the default direction has a leading space. Defaults give TITLE_KEY + " ASC"; a
                // stored ARTIST with the default type gives "artist ASC".
                orderBy = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY) + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
                where = "is_music=1 AND title != ''";
                ArrayList<Song> tempList = new ArrayList<>();
                ArrayList<Song> masterList = new ArrayList<>();
                Context context = Common.getAppContext();
                Cursor cursor = context.getContentResolver().query(
                        uri,
                        projection,
                        where,
                        whereVal,
                        orderBy);
                // The _ID index is looked up once, while other columns are looked up for every
                // row.
                int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Song song = new Song(cursor.getLong(columnIndex),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        // The parent directory of the file path is the key for the per-folder
                        // visibility setting.
                        String folder = new File(song.path).getParent();

                        // songs in hidden folders are kept out of the visible list
                        if (!Preferences.getInstance().getFolderVisibility(folder).equalsIgnoreCase("hide")) {
                            tempList.add(song);
                            // tempList is published after each visible song. onProgressUpdate
                            // takes only the item at the index equal to the current size of songs,
                            // so the two lists grow one item at a time.
                            publishProgress(tempList);
                        }
                        // Every song, hidden or not, goes into the returned list, so the folder
                        // list built later also covers hidden folders.
                        masterList.add(song);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // A NullPointerException anywhere in the query gives null instead of a partial
                // list.
                return masterList;
            } catch (NullPointerException ex) {
                return null;
            }
        }


        @Override
        protected void onPostExecute(ArrayList<Song> s) {
            super.onPostExecute(s);
            // A null result leaves the saved folder list unchanged.
            if (s == null)
                return;
            try {
                // Parent folders are deduplicated case-insensitively in the order first seen. For
                // example, /a/x.mp3, /A/y.mp3 and /b/z.mp3 give two entries, "/a" and "/b".
                for (int i = 0; i < s.size(); i++) {
                    File file = new File(s.get(i).path);
                    if (folderPaths.size() != 0) {
                        boolean enableAdd = true;
                        for (int j = 0; j < folderPaths.size(); j++) {
                            if (folderPaths.get(j).equalsIgnoreCase(file.getParent())) {
                                enableAdd = false;
                                break;
                            }
                        }
                        if (enableAdd)
                            folderPaths.add(file.getParent());
                    } else {
                        folderPaths.add(file.getParent());
                    }
                }
                // The count is saved under NUM_SONG_PATH and each path under that key with its
                // index appended, so readers can loop from 0 to count minus 1.
                Preferences.getInstance().putInt(Preferences.PrefKey.NUM_SONG_PATH, folderPaths.size());
                for (int i = 0; i < folderPaths.size(); i++) {
                    Preferences.getInstance().putString(Preferences.PrefKey.NUM_SONG_PATH + String.valueOf(i), folderPaths.get(i));
                }
                // Tells other screens that the saved folder list changed. getActivity() must still
                // be attached for this to go out.
                Intent intent = new Intent();
                intent.setAction("ACTION_UPDATE_SONG_PATH");
                getActivity().sendBroadcast(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Each call appends one song. If the published list is shorter than expected, or the array
         * is empty, the failure is logged and the list stays as it is.
         */
        @Override
        protected final void onProgressUpdate(ArrayList<Song>... songs1) {
            super.onProgressUpdate(songs1);
            try {
                songs.add(songs1[0].get(songs.size()));
                adapter.setSongs(songs);
            } catch (Exception ex) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

    }

    /**
     * Loads a child list on a pool thread. The type chooses between the favorites table and a
     * MediaStore playlist query, and onPostExecute replaces songs with the finished list and
     * broadcasts its size.
     */
    @SuppressLint("StaticFieldLeak")
    public class SongLoadTask extends AsyncTask<Void, ArrayList<Song>, ArrayList<Song>> {
        EditableSongAdapter songAdapter;
        String type;
        String listId;

        /**
         * Like the other constructor, it empties songs when the task is created.
         */
        public SongLoadTask(EditableSongAdapter songAdapter, String type) {
            this.songAdapter = songAdapter;
            this.type = type;
            songs.clear();
        }
        /**
         * listId is only used for playlist types, where it is passed to queryMediaStore.
         */
        public SongLoadTask(EditableSongAdapter songAdapter, String type, String listId) {
            this.songAdapter = songAdapter;
            this.type = type;
            this.listId = listId;
            songs.clear();
        }
        @Override
        protected ArrayList<Song> doInBackground(Void... params) {
            try {
                Log.d("taskissue", "event doInBackground");
                ArrayList<Song> songs = null;
                // Only the favorites and playlist types produce a list. Any other type returns
                // null from here.
                if (type.equalsIgnoreCase(FavoriteFragment.TAG)) {
                    songs = loadFavoriteSongs();
                } else if (type.equalsIgnoreCase(GenreAdapter.callFromClass)) {
                    // genre lists are loaded directly in onResume
                } else if (type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                    songs = queryMediaStore("PLAYLISTS", listId);
                }
                // The local list shadows the field; the field is only replaced in onPostExecute.
                return songs;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        /**
         * Builds a ContentResolver query from the media kind and id, runs it and maps each row to
         * a Song. Some playlist ids return early with lists from the favorites table or the app's
         * database.
         */
        private ArrayList<Song> queryMediaStore(String media, String id) {
            Common common = (Common) Common.getAppContext();
            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.AlbumColumns.ALBUM,
                    MediaStore.Audio.AlbumColumns.ALBUM_ID,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.ARTIST_ID
            };
            String where = null;
            String whereVal[] = null;
            String orderBy = null;
            Uri uri = null;
            // The labeled block lets an unknown media kind break out with uri still null.
            pickQuery:
            {
                if (media.equalsIgnoreCase("ARTIST")) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    where = "is_music=1 AND title != '' AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
                    orderBy = MediaStore.Audio.Media.TITLE_KEY;
                    whereVal = new String[]{id};
                } else if (media.equalsIgnoreCase("ALBUMS")) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    where = "is_music=1 AND title != '' AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
                    orderBy = MediaStore.Audio.Media.TITLE_KEY;
                    whereVal = new String[]{id};
                } else if (media.equalsIgnoreCase("GENRES")) {
                    // Genre members are read from the genre's own members URI with no filter; the
                    // id must parse as a long.
                    uri = MediaStore.Audio.Genres.Members.getContentUri(
                            "external", Long.parseLong(id));
                    orderBy = MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER;

                } else if (media.equalsIgnoreCase("PLAYLISTS")) {
                    // Id -1 selects songs added within the last N weeks, with N taken from
                    // RECENTLY_ADDED_WEEKS and defaulting to 1.
                    if (id.equalsIgnoreCase("-1")) {
                        int weeks = Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1);
                        // 604800 is the number of seconds in a week (7 × 24 × 3600). With 2 weeks
                        // and a current time of 1,700,000,000 s, the cutoff is 1,700,000,000 −
                        // 1,209,600 = 1,698,790,400.
                        int windowSeconds = weeks * 604800;
                        long dateInSec = (System.currentTimeMillis() / 1000) - windowSeconds;
                        where = MediaStore.Audio.Media.DATE_ADDED + ">" + dateInSec + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        orderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                    } else if (id.equalsIgnoreCase("-2")) {
                        // Ids -2, -3 and -4 return at once with lists built elsewhere, and no
                        // MediaStore query runs.
                        return loadFavoriteSongs();
                    } else if (id.equalsIgnoreCase("-3")) {
                        return common.getMusicDatabase().getTopPlayed();
                    } else if (id.equalsIgnoreCase("-4")) {
                        return common.getMusicDatabase().getRecentlyPlayed();
                    } else {
                        // Playlist member rows carry the song's id in AUDIO_ID, so the first
                        // projection slot is swapped out and the id is read from it below.
                        projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                        uri = MediaStore.Audio.Playlists.Members.getContentUri(
                                "external", Long.parseLong(id));
                        orderBy = MediaStore.Audio.Media.TITLE;

                    }

                } else {
                    // Only "SONGS" falls through to the all-songs query; it uses the same order
                    // and filter as queryAllSongs.
                    if (!media.equalsIgnoreCase("SONGS")) {
                        break pickQuery;
                    }

                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    orderBy = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY) + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
                    where = "is_music=1 AND title != ''";
                }
            }
            ArrayList<Song> tempList = new ArrayList<>();
            Context context = Common.getAppContext();
            // The query runs on the application context, so it does not depend on the fragment
            // staying attached.
            Cursor cursor = context.getContentResolver().query(
                    uri,
                    projection,
                    where,
                    whereVal,
                    orderBy);

            int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            // For a real playlist the id column is AUDIO_ID; for -1 the query ran against the
            // media table, so _ID stays.
            if (!id.equalsIgnoreCase("-1") && media.equalsIgnoreCase("PLAYLISTS")) {
                columnIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            }
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Song song = new Song(cursor.getLong(columnIndex),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    tempList.add(song);
                    // The progress call carries an empty array, so onProgressUpdate adds nothing
                    // and logs. This list reaches the adapter only in onPostExecute.
                    publishProgress(new ArrayList[0]);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            return tempList;
        }

        /**
         * Reads FavoritesTable, ordered by the stored SONG_SORT_ORDER_FAV column. Each row is
         * published as it is read, so favorites appear one by one.
         */
        public ArrayList<Song> loadFavoriteSongs() {
            ArrayList<Song> songs = new ArrayList<>();
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
            MusicDatabase dba = new MusicDatabase(getActivity());
            SQLiteDatabase db = dba.getDatabase();
            // The sort value is put straight into the SQL, which is why the menu stores the
            // table's own column names.
            String q = "SELECT * FROM FavoritesTable ORDER BY " + sortOrder + " ASC";
            Cursor cursor = db.rawQuery(q, null);

            if (cursor.moveToFirst()) {
                do {
                    Song song = new Song(cursor.getLong(cursor.getColumnIndex("songId")),
                            cursor.getString(cursor.getColumnIndex("songTitle")),
                            cursor.getString(cursor.getColumnIndex("songAlbum")),
                            cursor.getLong(cursor.getColumnIndex("albumId")),
                            cursor.getString(cursor.getColumnIndex("songArtist")),
                            cursor.getLong(cursor.getColumnIndex("artistId")),
                            cursor.getString(cursor.getColumnIndex("songPath")),
                            cursor.getInt(cursor.getColumnIndex("tackNo")),
                            cursor.getLong(cursor.getColumnIndex("songDuration")));
                    songs.add(song);

                    // After each row is published, onProgressUpdate appends the item at index
                    // songs.size(), keeping songs in step with this list.
                    publishProgress(songs);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return songs;
        }


        /**
         * Hands the finished list to the adapter, makes it the new songs, and broadcasts its size
         * as a string for the title count. A null list leads to an exception that is logged.
         */
        @Override
        protected void onPostExecute(ArrayList<Song> s) {
            super.onPostExecute(s);
            try {
                // The adapter is given s before songs is cleared and reassigned, so from then on
                // songs and the adapter's list are the same object.
                songAdapter.setSongs(s);
                songs.clear();
                songs = s;
                Intent intent = new Intent();
                intent.setAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
                intent.putExtra("ACTION_UPDATE_TITLE_COUNT_ITEM", String.valueOf(s.size()));
                getActivity().sendBroadcast(intent);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(ArrayList<Song>... songs1) {
            super.onProgressUpdate(songs1);
            try {
                // Appends the published list's item at index songs.size(). For example, with 4
                // songs already shown and 5 published, item 4 is added.
                songs.add(songs1[0].get(songs.size()));
                songAdapter.setSongs(songs);
            } catch (Exception ex) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }

    /**
     * Serves both the overflow dialog's buttons and the go-to-top button. Song actions read songs
     * at selectedPosition and then dismiss the dialog; the others return before the dismissal.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_to_favorite:
                // Saves the selected song in the app's favorites database.
                common.getMusicDatabase().addFavorite(songs.get(selectedPosition));
                break;
            case R.id.add_to_playlist:
                TimeFormatter.addToPlaylist(getActivity(), new ArrayList<>(Collections.singletonList(songs.get(selectedPosition))));
                break;
            case R.id.add_to_queue:
                // Queues the selected song in the background. The call differs from play_next
                // below only in the boolean it passes.
                new AddToQueueTask(songs.get(selectedPosition).title, true, songs.get(selectedPosition)).execute();
                break;
            case R.id.delete:
                toDelete = new ArrayList<>();
                toDelete.add(songs.get(selectedPosition));
                try {
                    TimeFormatter.deleteSongs(this, toDelete, this);
                } catch (IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.edit_tag:
                Intent intent = new Intent(getContext(), Id3TagEditorActivity.class);
                intent.putExtra("SONG_PATH", songs.get(selectedPosition).path);
                intent.putExtra("ALBUM_ID", songs.get(selectedPosition).albumId);
                // Started for result with code 3565, so onActivityResult reloads the list when the
                // editor returns OK.
                SongFragment.this.startActivityForResult(intent, 3565);

                break;
            // Returns early, because no dialog is involved and dialog may be null here.
            case R.id.goto_top:
                recyclerView.smoothScrollToPosition(0);
                return;
            case R.id.play_next:
                new AddToQueueTask(songs.get(selectedPosition).title,false, songs.get(selectedPosition)).execute();
                break;
            case R.id.share:
                TimeFormatter.shareSong(getContext(), songs.get(selectedPosition).path);
                break;
            // Shuffle mode is cleared before playback starts, so the list plays in order from the
            // first song.
            case R.id.song_playall:
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                    common.getPlaybackHandler().playFrom(songs, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            case R.id.song_shuffall:
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    common.getPlaybackHandler().playShuffled(songs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            case R.id.use_as_ringtone:
                // The cast assumes the fragment's context is an AppCompatActivity.
                TimeFormatter.setRingtone((AppCompatActivity) getContext(), songs.get(selectedPosition).id);
                break;
            default:
                return;
        }
        // Reached only by the dialog actions, each of which breaks out of the switch.
        dialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is built on each start, and onStop unregisters that same instance.
        receiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SHUFF_ALL");
        intentFilter.addAction("ACTION_PLAY_ALL");
        intentFilter.addAction("UPDATE_TAG");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CHECK_ALL");
        intentFilter.addAction("EDIT_MODE_PLAY");
        intentFilter.addAction("EDIT_MODE_SHARE");
        intentFilter.addAction("EDIT_MODE_DELETE");
        intentFilter.addAction("EDIT_MODE_REMOVE");
        intentFilter.addAction("EDIT_MODE_ADD");
        intentFilter.addAction("EDIT_MODE_TAG");
        intentFilter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // From Android 13 a receiver for app broadcasts has to say whether it is exported, so it
        // is registered as not exported there; below it, only senders holding the app's own
        // signature permission reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, intentFilter, Common.APP_BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps registration paired with onStart, so no broadcasts reach the fragment while it is
        // stopped.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * host is cleared here, so it is never held past attachment; a missing disposables object is
     * caught and logged.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            disposables.dispose();
            host = null;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gets header and row events from the adapter. It turns header taps into sorting or playback
     * and passes selection counts on to the host by broadcast.
     */
    class ActionListener implements EditableSongAdapter.SongActionListener {

        @Override
        public void onHeaderClick(ImageView sortButton, TextView playAllText, TextView shuffleAllText) {
            // Each non-null view argument triggers its own action, so one call can open the sort
            // menu and also start playback.
            if (sortButton != null) {
                if (!isAllSongs) {
                    // Child lists use the two-item menu (name and artist); the all-songs list uses
                    // the menu with name, date and artist.
                    popupMenu = new PopupMenu(getActivity(), sortButton);
                    popupMenu.getMenuInflater().inflate(R.menu.sort_song_child, popupMenu.getMenu());
                } else {
                    popupMenu = new PopupMenu(getActivity(), sortButton);
                    popupMenu.getMenuInflater().inflate(R.menu.sort_song, popupMenu.getMenu());
                }
                popupMenu.setOnMenuItemClickListener(menuItemClickListener);
                highlightSortItem(popupMenu);
                popupMenu.show();
            }
            // Play-all sets shuffle mode to 0 and plays from the first song; shuffle-all below
            // sets it to 1.
            if (playAllText != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                    common.getPlaybackHandler().playFrom(songs, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (shuffleAllText != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    common.getPlaybackHandler().playShuffled(songs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onItemLongPress(boolean longPressed, int position, int selectedCount) {

            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            // NEED_UPDATE_TITLE is only added when longPressed is false.
            if (!longPressed) {
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }
            // The total sent is one less than the adapter's item count; for example, 51 adapter
            // items give 50.
            intent.putExtra("SUM_ITEM", adapter.getItemCount() - 1);
            getActivity().sendBroadcast(intent);
        }

        @Override
        public void onItemClick(boolean editMode, int count, int position, TextView titleText, TextView subText, Song song) {
            // Outside edit mode a row click sends nothing from here.
            if (editMode) {

                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", count);
                getActivity().sendBroadcast(intent);

            }
        }
    }



    /**
     * Alternates between the two runnables on each call, so new art enters by fading bgSub in one
     * time and by fading it out over an updated bgMain the next. Pending copies are removed before
     * posting, so a quick run of changes leaves only the latest fade queued.
     */
    public void switchBackground() {
        if (fadeInNext) {
            fadeInNext = false;
            handler.removeCallbacks(fadeInRunnable);
            handler.post(fadeInRunnable);
        } else {
            fadeInNext = true;
            handler.removeCallbacks(fadeOutRunnable);
            handler.post(fadeOutRunnable);
        }
    }

    /**
     * Assigned in onCreateView. switchBackground must not run before the view has been created.
     */
    private Handler handler;

    /**
     * Shows the current art, or the main color when there is none, on bgSub, the view that sits on
     * top.
     */
    Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            // With no bitmap, the main color fades in, and the first-draw flag is cleared so later
            // art is animated.
            if (bgBitmap == null) {
                bgFirstDraw = false;
                bgSub.setBackgroundColor(getActivity().getResources().getColor(R.color.main_color_ss));
                bgSub.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_bg_main);
                bgSub.startAnimation(animation);

            } else if (bgFirstDraw) {
                // The first image shows without animation, so opening the screen does not fade in.
                bgFirstDraw = false;
                bgSub.setImageBitmap(bgBitmap);
                bgSub.setVisibility(View.VISIBLE);
            } else {
                try {
                    bgSub.clearColorFilter();
                    bgSub.setImageBitmap(bgBitmap);
                    bgSub.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_bg_main);
                    bgSub.startAnimation(animation);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

    };
    /**
     * Puts the current art, or the main color, on bgMain, then fades bgSub out to reveal it and
     * hides bgSub when the animation ends.
     */
    Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            Animation animation = null;
            if (bgBitmap == null) {
                bgFirstDraw = false;
                bgMain.setBackgroundColor(getActivity().getResources().getColor(R.color.main_color_ss));
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                // The color filter is cleared before the new art is set, matching the fade-in
                // path.
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(bgBitmap);
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


            }
            // The animation always runs on bgSub, because bgMain stays still underneath.
            bgSub.startAnimation(animation);
        }
    };
    /**
     * Starts true, so the first call to switchBackground posts fadeOutRunnable.
     */
    private boolean fadeInNext = true;
    /**
     * Starts true and is cleared by the first fade-in or by any run without art.
     */
    private boolean bgFirstDraw = true;

    /**
     * Loads and blurs the album art of the playing song off the main thread, then hands it to
     * switchBackground. When the service is not ready, it uses the saved queue and the saved
     * position instead.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadAlbumArt() {
        if (common.isReady()) {
            currentSong = common.getMusicService().getCurrentSong();
            // Skips the work when the album has not changed since the last load; lastAlbumId
            // starts at 0.
            if ((currentSong != null) && (lastAlbumId != currentSong.albumId)) {
                lastAlbumId = currentSong.albumId;
                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                    private int radius = 3;
                    private float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // currentSong is a field, so this reads whatever song is current when the
                        // background thread runs.
                        Uri imgUrl = TimeFormatter.getAlbumArtUri(currentSong.albumId);
                        Bitmap albumArt = null;
                        try {
                            albumArt = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imgUrl);
                            albumArt = BitmapBlur.blur(albumArt, scale, radius);
                            return albumArt;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        try {
                            // A null bitmap is stored as well, and the fade then shows the plain
                            // main color.
                            bgBitmap = bitmap;

                            switchBackground();
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }

                    }
                };
                task.execute();
            }
        } else {
            //load from last played
            try {

                // The queue is read on the background thread. A missing queue or an out-of-range
                // position ends up in the catch, and the task yields null.
                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                    private int radius = 3;
                    private float scale = 0.04f;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            queueSongs = common.getMusicDatabase().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // When the saved song's album matches the last one this returns null,
                            // and onPostExecute then switches to the plain color.
                            if (lastAlbumId != queueSongs.get(position).albumId) {
                                lastAlbumId = queueSongs.get(position).albumId;
                                Uri imgUrl = TimeFormatter.getAlbumArtUri(queueSongs.get(position).albumId);
                                Bitmap albumArt = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imgUrl);
                                albumArt = BitmapBlur.blur(albumArt, scale, radius);

                                return albumArt;
                            } else
                                return null;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        bgBitmap = bitmap;
                        switchBackground();

                    }
                };
                task.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Filled by the fallback art task from the database queue; only the entry at the saved
     * position is used.
     */
    private ArrayList<Song> queueSongs;

    /**
     * Set from the music service when it is ready; read by the art task's background thread.
     */
    private Song currentSong;
    /**
     * Album id of the last art requested, compared by both art paths to avoid reloading the same
     * image.
     */
    private long lastAlbumId;
}
