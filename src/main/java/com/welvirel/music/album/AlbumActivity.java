/*
 * Shows the songs of one album, chosen by the album id, name, artist and image URI passed as
 * intent extras. onCreate sets the theme before inflating, wires the header buttons to onClick,
 * lifts the bottom bar above the navigation bar and loads the artwork. onResume reloads the
 * album's songs into the adapter and reapplies the theme colors, so returning to the screen picks
 * up changes. Between onStart and onStop a broadcast receiver redraws the list on now-playing
 * updates. The favorite button toggles an album entry in the music database and then refreshes its
 * own icon.
 */
package com.welvirel.music.album;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.main.favorite.LibraryItem;
import com.welvirel.tl.ss.main.songlist.SongListAdapter;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;
import java.util.Objects;

public class AlbumActivity extends AppCompatActivity implements View.OnClickListener {


    boolean ready = true, active = true;
    /**
     * Bitmask handed to setSystemUiVisibility on the decor view in onCreate.
     */
    final int systemUiFlags = 2320;

    private RecyclerView recyclerView;
    /**
     * Replaced on every onResume; the favorite action reads its size for the track count.
     */
    ArrayList<Song> songs;
    private SongListAdapter adapter;

    private TextView mainText, subText;
    private ImageView favoriteButton, settingButton, searchButton, backButton;
    private View themeBackground, roundBackground;

    /**
     * Read from the extras in onCreate and used as the MediaLibrary key in onResume; stays 0 if
     * the extras could not be read.
     */
    private long albumId;
    /**
     * Must be initialised with this activity (done in onResume) before the search button calls
     * openActivity on it.
     */
    private AdManager edgeNavigator = new AdManager();




    MainBottomFragment bottomFragment;

    LinearLayout editMenu, equalizerMenu, settingMenu, feedbackMenu;
    Dialog menuDialog;

    /**
     * Looks the album up by title, the same string used as the LibraryItem title when toggling.
     * When isFavoriteItem returns true it shows favorite_no, otherwise favorite_yes.
     */
    private void updateFavoriteIcon(final String title) {
        favoriteButton.setImageResource(app.getMusicDatabase().isFavoriteItem(title)
                ? R.drawable.favorite_no
                : R.drawable.favorite_yes);
    }

    /**
     * Runs on every onResume, on top of the style chosen in onCreate. Modes other than 1, 2 and 3
     * leave the layout's own backgrounds untouched.
     */
    private void applyThemeColor() {
        switch (SettingsStore.getInt(this, "THEME_COLOR_MODE")) {
            case 1: // Customize theme color
                int color = SettingsStore.getInt(this, "SET_THEME_COLOR");
                // A stored value of -1993 leaves both backgrounds as the layout defines them.
                if (color == -1993) break;
                themeBackground.setBackgroundColor(color);
                roundBackground.setBackgroundColor(color);
                break;
            case 2: // Day mode
                themeBackground.setBackgroundColor(getResources().getColor(R.color.day_mode_bg_main));
                roundBackground.setBackgroundColor(getResources().getColor(R.color.white));
                // Day mode forces the rounded background fully opaque.
                roundBackground.setAlpha(1);
                break;
            case 3: // Night mode
                themeBackground.setBackgroundColor(getResources().getColor(R.color.black));
                roundBackground.setBackgroundColor(getResources().getColor(R.color.black));
                break;
        }
    }

    /**
     * Builds a fresh dialog on every call and stores it in menuDialog, which onClick dismisses
     * when a menu row is tapped. Any exception while building it is printed and the menu simply
     * does not appear.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            // requireNonNull throws if the dialog has no window; the catch below absorbs that.
            Objects.requireNonNull(menuDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

            editMenu = menuDialog.findViewById(R.id.menu_edit);
            editMenu.setOnClickListener(this);
            // The edit row is hidden even though it has a click handler.
            editMenu.setVisibility(View.GONE);

            equalizerMenu = menuDialog.findViewById(R.id.menu_eq);
            equalizerMenu.setOnClickListener(this);

            settingMenu = menuDialog.findViewById(R.id.menu_setting);
            settingMenu.setOnClickListener(this);

            feedbackMenu = menuDialog.findViewById(R.id.menu_feedback);
            // The feedback row is hidden and gets no listener, so it never reaches onClick.
            feedbackMenu.setVisibility(View.GONE);


            // Anchors the dialog to the top corner on the end side, near the settings button.
            WindowManager.LayoutParams wlp = menuDialog.getWindow().getAttributes();
            wlp.gravity = Gravity.TOP | Gravity.END;
            menuDialog.getWindow().setAttributes(wlp);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Serves both the header buttons and the dialog rows; the dialog cases rely on menuDialog
        // having been created by showMenuDialog.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;


            case R.id.setting_option:
                showMenuDialog();
                break;

            case R.id.favorite:
                // The entry is built from the launching intent, not from fields, so it matches
                // what onCreate displayed. The id falls back to "0" when missing; 12 loaded songs
                // give the subtitle "12 tracks".
                Intent intent = getIntent();
                final String albumTitle = intent.getStringExtra("EXTRA_ALBUM_NAME");

                LibraryItem favorite = new LibraryItem(
                        albumTitle,
                        AlbumActivity.class.getSimpleName(),
                        String.valueOf(intent.getLongExtra("EXTRA_ALBUM_ID", 0)),
                        intent.getStringExtra("EXTRA_IMAGE_URI"),
                        String.valueOf(songs.size() + " tracks"),
                        intent.getStringExtra("EXTRA_ALBUM_ARTIST"),
                        getResources().getString(R.string.album));

                // Toggling the same entry twice adds and then removes it; the icon is refreshed
                // right after so it follows the database state.
                app.getMusicDatabase().toggleFavoriteItem(favorite);
                updateFavoriteIcon(albumTitle);
                break;

            case R.id.menu_eq:
                menuDialog.dismiss();
                Intent i = new Intent(this, EqualizerActivity.class);
                startActivity(i);
                break;

            case R.id.menu_edit:
                menuDialog.dismiss();
                break;

            case R.id.menu_setting:
                // Records page 7 as the last page used, then closes this screen; dismiss still
                // runs because finish does not stop the current method.
                Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 7);
                finish();
                menuDialog.dismiss();
                break;
            case R.id.search:
                edgeNavigator.openActivity(SearchActivity.class);
                break;

        }
    }

    private Common app;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Change theme
        switch (SettingsStore.getInt(this, "THEME_COLOR_MODE")) {
            case 2: // Day mode
                setTheme(R.style.AppThemeDay);
                break;
            // Night and custom color modes share one style; any other mode keeps the theme
            // declared for the activity.
            case 3: // Night mode
            case 1: // Customize theme color
                setTheme(R.style.AppTheme2);
                break;
        }

        // setTheme must come before super.onCreate and setContentView so the inflated views pick
        // up the chosen style.
        super.onCreate(savedInstanceState);
        // Lets the window draw under the system bars, which is why the bottom bar gets a margin
        // below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.activity_album);

        // View background
        themeBackground = findViewById(R.id.view_bg_theme_main);
        roundBackground = findViewById(R.id.bg_round_main);

        View fragment = findViewById(R.id.bottom_bar);
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
        app = (Common) getApplicationContext();
        handler = new Handler();
        mainText = findViewById(R.id.main_txt);
        subText = findViewById(R.id.sub_txt);
        favoriteButton = findViewById(R.id.favorite);

        settingButton = findViewById(R.id.setting_option);
        searchButton = findViewById(R.id.search);
        backButton = findViewById(R.id.back);

        // Listeners
        favoriteButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        View mainItem = findViewById(R.id.main_float_bg);

        // For a 48 px navigation bar the bottom bar gets a 48 px bottom margin. The cast assumes
        // its parent is a RelativeLayout.
        int h = DisplayUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragment.getLayoutParams();

        params.setMargins(0, 0, 0, h);
        fragment.setLayoutParams(params);

        // If the intent carries no extras the lookup throws, the catch prints it, the texts stay
        // as in the layout and albumId stays 0.
        try {
            final ImageView albumImage = findViewById(R.id.album_img);
            Bundle extras = getIntent().getExtras();
            albumId = extras.getLong("EXTRA_ALBUM_ID");
            mainText.setText(extras.getString("EXTRA_ALBUM_NAME", ""));
            updateFavoriteIcon(extras.getString("EXTRA_ALBUM_NAME", ""));
            subText.setText(extras.getString("EXTRA_ALBUM_ARTIST", ""));
            final String imageUri = extras.getString("EXTRA_IMAGE_URI");

            // Fall back to the default artwork when the album image cannot be loaded
            Picasso.get().load(imageUri).noFade().into(albumImage, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    // Loading failed (bad or null URI), so the bundled default artwork is shown
                    // instead.
                    Picasso.get().load(R.drawable.def1).noFade().into(albumImage);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; songs are supplied in onResume.
        adapter = new SongListAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();


        edgeNavigator.init(this);
        // Reloaded on every resume so the list follows library changes; the album id is passed as
        // a string under the "ALBUMS" key.
        songs = MediaLibrary.getSongs("ALBUMS", String.valueOf(albumId));
        adapter.setSongs(songs);


        applyThemeColor();
    }



    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop so updates only arrive while the screen is
        // visible; the two calls must stay paired, since unregistering a receiver that is not
        // registered throws.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");
        registerReceiver(editModeReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(editModeReceiver);
    }

    /**
     * Created once with the activity and reused across each start and stop cycle.
     */
    BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop-edit broadcasts are ignored. Only now-playing updates notify the adapter,
            // so the list redraws its playing state without reloading songs.
            if (!intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                    if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {

                    }
                    if (intent.hasExtra("NEED_UPDATE_TITLE")) {


                    }
                    if (intent.hasExtra("SUM_ITEM")) {

                    }
                } else {
                    if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {

                    }
                    // Only a refresh of the existing rows; the song list itself is not reloaded
                    // here.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
}
