/*
 * Sets an A-B repeat through the now screen. It opens the overflow popup, picks the custom repeat
 * item, selects the A-B option, enters a repeat count of 2 and places both thumbs of the
 * RangeSeekBar. rangeBar finds the bar inside the dialog's layout, and touch turns a fraction of
 * the bar into an x coordinate. After the dialog's service intent is delivered by hand, the test
 * checks the stored points and that playback loops back to A after passing B.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.squareup.picasso.PicassoProvider;
import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.RangeSeekBar;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.Preferences.PrefKey;
import com.welvirel.tl.ss.music.nowPlaying.Playing;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class CustomRepeatDialogTest {

    static RangeSeekBar<?> rangeBar(View v) {
        // Depth-first search of the view tree; returns the first RangeSeekBar found, or null if
        // there is none.
        if (v instanceof RangeSeekBar) return (RangeSeekBar<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RangeSeekBar<?> found = rangeBar(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Drags the nearer thumb to the given fraction of the bar. */
    static void touch(RangeSeekBar<?> bar, double fraction) {
        bar.layout(0, 0, 1000, 60);
        // The 10 dp inset at each end, in pixels, so fraction 0 and 1 fall on the ends of the
        // usable track.
        float r = 10 * bar.getResources().getDisplayMetrics().density;
        // With density 1, r is 10 and fraction 0.6 gives 10 + 0.6 × 980 = 598.
        float x = (float) (r + fraction * (1000 - 2 * r));
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent.
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 30, 0));
    }

    @Test
    public void abRepeatFromTheNowScreenLoopsBetweenTheChosenPoints() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ssms.slc.oneui3.com.squareup.picasso");
        Common app = (Common) RuntimeEnvironment.getApplication();
        MusicService service = Playing.play(1, 0);
        NowActivity now = Robolectric.setupActivity(NowActivity.class);
        now.findViewById(R.id.now_playing_overflow_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the menu item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.custom_repeat));
        Playing.idle(0);
        AlertDialog dialog = (AlertDialog) ((CustomRepeatDialog) now.getSupportFragmentManager()
                .findFragmentByTag("repeatCustomDialog")).getDialog();

        dialog.findViewById(R.id.rp_ab_layout).performClick();
        ((EditText) dialog.findViewById(R.id.number_time_repeat)).setText("2");
        RangeSeekBar<?> bar = rangeBar(dialog.findViewById(R.id.ab_seekbar));
        // On a 10 s song, 0.6 then 0.2 leave the thumbs at 6000 ms and 2000 ms, which become B and
        // A.
        touch(bar, 0.6);
        touch(bar, 0.2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Playing.idle(0);
        // The command the dialog started is handed to the service by hand, since nothing else
        // delivers it.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        assertEquals(3, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0));
        assertEquals(2000, service.getRepeatPointA());
        assertEquals(6000, service.getRepeatPointB());
        assertEquals(View.VISIBLE, now.findViewById(R.id.repeat_layout).getVisibility());
        Playing.idle(3000);
        // After 3 s the position is at least 4900, close to A's 2000 ms plus 3000 ms of play.
        assertTrue(service.getMediaPlayer().getCurrentPosition() >= 4900);
        Playing.idle(2000);
        int pos = service.getMediaPlayer().getCurrentPosition();
        // Two more seconds cross B at 6000 ms, so the position is back in the stretch just after A
        // and playback is still going.
        assertTrue("looped back to A: " + pos, pos >= 2000 && pos < 4000);
        assertTrue(service.isPlaying());
    }
}
