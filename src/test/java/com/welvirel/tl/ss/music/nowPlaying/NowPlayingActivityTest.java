/*
 * Starts playback of three songs at index 1 through Playing, then opens NowPlayingActivity and
 * checks that its pager and song strip follow the queue and the playing song. It then acts on page
 * 0, which is not the playing page, to show that a page's heart and overflow menu act on that
 * page's own song. It opens the repeat dialog from page 1 and checks that confirming it stores a
 * repeat mode. Playing.play must run before the activity is set up so that the service already has
 * a queue. Playing.idle drains the main looper after each step that posts work.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.Preferences.PrefKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {

    /**
     * Finds the fragment of pager page i by the tag "android:switcher:<pager id>:<i>". Only a page
     * the pager has already created has such a fragment; otherwise f is null and getView throws.
     */
    private static View page(NowPlayingActivity a, int i) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.now_playing_pager + ":" + i);
        return f.getView();
    }

    /**
     * The popup is read only after the click, because ShadowPopupMenu hands back whichever popup
     * was shown most recently.
     */
    private static PopupMenu overflow(View page) {
        page.findViewById(R.id.now_playing_overflow_icon).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void pagesShowTheQueueOnThePlayingSongWithTheirOwnHeartAndMenu() throws Exception {
        Common app = (Common) RuntimeEnvironment.getApplication();
        // Queues songs 1 to 3 and starts at index 1, so "Song 2" plays. This happens before the
        // activity exists.
        Playing.play(3, 1);
        NowPlayingActivity activity = Robolectric.setupActivity(NowPlayingActivity.class);
        Playing.idle(0);
        ViewPager pager = activity.findViewById(R.id.now_playing_pager);
        // There is one page per queued song, and the pager opens on the playing song's index.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        TextView title = page(activity, 1).findViewById(R.id.songName);
        // The title can arrive after setup. The loop polls up to 100 times, sleeping 20 ms and
        // draining the looper each time, which is about 2 s at most.
        for (int i = 0; i < 100 && !"Song 2".contentEquals(title.getText()); i++) {
            Thread.sleep(20);
            Playing.idle(0);
        }
        assertEquals("Song 2", title.getText().toString());
        RecyclerView strip = activity.findViewById(R.id.recycler_view);
        assertEquals(3, strip.getAdapter().getItemCount());

        // the heart of page 0 is song 1's, while song 2 plays
        View heart = page(activity, 0).findViewById(R.id.favorite_song);
        // Both events use the same uptime t as their down time and event time, and the same point
        // (1, 1). Together the DOWN and UP form one tap on the heart.
        long t = SystemClock.uptimeMillis();
        heart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        heart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // Song 1 becomes a favourite while song 2, the one playing, does not. This shows the heart
        // belongs to its page's song.
        assertTrue(app.getMusicDatabase().isFavorite(1));
        assertFalse(app.getMusicDatabase().isFavorite(2));

        PopupMenu menu = overflow(page(activity, 0));
        // Calls the menu's item listener directly with the "go to this album" item instead of
        // clicking the item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.go_to_this_album));
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // Playing.songs gives song i the number i in every numeric field, so song 1's album id
        // extra is 1.
        assertEquals(1L, album.getLongExtra("EXTRA_ALBUM_ID", 0));

        // the repeat dialog confirms in this host too
        menu = overflow(page(activity, 1));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.custom_repeat));
        // Lets the dialog fragment commit, so that findFragmentByTag can find it.
        Playing.idle(0);
        AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("repeatCustomDialog")).getDialog();
        // Picks the repeat-one option and enters a repeat count of 3 before confirming.
        dialog.findViewById(R.id.rp_one_layout).performClick();
        ((EditText) dialog.findViewById(R.id.number_time_repeat)).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Playing.idle(0);
        // The value 2 is the same REPEAT_MODE value that MusicServiceTest sets for counted
        // repeat-one.
        assertEquals(2, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0));
        assertFalse(dialog.isShowing());
    }
}
