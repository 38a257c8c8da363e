/*
 * Runs a settings screen for music scanning over a blurred album-art backdrop. onCreate wires up
 * three controls: the toolbar back arrow, a row that finishes the activity and broadcasts an
 * "ACTION_RESTART_APP" intent, and a row that opens a dialog whose five radio buttons write 0, 3,
 * 5, 10 or 20 to PrefKey.LAUNCH_SCAN_SET. It then calls loadCover, which blurs the current song's
 * album art on an AsyncTask and hands the result to switchBackground on the main thread.
 * switchBackground flips showMainBackground and posts one of two runnables through the shared
 * handler, so each new cover lands on the sub or the main ImageView in turn while the sub view
 * fades in or out. The handler, both views and app are set in onCreate before loadCover runs,
 * because every later step uses them.
 */
package com.welvirel.tl.ss.main.scanMusic;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.Preferences.PrefKey;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

@SuppressLint("Registered")
public class ScanMusicLibrary extends AppCompatActivity implements View.OnClickListener {

    /**
     * Main-thread handler created in onCreate; switchBackground posts the fade runnables through
     * it.
     */
    private Handler handler;
    private ArrayList<Song> songs;
    /**
     * Album id of the last cover requested; it starts at 0, and a new load only starts when a
     * song's album id differs from it.
     */
    private long lastAlbumId;
    /**
     * Chooses which runnable switchBackground posts next: true posts fadeInSubRunnable, false
     * posts fadeOutRunnable.
     */
    private boolean showMainBackground;
    private Song currentSong;
    /**
     * True until the first fade runs; the first cover that has a bitmap is shown on the sub view
     * without animation.
     */
    private boolean firstLoad = true;
    /**
     * Blurred cover from the last finished load. It is null when loading failed or was skipped,
     * and then the runnables fall back to the main_color_ss color.
     */
    private Bitmap coverBitmap;
    private ImageView subBackground;
    private ImageView mainBackground;
    private Common app;
    /**
     * Immersive, stable-layout flags with a light navigation bar, applied to the decor view in
     * onCreate.
     */
    final int systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    private Toolbar toolbar;
    /**
     * Starting with showMainBackground true makes the first switchBackground call post
     * fadeInSubRunnable, so the first cover goes onto the sub view.
     */
    public ScanMusicLibrary() {
        showMainBackground = true;
    }
    /**
     * Initialised in onCreate and shown from onBackPressed.
     */
    private AdManager adManager = new AdManager();
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Maps the checked button to the stored value, testing from top to bottom: one gives 0, three
     * 3, five 5, ten 10, twenty 20. If none is checked, LAUNCH_SCAN_SET keeps its old value, but
     * LAUNCH_COUNT is still reset to 0 before the dialog closes. Example: with ten checked,
     * LAUNCH_SCAN_SET becomes 10 and LAUNCH_COUNT becomes 0.
     */
    private static void applyScanFrequency(RadioButton one, RadioButton three, RadioButton five, RadioButton ten, RadioButton twenty, DialogInterface dialog, int which) {
        if (one.isChecked()) {
            Preferences.getInstance().putInt(PrefKey.LAUNCH_SCAN_SET, 0);
        } else if (three.isChecked()) {
            Preferences.getInstance().putInt(PrefKey.LAUNCH_SCAN_SET, 3);
        } else if (five.isChecked()) {
            Preferences.getInstance().putInt(PrefKey.LAUNCH_SCAN_SET, 5);
        } else if (ten.isChecked()) {
            Preferences.getInstance().putInt(PrefKey.LAUNCH_SCAN_SET, 10);
        } else if (twenty.isChecked()) {
            Preferences.getInstance().putInt(PrefKey.LAUNCH_SCAN_SET, 20);
        }
        Preferences.getInstance().putInt(PrefKey.LAUNCH_COUNT, 0);
        dialog.dismiss();
    }

    /**
     * Each select method checks its own button and clears the other four. After any row click
     * exactly one button is checked, and that is the one applyScanFrequency matches.
     */
    private static void selectTwenty(RadioButton one, RadioButton three, RadioButton five, RadioButton ten, RadioButton twenty, View view) {
        one.setChecked(false);
        three.setChecked(false);
        five.setChecked(false);
        ten.setChecked(false);
        twenty.setChecked(true);
    }

    private static void selectTen(RadioButton one, RadioButton three, RadioButton five, RadioButton ten, RadioButton twenty, View view) {
        one.setChecked(false);
        three.setChecked(false);
        five.setChecked(false);
        ten.setChecked(true);
        twenty.setChecked(false);
    }

    private static void selectFive(RadioButton one, RadioButton three, RadioButton five, RadioButton ten, RadioButton twenty, View view) {
        one.setChecked(false);
        three.setChecked(false);
        five.setChecked(true);
        ten.setChecked(false);
        twenty.setChecked(false);
    }

    private static void selectThree(RadioButton one, RadioButton three, RadioButton five, RadioButton ten, RadioButton twenty, View view) {
        one.setChecked(false);
        three.setChecked(true);
        five.setChecked(false);
        ten.setChecked(false);
        twenty.setChecked(false);
    }

    private static void selectOne(RadioButton one, RadioButton three, RadioButton five, RadioButton ten, RadioButton twenty, View view) {
        one.setChecked(true);
        three.setChecked(false);
        five.setChecked(false);
        ten.setChecked(false);
        twenty.setChecked(false);
    }

    /**
     * Builds the frequency dialog from dialog_scan_music. The row layouts, not the radio buttons,
     * get the click listeners, and nothing is saved until Ok runs applyScanFrequency; Cancel only
     * dismisses.
     */
    private void showScanFrequencyDialog() {
        View view = View.inflate(getApplicationContext(), R.layout.dialog_scan_music, null);


        final RadioButton checkOne = view.findViewById(R.id.check1);
        final RadioButton checkThree = view.findViewById(R.id.check3);
        final RadioButton checkFive = view.findViewById(R.id.check5);
        final RadioButton checkTen = view.findViewById(R.id.check10);
        final RadioButton checkTwenty = view.findViewById(R.id.check20);


        final LinearLayout one = view.findViewById(R.id.num_1);
        final LinearLayout three = view.findViewById(R.id.num_3);
        final LinearLayout five = view.findViewById(R.id.num_5);
        final LinearLayout ten = view.findViewById(R.id.num_10);
        final LinearLayout twenty = view.findViewById(R.id.num_20);


        // Defaults to 3 when nothing is stored. A stored value other than 0, 3, 5, 10 or 20 leaves
        // every button unchecked, and pressing Ok then keeps that value.
        final int numToScan = Preferences.getInstance().getInt(PrefKey.LAUNCH_SCAN_SET, 3);
        if (numToScan == 0) {
            checkOne.setChecked(true);
        } else if (numToScan == 3) {
            checkThree.setChecked(true);
        } else if (numToScan == 5) {
            checkFive.setChecked(true);
        } else if (numToScan == 10) {
            checkTen.setChecked(true);
        } else if (numToScan == 20) {
            checkTwenty.setChecked(true);
        }

        one.setOnClickListener(v -> selectOne(checkOne, checkThree, checkFive, checkTen, checkTwenty, v));
        three.setOnClickListener(v -> selectThree(checkOne, checkThree, checkFive, checkTen, checkTwenty, v));
        five.setOnClickListener(v -> selectFive(checkOne, checkThree, checkFive, checkTen, checkTwenty, v));
        ten.setOnClickListener(v -> selectTen(checkOne, checkThree, checkFive, checkTen, checkTwenty, v));
        twenty.setOnClickListener(v -> selectTwenty(checkOne, checkThree, checkFive, checkTen, checkTwenty, v));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        builder.setNegativeButton("Cancel", (dialog, which) -> dismissDialog(dialog, which));

        builder.setPositiveButton("Ok", (dialog, which) -> applyScanFrequency(checkOne, checkThree, checkFive, checkTen, checkTwenty, dialog, which));
        builder.create();
        builder.show();
    }


    /**
     * Toolbar navigation handler; it goes through onBackPressed, so the ad is shown before
     * leaving.
     */
    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * Picks the song by service state: when app.isReady() it uses the service's current song,
     * otherwise the database queue at the saved CURRENT_SONG_POSITION. Both tasks blur the album
     * art with scale 0.04 and radius 3. In onPostExecute on the main thread, they store the result
     * in coverBitmap and call switchBackground.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadCover() {
        if (app.isReady()) {
            currentSong = app.getMusicService().getCurrentSong();
            // A null song, or the same album as last time, starts no task, so the background is
            // neither reloaded nor switched.
            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                lastAlbumId = currentSong.albumId;
                @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Bitmap> ts = new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04F;
                    int radius = 3;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Uri uri = TimeFormatter.getAlbumArtUri(currentSong.albumId);

                        // Any failure to open or decode the art is printed and yields null, which
                        // the runnables show as the plain color.
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                    getApplicationContext().getContentResolver(), uri);
                            bitmap = BitmapBlur.blur(bitmap, scale, radius);
                            return bitmap;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // A null bitmap still triggers a switch, which shows the fallback color on
                        // the view being revealed.
                        coverBitmap = bitmap;

                        switchBackground();

                    }

                };
                ts.execute();
            }
        } else {
            try {
                @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Bitmap> ts = new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04F;
                    int radius = 3;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            songs = app.getMusicDatabase().getQueue();
                            position = Preferences.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, 0);
                            // This runs on the background thread and reads and writes lastAlbumId
                            // from there. An empty song list or a saved position past its end
                            // throws here, and the catch turns that into a null result.
                            if (lastAlbumId != songs.get(position).albumId) {
                                lastAlbumId = songs.get(position).albumId;
                                Uri uri = TimeFormatter.getAlbumArtUri(songs.get(position).albumId);

                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                        getApplicationContext().getContentResolver(), uri);
                                bitmap = BitmapBlur.blur(bitmap, scale, radius);
                                return bitmap;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                        // Reached when the album matches lastAlbumId; onPostExecute still receives
                        // null and switches to the fallback color.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        coverBitmap = bitmap;
                        switchBackground();
                    }

                };
                ts.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Alternates between fading the sub background in and out.
    public void switchBackground() {
        // Example: the first call (true) posts fadeInSubRunnable, putting the new cover on the sub
        // view. The second call (false) posts fadeOutRunnable, putting the next cover on the main
        // view and fading the sub view away to reveal it.
        if (showMainBackground) {
            showMainBackground = false;
            // Removing before posting keeps at most one pending copy of each runnable when covers
            // arrive in quick succession.
            handler.removeCallbacks(fadeInSubRunnable);
            handler.post(fadeInSubRunnable);
        } else {
            showMainBackground = true;
            handler.removeCallbacks(fadeOutRunnable);
            handler.post(fadeOutRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is shown before super.onBackPressed finishes the activity; goBack takes this path
        // too.
        adManager.show();
        super.onBackPressed();
    }

    /**
     * Puts the new cover, or the main_color_ss color when it is null, on the sub view and fades
     * that view in over the main view.
     */
    Runnable fadeInSubRunnable = new Runnable() {
        @Override
        public void run() {

            if (coverBitmap == null) {
                firstLoad = false;
                subBackground.setBackgroundColor((getApplicationContext().getResources().getColor(R.color.main_color_ss)));
            } else {
                // The very first bitmap appears at once with no fade-in, and firstLoad is cleared
                // so later covers animate.
                if (firstLoad) {
                    firstLoad = false;
                    subBackground.setImageBitmap(coverBitmap);
                    subBackground.setVisibility(View.VISIBLE);
                    return;
                } else {
                    subBackground.clearColorFilter();
                    subBackground.setImageBitmap(coverBitmap);
                }
            }
            subBackground.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.fade_in_bg_main);
            subBackground.startAnimation(animation);
        }
    };

    /**
     * Puts the new cover, or the fallback color when it is null, on the main view. It then fades
     * the sub view out and hides it when the animation ends, leaving the main view visible.
     */
    Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (coverBitmap == null) {
                firstLoad = false;
                mainBackground.setBackgroundColor((getApplicationContext().getResources().getColor(R.color.main_color_ss)));
                Animation animation = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // INVISIBLE keeps the sub view's layout space while it no longer covers
                        // the main view.
                        subBackground.setVisibility(View.INVISIBLE);
                    }
                });
                subBackground.startAnimation(animation);
            } else {
                mainBackground.clearColorFilter();
                mainBackground.setImageBitmap(coverBitmap);
                Animation animation = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }
                });
                try {
                    subBackground.startAnimation(animation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_music);

        // Initialised here, before any back press can reach adManager.show.
        adManager.init(getApplicationContext());

        // Lets the window extend past the screen bounds, so the background views can reach under
        // the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        // The application object must be a Common, or this cast throws; loadCover uses it for the
        // music service and the database.
        app = (Common) getApplicationContext();

        // Created before loadCover, whose onPostExecute calls switchBackground, which posts to
        // this handler.
        handler = new Handler();

        mainBackground = findViewById(R.id.bg_main);
        subBackground = findViewById(R.id.bg_sub);


        toolbar = findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);


        // getSupportActionBar returns the toolbar's action bar here because setSupportActionBar
        // was just called with it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_music_title);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        toolbar.setNavigationOnClickListener(view -> goBack(view));

        final LinearLayout buildLibLayout = findViewById(R.id.build_lib_layout);
        final LinearLayout scanFrequencyLayout = findViewById(R.id.scan_frequency);
        // Closes this screen first, then broadcasts an intent that carries only the
        // ACTION_RESTART_APP action string and no extras.
        buildLibLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent();
                intent.setAction("ACTION_RESTART_APP");
                sendBroadcast(intent);
            }
        });
        scanFrequencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanFrequencyDialog();
            }
        });
        // Runs last, after the handler and both background views exist, since its callbacks use
        // them.
        loadCover();
    }

}
