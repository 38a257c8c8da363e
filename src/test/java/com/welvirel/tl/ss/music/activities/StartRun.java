/*
 * Saves pictures rather than checking behaviour. It builds the splash and lets 500 ms of looper
 * time pass before the first picture. It then polls for the main-screen intent, builds
 * SSmusicActivity from that intent, and gives it 20 rounds to load before the second picture. save
 * draws the window's decor view into an ARGB bitmap and writes it out as PNG, and native graphics
 * mode makes that drawing produce real pixels.
 */
package com.welvirel.tl.ss.music.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.main.SSmusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README "Start"): runs the launcher activity with four songs in the MediaStore
 * stand-in and storage granted, goes on past the splash, and saves a picture of each screen it
 * opens under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartRun {

    @Test
    public void startsAndShowsTheMainScreen() throws Exception {
        TestLibrary library = new TestLibrary().withFourSongs();
        // Registers Picasso's context-supplying provider under the app-prefixed authority, so the
        // main screen's image loading has a context when it asks Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ssms.slc.oneui3.com.squareup.picasso");
        shadowOf((android.app.Application) library.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Half a second of looper time lets the splash lay out and draw its views before the first
        // picture is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        save(splash, "start-splash.png");
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash opens the main screen", next);

        // Building from the splash's own intent gives the main screen the same action it would get
        // on a device.
        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class, next).setup().get();
        // Twenty rounds give about 400 ms of real time and 2 s of looper time for the main
        // screen's loading to finish before it is drawn.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        save(main, "start-main.png");
    }

    private static void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A decor view not yet laid out reports 0, and createBitmap throws on a zero size, so
        // 1080×1920 is used instead.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target", name);
        // The folder is created first so the first run can write into a fresh working directory.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
