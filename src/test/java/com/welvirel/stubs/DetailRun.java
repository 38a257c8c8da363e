package com.welvirel.stubs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the detail-screen tests share: the four songs of TestLibrary with Picasso's provider, a
 * wait for background loads, a laid-out list whose rows can be tapped, and the music service the
 * app asked to start.
 */
public class DetailRun {

    public final TestLibrary library = new TestLibrary().withFourSongs();
    public final Common app = (Common) library.context;

    public DetailRun() {
        // Picasso takes its context from this provider, so it must be set up before any screen
        // loads art.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ssms.slc.oneui3.com.squareup.picasso");
        for (String title : new String[]{"Alpha", "Bravo"}) {
            // ShadowMediaPlayer needs media info for a path before it can prepare it. Here that is
            // a 600000 ms duration and no preparation delay.
            playable(library.rockFolder + "/" + title + ".mp3");
        }
        for (String title : new String[]{"Charlie", "Delta"}) {
            playable(library.jazzFolder + "/" + title + ".mp3");
        }
    }

    public static void playable(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Runs the main looper, letting background tasks (AsyncTask, Rx) finish, until done holds. */
    public static void settle(BooleanSupplier done) {
        // At most 50 rounds with 10 ms sleeps, about half a second, so settle(() -> false) always
        // takes the whole time. A condition that never holds does not fail; the caller's asserts
        // decide.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives AsyncTask and Rx threads time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the condition holds, so callbacks posted with the last result also
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle(() -> false);
        return controller.get();
    }

    /** The list laid out so that its rows exist. */
    public static RecyclerView list(View list) {
        RecyclerView recycler = (RecyclerView) list;
        // A fixed 1080 by 4000 px, tall enough that every row of these small lists is laid out.
        // findViewHolderForAdapterPosition gives null for a row that is not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    public static View row(RecyclerView list, int position) {
        return list(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Puts the fragment on screen in a bare activity. */
    public static <F extends Fragment> F show(F fragment) {
        android.support.v7.app.AppCompatActivity host =
                Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment at once, so getView() is ready when this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle(() -> false);
        return fragment;
    }

    /** The dialog the fragment's screen shows under the tag. */
    public static AlertDialog dialog(Fragment tab, String tag) {
        return (AlertDialog) ((DialogFragment) tab.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Accepts the fragment's folder-grant dialog and answers the picker it opens with the card
     * 0A0B-0C0D; gives the picker's intent.
     */
    public static Intent grantFolder(Fragment tab) {
        dialog(tab, "GRANT_PERMISSION").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> false);
        Intent pick = shadowOf(tab.getActivity()).getNextStartedActivityForResult().intent;
        // The tree URI of the card's root, with %3A the encoded colon after the volume id.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/0A0B-0C0D%3A");
        // Delivers the picker's answer to the screen's onActivityResult.
        shadowOf(tab.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        settle(() -> false);
        return pick;
    }

    /** The service the app asked to start, started as the system would. */
    public MusicService service() {
        Intent started = shadowOf(app).getNextStartedService();
        // Started services are queued in order, and any that come before MusicService are skipped.
        while (started != null && !MusicService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Flags 0 and start id 1, as a first start.
        Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        settle(() -> false);
        return app.getMusicService();
    }

    public static void assertTitles(String titles, ArrayList<Song> songs) {
        StringBuilder got = new StringBuilder();
        for (Song song : songs) {
            got.append(got.length() == 0 ? "" : ",").append(song.title);
        }
        assertEquals(titles, got.toString());
    }

    /** A finger down and up on the view, for the buttons that act on touch. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events fall at (1, 1), 10 ms apart, which is short enough to count as a tap and not
        // a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        settle(() -> false);
    }

    /** The texts of the given view in rows first..last of the list, comma separated. */
    public static String texts(RecyclerView list, int first, int textId) {
        StringBuilder got = new StringBuilder();
        list(list);
        // Runs to the last row. A first of 1 skips a header row.
        for (int i = first; i < list.getAdapter().getItemCount(); i++) {
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId);
            got.append(got.length() == 0 ? "" : ",").append(text.getText());
        }
        return got.toString();
    }
}
