/*
 * Splash screen run at startup: on the first run it stores a default theme, then counts the
 * launch, checks storage permissions and either scans the media library or waits briefly before
 * opening SSmusicActivity and finishing itself. checkPermissionsAndStart goes on at once when
 * access is already held; otherwise a request goes out, and onRequestPermissionsResult either
 * resumes the flow or shows a dialog to open the app settings or quit. The scan runs on an RxJava
 * io thread and reports progress through the ProgressListener methods; its subscription is held in
 * a CompositeDisposable that onDestroy disposes.
 */
package com.welvirel.tl.ss.music.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.listeners.ProgressListener;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.Logger;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.ssms.slc.oneui3.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements ProgressListener {
    /**
     * Immersive sticky fullscreen that hides both the status and navigation bars; the layout flags
     * let content lay out as if the bars were gone.
     */
    private final int fullscreenFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    private ProgressBar progressBar;
    private RelativeLayout progressContainer;
    private TextView titleView, titleFirst, titleSecond;
    private CompositeDisposable disposables;
    private LinearLayout titleContainer;
    ImageView loadingImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default theme color on first launch
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.CREATE_DEF_THEME, true)) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.CREATE_DEF_THEME, false);
            SettingsStore.putInt(this, "SET_THEME_COLOR", 1392879346);
            SettingsStore.putInt(this, "THEME_COLOR_MODE", 1);
        }
        setContentView(R.layout.activity_splash_screen);
        // Both the window-level fullscreen flag and the system UI visibility flags are set, hiding
        // the status bar and the navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(fullscreenFlags);
        ((TextView) findViewById(R.id.building_library_task)).setTypeface(FontUtils.getTypeface(getApplicationContext(), "Futura-Condensed-Font"));
        progressBar = ((ProgressBar) findViewById(R.id.building_library_progress));
        progressContainer = ((RelativeLayout) findViewById(R.id.progress_elements_container));
        titleView = (TextView) findViewById(R.id.title);
        titleFirst = (TextView) findViewById(R.id.title_0);
        titleSecond = (TextView) findViewById(R.id.title_1);
        titleContainer = (LinearLayout) findViewById(R.id.title_container);
        // Must exist before startAfterSplash adds the scan subscription; that call comes from
        // checkPermissionsAndStart at the end of onCreate.
        disposables = new CompositeDisposable();
        ShimmerLayout shimmerLayout = (ShimmerLayout) findViewById(R.id.shimmer_text);
        shimmerLayout.startShimmerAnimation();

        // loading view
        loadingImage = (ImageView) findViewById(R.id.img_loading);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
        loadingImage.startAnimation(animation);

        // Increment launch count.
        int launchCount = Preferences.getInstance().getInt(Preferences.PrefKey.LAUNCH_COUNT, 0);
        // The pre-increment stores the new count: a missing or zero value becomes 1 on the first
        // launch, and 4 becomes 5 on a later one.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, ++launchCount);
        checkPermissionsAndStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing drops the library-scan subscription, so its observer is not called after the
        // activity is destroyed.
        disposables.dispose();
    }

    public void checkPermissionsAndStart() {
        // When the check is skipped or both permissions are already held, the flow goes on at
        // once; otherwise a request is pending and onRequestPermissionsResult takes over.
        if (TimeFormatter.skipPermissionCheck() || checkStoragePermissions()) {
            startAfterSplash();
        }
    }

    private boolean checkStoragePermissions() {
        // Check if we have storage permission previously
        int readPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissions = new ArrayList<>();
        // If either permission is missing, both are requested together in read-then-write order,
        // which onRequestPermissionsResult relies on when it reads grantResults[0] and [1].
        if (readPermissionCheck != PackageManager.PERMISSION_GRANTED
                || writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            // Request code 33 is the one onRequestPermissionsResult matches; results with any
            // other code are ignored.
            ActivityCompat.requestPermissions(this, permissions
                    .toArray(new String[permissions.size()]), 33);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (33 == requestCode) {
            try {
                // Both results must be granted. Android may deliver empty arrays when the request
                // is interrupted; indexing then throws, and the catch below shows the same dialog.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startAfterSplash();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.grant_permission);
                    builder.setMessage(R.string.grant_permission_message);
                    // No dismisses the dialog and finishes the splash; Open settings leaves the
                    // splash activity running behind the system settings screen.
                    builder.setNegativeButton(R.string.no, this::exitAfterCancel);
                    builder.setPositiveButton(R.string.open_settings, this::openAppSettings);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.grant_permission);
                builder.setMessage(R.string.grant_permission_message);
                builder.setNegativeButton(R.string.no, this::exitAfterCancel);
                builder.setPositiveButton(R.string.open_settings, this::openAppSettings);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        // Opens the system details page for this package, where the user can grant the storage
        // permissions by hand.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void exitAfterCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void startAfterSplash() {
        if (MediaLibrary.shouldScan()) {
            // Both branches show the title the same way: the first line fades in over 1000 ms, and
            // the main title over 1000 ms after a 500 ms delay.
            progressContainer.setVisibility(View.GONE);
            titleContainer.setVisibility(View.VISIBLE);
            titleFirst.animate().alpha(1.0f).setDuration(1000);
            titleView.animate().alpha(1.0f).setDuration(1000).setStartDelay(500);
            // buildLibrary runs on an io thread and its outcome is delivered on the main thread;
            // the Boolean result is not used, only completion or error matters.
            disposables.add(Observable.fromCallable(this::buildLibrary)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean built) {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.logError(e.getMessage() + "");
                            // A failed scan still goes on to the main screen; FIRST_LAUNCH stays
                            // set, so the next start scans again.
                            onComplete();
                        }

                        @Override
                        public void onComplete() {
                            // After the scan ends, the splash stays 2000 ms more, then opens
                            // SSmusicActivity with action FROM_SPLASH and finishes, so Back does
                            // not return to it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(getApplicationContext(), SSmusicActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction("FROM_SPLASH");
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        }
                    }));
        } else {
            progressContainer.setVisibility(View.GONE);
            titleContainer.setVisibility(View.VISIBLE);
            titleFirst.animate().alpha(1.0f).setDuration(1000);
            titleView.animate().alpha(1.0f).setDuration(1000).setStartDelay(500);
            // With no scan needed, the splash stays 2200 ms, then takes the same route to
            // SSmusicActivity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), SSmusicActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("FROM_SPLASH");
                    startActivity(intent);
                    finish();
                }
            }, 2200);
        }
    }

    private Boolean buildLibrary() {
        // Passes this activity both as the context and as the ProgressListener, so the scan drives
        // the progress bar through onMaxChanged and onProgressChanged.
        return MediaLibrary.buildLibrary(this, this);
    }

    @Override
    public void onProgressChanged(int progress) {
        // Progress is measured against the value last set by onMaxChanged.
        progressBar.setProgress(progress);
    }

    @Override
    public void onMaxChanged(int max) {
        progressBar.setMax(max);
    }

}
