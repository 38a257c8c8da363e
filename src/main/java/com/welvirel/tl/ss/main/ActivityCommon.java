/*
 * Hosts one library list chosen by the CALL_FROM_CLASS intent extra. It loads either an artist
 * fragment or a song fragment into the frame and shows or hides toolbar buttons to suit that
 * source. A broadcast receiver, registered from onStart to onStop, lets other components switch
 * the activity into and out of edit mode, update the selected count and update the track-count
 * subtitle. In edit mode the toolbar is swapped for a select-all header, and the bottom fragment
 * is told the mode and item label. Theme colours come from SettingsStore in onCreate and again on
 * each onResume, and other screens are opened through the ad manager.
 */
package com.welvirel.tl.ss.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.main.favorite.LibraryItem;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.artist.ArtistAdapter;
import com.welvirel.tl.ss.music.artist.ArtistFragment;
import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.genre.GenreAdapter;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.playList.AddSongToPlayList;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.welvirel.tl.ss.music.songs.SongFragment;
import com.ssms.slc.oneui3.R;

import java.util.Objects;

@SuppressLint("Registered")
public class ActivityCommon extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = "ActivityCommon";
    private View themeBackground, roundBackground;
    private Common app;
    private MainBottomFragment bottomFragment;
    private Handler handler;
    private RelativeLayout toolBar, titleContainerEdit;
    private ImageView backButton, favoriteButton, settingButton, searchButton;
    private TextView title, subTitle, editTitle, addToPlaylistButton;
    private RadioButton checkAllRadio;
    /**
     * callFromClass holds the CALL_FROM_CLASS extra and is compared case-insensitively against the
     * favourites, genre, artist and playlist tags. That comparison decides the visible buttons,
     * the loaded fragment, the menu entries and the edit-mode label.
     */
    String callFromClass, listType;
    LinearLayout menuEdit, menuEqualizer, menuSetting, menuFeedback;
    Dialog menuDialog;
    /**
     * The content fragment placed in the frame; the edit menu item checks its type to start edit
     * mode on it.
     */
    Fragment fragment;
    /**
     * Passed to setSystemUiVisibility.
     */
    final int uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    private boolean enabled = true;
    /**
     * Total item count taken from the SUM_ITEM extra; it is shown as the selection count when
     * select-all is turned on.
     */
    private int selectedCount;
    /**
     * True while the select-all header replaces the toolbar; back press checks it to leave edit
     * mode before leaving the screen.
     */
    private boolean editMode;
    private boolean active = true;
    /**
     * Initialised again on each onResume; the search, equalizer and add-to-playlist screens are
     * started through it rather than through startActivity.
     */
    private AdManager adManager = new AdManager();
    /**
     * Handles the edit-mode and title broadcasts; it only receives while registered between
     * onStart and onStop.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                // The three extras are checked independently and in this order. One broadcast can
                // therefore update the shown count, switch edit mode (entering it also clears the
                // select-all radio) and store the new total.
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    updateSelectedCount(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));
                }
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                    setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE", false));
                }
                if (intent.hasExtra("SUM_ITEM")) {
                    selectedCount = intent.getIntExtra("SUM_ITEM", 0);
                }
            } else if (!intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                // Other registered actions, such as the now-playing update, fall through with no
                // effect; the subtitle only changes for the title-count action.
                if (intent.getAction().equalsIgnoreCase("ACTION_UPDATE_TITLE_COUNT_ITEM")) {
                    updateSubTitle(intent.getStringExtra("ACTION_UPDATE_TITLE_COUNT_ITEM"));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        // Modes 1 and 3 share a style, and mode 0 or any unlisted value keeps the manifest theme.
        switch (SettingsStore.getInt(this, "THEME_COLOR_MODE")) {
            case 1:
                setTheme(R.style.AppTheme2);
                break;
            case 2:
                setTheme(R.style.AppThemeDay);
                break;
            case 3:
                setTheme(R.style.AppTheme2);
                break;
        }
        super.onCreate(savedInstanceState);
        // Lets the window draw under the system bars; the bottom bar is later given a bottom
        // margin equal to the navigation bar height so that bar does not cover it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
        setContentView(R.layout.common_activity);
        // Get UI elements
        themeBackground = findViewById(R.id.view_bg_theme_main);
        roundBackground = findViewById(R.id.bg_round_main);
        // Application
        app = (Common) getApplicationContext();
        // Handler
        handler = new Handler();
        // Title
        toolBar = (RelativeLayout) findViewById(R.id.tool_bar);
        title = (TextView) findViewById(R.id.title);
        subTitle = findViewById(R.id.sub_title);
        // Button Setup
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        // Needs title to be looked up first; the text comes from the TITLE_FRAGMENT extra.
        updateTitle(getIntent());

        titleContainerEdit = (RelativeLayout) findViewById(R.id.title_container_edit);
        editTitle = (TextView) findViewById(R.id.title_edit);
        checkAllRadio = (RadioButton) findViewById(R.id.radio_title);
        setupCheckAllListener();
        favoriteButton = findViewById(R.id.favorite);
        addToPlaylistButton = findViewById(R.id.add_song_to_playlist);
        settingButton = findViewById(R.id.setting_option);
        searchButton = findViewById(R.id.search);

        // In mode 2, the day theme, the toolbar icons and the add-to-playlist text are tinted
        // black.
        if (SettingsStore.getInt(this, "THEME_COLOR_MODE") == 2) {
            backButton.setColorFilter(getResources().getColor(R.color.black));
            favoriteButton.setColorFilter(getResources().getColor(R.color.black));
            settingButton.setColorFilter(getResources().getColor(R.color.black));
            searchButton.setColorFilter(getResources().getColor(R.color.black));
            addToPlaylistButton.setTextColor(getResources().getColor(R.color.black));
        }

        favoriteButton.setOnClickListener(this);
        addToPlaylistButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // Must run after app is set, because it queries the music database by the TITLE_FRAGMENT
        // title.
        updateFavoriteIcon(getIntent().getStringExtra("TITLE_FRAGMENT"));

        // The intent must carry CALL_FROM_CLASS, because every later branch calls equalsIgnoreCase
        // on it. A value that matches none of the four tags leaves all buttons visible and
        // listType unset.
        callFromClass = getIntent().getStringExtra("CALL_FROM_CLASS");
        if (callFromClass.equalsIgnoreCase(FavoriteFragment.TAG)) {
            listType = "FAVOURITES";
            searchButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
        } else if (callFromClass.equalsIgnoreCase(GenreAdapter.callFromClass)) {
            listType = "GENRES";
            subTitle.setVisibility(View.GONE);
            addToPlaylistButton.setVisibility(View.GONE);
        } else if (callFromClass.equalsIgnoreCase(ArtistAdapter.callFromClass)) {
            listType = "ARTIST";
            subTitle.setVisibility(View.GONE);
            addToPlaylistButton.setVisibility(View.GONE);
        } else if (callFromClass.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
            listType = "PLAYLIST";
            favoriteButton.setVisibility(View.GONE);
            // For playlists the ADAPTER_VALUE extra must be present. The values -1, -3 and -4 hide
            // the add-to-playlist button, and any other value shows it.
            if (getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-1")
                    || getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-3")
                    || getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-4"))
                addToPlaylistButton.setVisibility(View.GONE);
            else addToPlaylistButton.setVisibility(View.VISIBLE);
        }
        // Example: with a navigation bar 48 px high, the bottom bar ends 48 px above the window's
        // bottom edge.
        View bottomBar = findViewById(R.id.bottom_bar);
        int heightNavBar = DisplayUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        lp.setMargins(0, 0, 0, heightNavBar);
        bottomBar.setLayoutParams(lp);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Load corresponding Fragment
        if (callFromClass.equalsIgnoreCase(ArtistAdapter.callFromClass)) {
            // Artist callers get the main.artist fragment keyed by ADAPTER_VALUE. Every other
            // caller, including favourites and playlists, gets a SongFragment told its source
            // class and value.
            fragment = new com.welvirel.tl.ss.main.artist.ArtistFragment(getIntent().getStringExtra("ADAPTER_VALUE"));
        } else {
            fragment = new SongFragment(callFromClass, getIntent().getStringExtra("ADAPTER_VALUE"));
        }
        fragmentTransaction.replace(R.id.frame_layout, fragment);
        fragmentTransaction.commit();
        // The bottom fragment is looked up by tag, not created here. setEditMode and
        // updateSelectedCount call it, so it has to be found under this tag.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the manager is initialised before any click uses it to open a
        // screen.
        adManager.init(this);
        applyThemeColors();
    }

    /**
     * Colours only the background and the search icon, according to THEME_COLOR_MODE. On Android M
     * and later each mode sets light or dark status-bar icons and returns, so the gray status-bar
     * colour at the end is applied only on older versions. Mode 0 or an unknown mode changes
     * nothing.
     */
    private void applyThemeColors() {
        int modeTheme = SettingsStore.getInt(this, "THEME_COLOR_MODE");
        switch (modeTheme) {
            case 1:
                int colorThemeValue = SettingsStore.getInt(this, "SET_THEME_COLOR");
                // A stored colour of -1993 makes mode 1 return before touching any view.
                if (colorThemeValue == -1993) return;
                themeBackground.setBackgroundColor(colorThemeValue);
                int colorWhiteNight = getResources().getColor(R.color.white);
                searchButton.setColorFilter(colorWhiteNight);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    SSmusicActivity.setLightStatusBar(this, true);
                    return;
                }
                break;
            case 2:
                themeBackground.setBackgroundColor(getResources().getColor(R.color.day_mode_bg_main));
                int colorBlackDay = getResources().getColor(R.color.black);
                searchButton.setColorFilter(colorBlackDay);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    SSmusicActivity.setLightStatusBar(this, false);
                    return;
                }
                break;
            case 3:
                themeBackground.setBackgroundColor(getResources().getColor(R.color.black));
                int colorWhite = getResources().getColor(R.color.white);
                searchButton.setColorFilter(colorWhite);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    SSmusicActivity.setLightStatusBar(this, true);
                    return;
                }
                break;
            default:
                return;
        }
        getWindow().setStatusBarColor(getResources().getColor(R.color.gray));
    }

    /**
     * Builds a new dialog on every call and keeps it in menuDialog so the menu item clicks can
     * dismiss it. Its items report to this activity's onClick.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            Objects.requireNonNull(menuDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            menuEdit = menuDialog.findViewById(R.id.menu_edit);
            menuEdit.setOnClickListener(this);
            // The edit entry is hidden for artist lists; the feedback entry is hidden in every
            // case.
            if (callFromClass.equalsIgnoreCase(ArtistAdapter.callFromClass)) {
                menuEdit.setVisibility(View.GONE);
            }
            menuEqualizer = menuDialog.findViewById(R.id.menu_eq);
            menuEqualizer.setOnClickListener(this);
            menuSetting = menuDialog.findViewById(R.id.menu_setting);
            menuSetting.setOnClickListener(this);
            menuFeedback = menuDialog.findViewById(R.id.menu_feedback);
            menuFeedback.setVisibility(View.GONE);
            WindowManager.LayoutParams lp = menuDialog.getWindow().getAttributes();
            // Pins the menu to the top corner at the toolbar's end side: Gravity.START when the
            // is_right_to_left resource is true, Gravity.END otherwise.
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                lp.gravity = Gravity.START | Gravity.TOP;
            } else {
                lp.gravity = Gravity.END | Gravity.TOP;
            }
            menuDialog.getWindow().setAttributes(lp);
            menuDialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the menu is printed and swallowed, so the
            // activity stays open without the menu.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, the first back press only leaves edit mode and broadcasts
        // ACTION_STOP_EDITMODE to every receiver of that action. This activity's own receiver also
        // gets it and calls setEditMode(false) again, which changes nothing. The next press closes
        // the screen.
        if (editMode == true) {
            setEditMode(false);
            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            sendBroadcast(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.setting_option:
                showMenuDialog();
                break;
            case R.id.favorite:
                // Favourites can only be toggled for genre and artist lists. The LibraryItem is
                // built from the launching intent's extras and labelled with the genres or artist
                // string, and the icon is then refreshed from the database.
                if (callFromClass.equalsIgnoreCase(GenreAdapter.callFromClass) || callFromClass.equalsIgnoreCase(ArtistAdapter.callFromClass)) {
                    String title = getIntent().getStringExtra("TITLE_FRAGMENT");
                    String callFromClass = getIntent().getStringExtra("CALL_FROM_CLASS");
                    String adapterValue = getIntent().getStringExtra("ADAPTER_VALUE");
                    String favoriteImgUri = getIntent().getStringExtra("FAV_IMG_URI");
                    String numTrack = getIntent().getStringExtra("FAV_NUM_TRACK");
                    String descriptionFavorite = null;
                    if (this.callFromClass.equalsIgnoreCase(GenreAdapter.callFromClass)) {
                        descriptionFavorite = getResources().getString(R.string.genres);
                    } else if (this.callFromClass.equalsIgnoreCase(ArtistAdapter.callFromClass)) {
                        descriptionFavorite = getResources().getString(R.string.artist);
                    }
                    LibraryItem favoriteItem = new LibraryItem(title, callFromClass, adapterValue,
                            favoriteImgUri, numTrack, null, descriptionFavorite);
                    app.getMusicDatabase().toggleFavoriteItem(favoriteItem);
                    updateFavoriteIcon(title);
                }
                break;
            case R.id.add_song_to_playlist:
                Intent intent;
                long id;
                // The favourites list uses playlist id -2. Any other source parses ADAPTER_VALUE
                // as a long, which throws NumberFormatException if the value is not numeric.
                if (callFromClass.equalsIgnoreCase(FavoriteFragment.TAG)) {
                    id = -2;
                } else {
                    id = Long.parseLong(getIntent().getStringExtra("ADAPTER_VALUE"));
                }
                intent = new Intent(getApplicationContext(), AddSongToPlayList.class);
                intent.putExtra("ID_PLAYLIST", id);
                launchIntent(intent);
                break;
            case R.id.search:
                // This intent is built but not used; the launch goes through adManager with
                // the class alone.
                intent = new Intent(this, SearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adManager.openActivity(SearchActivity.class);
                break;
            case R.id.menu_edit:
                menuDialog.dismiss();
                // Asks the current fragment to enter edit mode; a fragment of none of the listed
                // types is left alone.
                if (fragment instanceof SongFragment) {
                    ((SongFragment) fragment).enterEditMode();
                } else if (fragment instanceof AlbumFragment) {
                    ((AlbumFragment) fragment).enterEditMode();
                } else if (fragment instanceof ArtistFragment) {
                    ((ArtistFragment) fragment).enterEditMode();
                } else if (fragment instanceof GenreFragment) {
                    ((GenreFragment) fragment).enterEditMode();
                }
                break;
            case R.id.menu_eq:
                menuDialog.dismiss();
                intent = new Intent(this, EqualizerActivity.class);
                adManager.openActivity(EqualizerActivity.class);
                break;
            case R.id.menu_setting:
                Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 7); // 7 la id cua fragment setting
                intent = new Intent(getApplicationContext(), SSmusicActivity.class);
                // CLEAR_TOP brings an existing SSmusicActivity to the top and removes the
                // activities above it, this one included. NO_HISTORY keeps that activity out of
                // the back stack once it is left.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                menuDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Tapping the edit header flips the select-all radio and broadcasts ACTION_CHECK_ALL with the
     * new state. Example: with selectedCount 12, checking shows 12 and undims the bottom bar,
     * while unchecking shows the select-tracks prompt and dims it.
     */
    private void setupCheckAllListener() {
        titleContainerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkAll = false;
                if (checkAllRadio.isChecked()) {
                    checkAllRadio.setChecked(false);
                    updateSelectedCount(0);
                } else {
                    checkAll = true;
                    checkAllRadio.setChecked(true);
                    updateSelectedCount(selectedCount);
                }
                Intent i = new Intent();
                i.setAction("ACTION_CHECK_ALL");
                i.putExtra("ACTION_CHECK_ALL", checkAll);
                sendBroadcast(i);
            }
        });
    }

    /**
     * Swaps between the toolbar and the edit header and forwards the mode to the bottom fragment.
     * Entering edit mode always clears the select-all radio first. The label passed on is the
     * track string, or the playlist_child string for favourites and playlist lists.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode == true) {
            checkAllRadio.setChecked(false);
            titleContainerEdit.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the toolbar's space in the layout while the edit
            // header is shown.
            toolBar.setVisibility(View.INVISIBLE);
        } else {
            titleContainerEdit.setVisibility(View.INVISIBLE);
            toolBar.setVisibility(View.VISIBLE);
        }
        String desGroupItems = getResources().getString(R.string.track);
        if (callFromClass.equalsIgnoreCase(FavoriteFragment.TAG) != false || callFromClass.equalsIgnoreCase(PlaylistFragment.class.getSimpleName()) != false) {
            desGroupItems = getString(R.string.playlist_child);
        }
        bottomFragment.setEditMode(editMode, desGroupItems);
    }

    public void launchIntent(Intent i) {
        adManager.openActivity(i);
    }

    /**
     * The subtitle shows the received count followed by the track_count string, for example "5"
     * then that string.
     */
    private void updateSubTitle(String track) {
        subTitle.setText(track + " " + getResources().getString(R.string.track_count));
    }

    /**
     * A title already stored as a favourite gets the favorite_no drawable, otherwise favorite_yes;
     * the lookup uses the title alone.
     */
    private void updateFavoriteIcon(String currentTitle) {
        if (app.getMusicDatabase().isFavoriteItem(currentTitle)) {
            favoriteButton.setImageResource(R.drawable.favorite_no);
        } else {
            favoriteButton.setImageResource(R.drawable.favorite_yes);
        }
    }

    /**
     * Zero shows the select-tracks prompt and dims the bottom fragment; any other count is shown
     * as a number and undims it.
     */
    private void updateSelectedCount(int count) {
        if (count == 0) {
            editTitle.setText(R.string.select_tracks);
            bottomFragment.setDimmed(true);
        } else {
            bottomFragment.setDimmed(false);
            editTitle.setText(String.valueOf(count));
        }
    }

    private void updateTitle(final Intent intent) {
        title.setText(intent.getStringExtra("TITLE_FRAGMENT"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver only acts while the activity is
        // started.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");

        intentFilter.addAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
        registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(actionReceiver);
    }
}
