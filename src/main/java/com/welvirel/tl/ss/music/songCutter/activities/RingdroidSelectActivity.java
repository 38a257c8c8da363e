/*
 * Lists audio files in a searchable RecyclerView and hands the chosen one to other screens: a tap
 * opens RingdroidEditActivity with the file path and id, a long press opens ChooseContactActivity
 * with a MediaStore content URI, and the record menu item opens the editor in record mode and
 * passes its OK result back. onCreate stops with a closing error dialog unless external storage is
 * mounted read-write. Storage, microphone and contacts permissions gate the list, recording and
 * the contact chooser; each granted request resumes its action in onRequestPermissionsResult.
 * Behind the list, a blurred album-art image of the current or last queued song is cross-faded
 * between two stacked ImageViews.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.Preferences.PrefKey;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.IntentKeys;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.MediaUtils;
import com.welvirel.tl.ss.music.songCutter.Views.FastScroller;
import com.welvirel.tl.ss.music.songCutter.adapters.SongsAdapter;
import com.welvirel.tl.ss.music.songCutter.models.SongItem;
import com.ssms.slc.oneui3.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RingdroidSelectActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Position of the last long-pressed row, kept so chooseContact can run with it once the
     * contacts permission callback arrives.
     */
    int pendingIndex;
    private Toolbar toolbar;
    private SearchView searchView;
    private RecyclerView mSongsRecyclerView;
    private FastScroller fastScroller;
    private LinearLayout permissionMessageLayout;
    private Button allowButton;
    private SongsAdapter songsAdapter;
    /**
     * The same list object is given to SongsAdapter in onCreate; loadSongs and onQueryTextChange
     * clear and refill it in place, then pass it to setSongs.
     */
    private ArrayList<SongItem> songItems;
    private Context context;

    /**
     * Toolbar navigation goes through onBackPressed so it also shows the ad before leaving.
     */
    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * The dialog cannot be cancelled and its OK button finishes the activity, so a storage error
     * always closes this screen.
     */
    private void showError(CharSequence error) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(error)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Appends the row's id, parsed as a long, to the internal audio table URI; for an id of "42"
     * the result is that table's URI with "/42" added. A non-numeric id throws
     * NumberFormatException.
     */
    private Uri getInternalUri(int position) {
        return ContentUris.withAppendedId(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                Long.parseLong(
                        songItems.get(position).id));
    }

    /**
     * Same as getInternalUri but against the external audio table.
     */
    private Uri getExternalUri(int position) {
        return ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(
                        songItems.get(position).id));
    }

    /**
     * Chooses the table by the row's type, ignoring case; any type that is neither internal nor
     * external falls back to the internal table. The URI is passed as a string extra, and the
     * method always returns true.
     */
    private boolean chooseContact(int position) {
        Intent intent = new Intent(this, ChooseContactActivity.class);
        if (songItems.get(position).type.equalsIgnoreCase(IntentKeys.TYPE_INTERNAL)) {
            intent.putExtra(IntentKeys.RINGTONE_URI, String.valueOf(getInternalUri(position)));
        } else if (songItems.get(position).type.equalsIgnoreCase(IntentKeys.TYPE_EXTERNAL)) {
            intent.putExtra(IntentKeys.RINGTONE_URI, String.valueOf(getExternalUri(position)));
        } else {
            intent.putExtra(IntentKeys.RINGTONE_URI, String.valueOf(getInternalUri(position)));
        }
        startActivity(intent);
        return true;
    }

    /**
     * The editor receives both the file path and the id string under the keys "FILE_PATH" and
     * "AUDIO_ID".
     */
    private void openEditor(int position) {
        Intent editIntent = new Intent(context, RingdroidEditActivity.class);
        editIntent.putExtra("FILE_PATH", songItems.get(position).filePath);
        editIntent.putExtra("AUDIO_ID", songItems.get(position).id);
        startActivity(editIntent);
    }

    /**
     * Unfiltered listing: passes null as the last argument, where onQueryTextChange passes the
     * typed text.
     */
    private void loadSongs() {
        songItems.clear();
        songItems.addAll(MediaUtils.getSongs(getApplicationContext(), false, null));
        songsAdapter.setSongs(songItems);
    }

    // Loads the blurred album art of the current song for the background.
    @SuppressLint("StaticFieldLeak")
    private void loadBackground() {
        // While the app reports ready, the current song comes from the music service; the art is
        // reloaded only when its album differs from lastAlbumId, so toggleBackground fires only on
        // an album change.
        if (app.isReady()) {
            currentSong = app.getMusicService().getCurrentSong();

            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                lastAlbumId = currentSong.albumId;

                new AsyncTask<Void, Void, Bitmap>() {

                    // Scale and radius are handed unchanged to BitmapBlur.blur.
                    float scale = 0.04f;
                    int radius = 3;

                    @Override
                    protected Bitmap doInBackground(Void... param) {
                        Uri uri = TimeFormatter.getAlbumArtUri(currentSong.albumId);
                        try {
                            Bitmap b = MediaStore.Images.Media.getBitmap(
                                    getApplicationContext().getContentResolver(), uri);
                            b = BitmapBlur.blur(b, scale, radius);
                            return b;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap b) {
                        super.onPostExecute(b);
                        // Runs on the main thread; albumArt must be set before toggleBackground
                        // because both runnables read it.
                        albumArt = b;
                        toggleBackground();
                    }

                }.execute();
            }
        } else {
            // Without a ready service, the last queue from the music database and the saved
            // position (default 0) stand in for the current song.
            try {
                new AsyncTask<Void, Void, Bitmap>() {

                    float scale = 0.04f;
                    int radius = 3;
                    int songIndex;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            // Loaded on the worker thread and stored in the songs field.
                            songs = app.getMusicDatabase().getQueue();
                            songIndex = Preferences.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, 0);

                            // When the album is unchanged, or any exception occurs (for example an
                            // index past the end of the queue), the task returns null and
                            // onPostExecute toggles with null art.
                            if (lastAlbumId != songs.get(songIndex).albumId) {
                                lastAlbumId = songs.get(songIndex).albumId;

                                Uri uri = TimeFormatter.getAlbumArtUri(songs.get(songIndex).albumId);
                                Bitmap b = MediaStore.Images.Media.getBitmap(
                                        getApplicationContext().getContentResolver(), uri);
                                b = BitmapBlur.blur(b, scale, radius);

                                return b;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        albumArt = result;
                        toggleBackground();
                    }

                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The literal "record" as FILE_PATH selects record mode in the editor; request code 1 is the
     * one onActivityResult handles.
     */
    private void startRecording() {
        try {
            Intent intent = new Intent(this, RingdroidEditActivity.class);
            intent.putExtra("FILE_PATH", "record");
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Re-queries MediaUtils on every change of the text, using it as the filter, and returns false
     * so SearchView keeps its default handling.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        songItems.clear();
        songItems.addAll(MediaUtils.getSongs(getApplicationContext(), false, s));
        songsAdapter.setSongs(songItems);
        return false;
    }

    /**
     * Opens the editor for the row at this index of songItems.
     */
    public void onSongSelected(int selectedIndex) {
        openEditor(selectedIndex);
    }

    // A long press gives the song to a contact once contacts may be read and written (code 47).
    public void onSongLongPressed(int selectedIndex) {
        // Stored before the permission check so the REQUEST_CONTACTS branch of
        // onRequestPermissionsResult can reuse it.
        pendingIndex = selectedIndex;
        if (MediaUtils.checkContactsPermission(this)) {
            chooseContact(selectedIndex);
        }
    }

    /**
     * Initialised in onCreate and shown on every back press.
     */
    private AdManager adManager = new AdManager();
    /**
     * Passed to setSystemUiVisibility in onCreate.
     */
    final int uiFlags = 2320;


    private Song currentSong;
    private ArrayList<Song> songs;

    private ImageView bgMain;
    private ImageView bgSub;
    private Bitmap albumArt;

    /**
     * Which layer is treated as showing; toggleBackground flips it on each call, so successive art
     * loads alternate fade-in and fade-out.
     */
    private boolean showingMain = true;
    /**
     * The first art to arrive is placed on bgSub without animation; a null art also clears the
     * flag.
     */
    private boolean firstFade = true;

    /**
     * Starts at 0 and is compared with each song's albumId to skip reloading the same art.
     */
    private long lastAlbumId;
    private Common app;
    private Handler handler;

    /**
     * Each branch removes any pending copy of its runnable before posting, so at most one of each
     * fade is queued; the handler is the one made in onCreate.
     */
    public void toggleBackground() {
        if (showingMain) {
            showingMain = false;
            handler.removeCallbacks(fadeInRunnable);
            handler.post(fadeInRunnable);
        } else {
            showingMain = true;
            handler.removeCallbacks(fadeOutRunnable);
            handler.post(fadeOutRunnable);
        }
    }

    /**
     * Puts the new art, or the main color when art is null, on bgSub and fades bgSub in over
     * bgMain.
     */
    Runnable fadeInRunnable = new Runnable() {

        @Override
        public void run() {
            Animation animationFadeIn;

            if (albumArt == null) {
                firstFade = false;
                bgSub.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgSub.setImageResource(0);
            } else {
                // First art ever: bgSub just becomes visible with it, no animation.
                if (firstFade) {
                    firstFade = false;
                    bgSub.setImageBitmap(albumArt);
                    bgSub.setVisibility(View.VISIBLE);
                    return;
                }

                // Drops any color filter before showing the art.
                bgSub.clearColorFilter();
                bgSub.setImageBitmap(albumArt);
            }

            bgSub.setVisibility(View.VISIBLE);
            animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            bgSub.startAnimation(animationFadeIn);
        }
    };

    /**
     * Puts the new art, or the main color, on bgMain underneath, then fades bgSub out and hides it
     * at the end to reveal bgMain. Example: album A arrives, fadeInRunnable shows A on bgSub at
     * once; album B arrives, this puts B on bgMain and fades A away; album C then returns to
     * fadeInRunnable.
     */
    Runnable fadeOutRunnable = new Runnable() {

        @Override
        public void run() {
            Animation animationFadeOut;

            if (albumArt == null) {
                firstFade = false;
                bgMain.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgMain.setImageResource(0);
                animationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding bgSub after the fade keeps it from reappearing at full opacity
                        // when the animation ends.
                        bgSub.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(albumArt);
                animationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }
                });
            }

            // The animation runs on bgSub, the top layer, not on bgMain.
            bgSub.startAnimation(animationFadeOut);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 1 from startRecording is handled; on RESULT_OK the editor's intent becomes
        // this activity's result, otherwise nothing changes.
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_OK) {
                    return;
                }
                this.setResult(RESULT_OK, intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is shown before super.onBackPressed finishes the activity.
        adManager.show();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is laid out under the system bars, which is why the list later gets a bottom
        // margin for the navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        context = getApplicationContext();
        // Checked in order: read-only, shared, then any other non-mounted state. Each case shows
        // the error and returns before setContentView, leaving songsAdapter null, which onResume
        // checks.
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showError(getResources().getText(R.string.sdcard_readonly));
            return;
        }

        if (status.equals(Environment.MEDIA_SHARED)) {
            showError(getResources().getText(R.string.sdcard_shared));
            return;
        }

        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            showError(getResources().getText(R.string.no_sdcard));
            return;
        }

        setContentView(R.layout.media_select);

        permissionMessageLayout = findViewById(R.id.permission_message_layout);
        allowButton = findViewById(R.id.button_allow);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Song cutter");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Routes the toolbar's up arrow through goBack.
        toolbar.setNavigationOnClickListener(view -> goBack(view));
        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);

        // Requires the application object to be a Common; it supplies the music service and
        // database used by loadBackground.
        this.app = ((Common) getApplicationContext());
        this.handler = new Handler();
        // Created before the adapter so both hold the same list.
        songItems = new ArrayList<>();
        mSongsRecyclerView = findViewById(R.id.recycler_view);
        fastScroller = findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(mSongsRecyclerView);
        songsAdapter = new SongsAdapter(this, songItems);
        mSongsRecyclerView.setLayoutManager(new LinearLayoutManager(
                getApplicationContext()));
        mSongsRecyclerView.setAdapter(songsAdapter);

        // Passes true here, unlike the false used for the plain checks elsewhere; the storage
        // answer arrives in onRequestPermissionsResult under REQUEST_STORAGE.
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaUtils.checkStoragePermission(RingdroidSelectActivity.this, true);
            }
        });

        adManager.init(this);
        // Called after handler is created, since its tasks end in toggleBackground, which posts
        // through handler.
        loadBackground();
        // Bottom margin equal to the navigation bar height so the last rows are not drawn under it
        // in the no-limits layout.
        int navBarH = DisplayUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams lp_recycler = (RelativeLayout.LayoutParams) mSongsRecyclerView.getLayoutParams();
        lp_recycler.setMargins(0, 0, 0, navBarH);
        mSongsRecyclerView.setLayoutParams(lp_recycler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_options, menu);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        // Search is shown only with storage permission; invalidateOptionsMenu after a grant runs
        // this again to reveal it.
        if (MediaUtils.checkStoragePermission(this, false)) {
            menu.findItem(R.id.menu_search).setVisible(true);
        } else {
            menu.findItem(R.id.menu_search).setVisible(false);
        }

        // Expanded but unfocused, so the field is visible without taking focus.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_record:
                // Recording needs the microphone; without it the request (code 46) starts it.
                if (MediaUtils.checkRecordPermission(this)) {
                    startRecording();
                }
                return true;
        }
        // Any other menu item is left unhandled.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MediaUtils.REQUEST_STORAGE: {
                // Seeded as granted, then overwritten by each returned result; an empty
                // grantResults array skips all handling.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // On grant, loads the list, swaps the permission message for the list and fast
                    // scroller, and rebuilds the menu so search appears.
                    if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        loadSongs();
                        fastScroller.setVisibility(View.VISIBLE);
                        permissionMessageLayout.setVisibility(View.GONE);
                        mSongsRecyclerView.setVisibility(View.VISIBLE);
                        invalidateOptionsMenu();
                    }
                }
                return;
            }
            case MediaUtils.REQUEST_RECORD: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        // Continues the recording that checkRecordPermission was asked for in
                        // onOptionsItemSelected.
                        startRecording();
                    }
                }
                return;
            }

            case MediaUtils.REQUEST_CONTACTS: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        // Continues the long press with the position saved in pendingIndex.
                        chooseContact(pendingIndex);
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (songsAdapter == null) {
            // onCreate stopped at a storage error; its dialog finishes the screen.
            return;
        }
        // Checked on every resume, so a permission granted elsewhere shows the list and a reload
        // happens each time; without it, the list and scroller hide behind the permission message.
        if (MediaUtils.checkStoragePermission(this, false)) {
            loadSongs();
        } else {
            fastScroller.setVisibility(View.GONE);
            permissionMessageLayout.setVisibility(View.VISIBLE);
            mSongsRecyclerView.setVisibility(View.GONE);
        }
    }
}
