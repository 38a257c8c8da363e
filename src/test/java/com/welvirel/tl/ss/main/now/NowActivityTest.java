/*
 * Robolectric tests of the now-playing screen. Playing.play starts a MusicService with a queue of
 * numbered songs, and Playing.idle moves the clock. Buttons are tapped with touch events; since
 * nothing delivers startService intents, deliver takes the next one from the shadow application
 * and gives it to the service. Other tests run with no service and rely on the queue and position
 * saved in the music database and Preferences. Favorites, the sleep timer, the queue sheet and how
 * the progress bar behaves across the activity lifecycle are covered as well.
 */
package com.welvirel.tl.ss.main.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.welvirel.tl.ss.music.dialogs.QueueBottomSheet;
import com.welvirel.tl.ss.music.library.touch.ItemTouchAdapterCallback;
import com.welvirel.tl.ss.music.model.Song;

import com.squareup.picasso.PicassoProvider;
import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.Preferences.PrefKey;
import com.welvirel.tl.ss.music.nowPlaying.Playing;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NowActivityTest {

    /**
     * The app's Common instance, which gives access to the music database used by the favorite and
     * saved-queue tests.
     */
    private final Common app = (Common) RuntimeEnvironment.getApplication();

    @Before
    public void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ssms.slc.oneui3.com.squareup.picasso");
    }

    private static String text(NowActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(NowActivity a, int id) {
        // Compares by the resource the drawable was created from, so checks are written against
        // R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A tap as the touch listeners see it: down, then up. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Hands the service the command a button started it with. */
    private void deliver(MusicService service) {
        // Takes only the next intent, so each tap is expected to start exactly one service
        // command.
        Intent command = shadowOf(app).getNextStartedService();
        service.onStartCommand(command, 0, 1);
        Playing.idle(0);
    }

    @Test
    public void showsThePlayingSongAndItsControlsActOnTheService() {
        // Three songs titled "Song 1" to "Song 3" with matching artists, playing from position 0.
        MusicService service = Playing.play(3, 0);
        NowActivity now = Robolectric.setupActivity(NowActivity.class);
        Playing.idle(0);
        assertEquals("Song 1", text(now, R.id.song_name));
        assertEquals("Artist 1", text(now, R.id.sub_name));
        // The pause icon shows while the service is playing.
        assertEquals(R.drawable.music_pause, icon(now, R.id.playPauseButton));

        tap(now.findViewById(R.id.nextButton));
        deliver(service);
        assertEquals("Song 2", service.getCurrentSong().title);
        assertEquals("Song 2", text(now, R.id.song_name));
        tap(now.findViewById(R.id.previousButton));
        deliver(service);
        assertEquals("Song 1", text(now, R.id.song_name));

        // Two seconds of playback show as "00:02" in the elapsed-time text.
        Playing.idle(2000);
        assertEquals("00:02", text(now, R.id.duration_text_now));
        tap(now.findViewById(R.id.playPauseButton));
        deliver(service);
        assertFalse(service.isPlaying());
        // Once paused, the button turns back to the play icon.
        assertEquals(R.drawable.music_play, icon(now, R.id.playPauseButton));

        SeekBar seek = now.findViewById(R.id.nowPlayingSeekBar);
        // The bar counts seconds, so progress 6 becomes a seek to 6000 ms. setProgress alone never
        // calls onStopTrackingTouch, so the listener is invoked directly.
        seek.setProgress(6);
        now.seekListener.onStopTrackingTouch(seek);
        Playing.idle(0);
        assertEquals(6000, service.getMediaPlayer().getCurrentPosition());

        now.findViewById(R.id.shuffleButton).performClick();
        Playing.idle(0);
        // Turning shuffle on keeps the playing song where it is.
        assertEquals(1, Preferences.getInstance().getInt(PrefKey.SHUFFLE_MODE, 0));
        assertEquals("Song 1", service.getCurrentSong().title);
        assertEquals(R.drawable.now_shuff_on, icon(now, R.id.shuffleButton));

        now.findViewById(R.id.repeatButton).performClick();
        now.findViewById(R.id.repeatButton).performClick();
        // Two taps land on mode 2, which shows the repeat-one icon.
        assertEquals(2, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0));
        assertEquals(R.drawable.now_repeat_one, icon(now, R.id.repeatButton));

        // a vertical swipe closes the screen
        long t = SystemClock.uptimeMillis();
        View touch = now.findViewById(R.id.set_touch);
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The finger moves 800 px down within 90 ms.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(now.isFinishing());
    }

    @Test
    public void heartAddsAndRemovesThePlayingSong() {
        MusicService service = Playing.play(2, 1);
        NowActivity now = Robolectric.setupActivity(NowActivity.class);
        // The id is taken from the service, and the music database is queried with it directly.
        long id = service.getCurrentSong().id;
        tap(now.findViewById(R.id.favorite_song));
        assertTrue(app.getMusicDatabase().isFavorite(id));
        // After the first tap the song is stored as a favorite and the icon changes; a second tap
        // removes it again.
        assertEquals(R.drawable.favorite_no, icon(now, R.id.favorite_song));
        tap(now.findViewById(R.id.favorite_song));
        assertFalse(app.getMusicDatabase().isFavorite(id));
    }

    private AlertDialog sleepTimer(NowActivity now, int minutes) {
        // Opens the sleep dialog, sets the minutes on its bar and confirms, then runs the work
        // that posts.
        tap(now.findViewById(R.id.now_sleep));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_set_time_sleep)).setProgress(minutes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Playing.idle(0);
        return dialog;
    }

    @Test
    public void sleepTimerOfOneMinutePausesPlaybackWhenItEnds() {
        // Repeat mode 1 is set and playback is still going 58 s into the timer, so the later pause
        // comes from the timer and not from the queue ending.
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 1);
        MusicService service = Playing.play(2, 0);
        NowActivity now = Robolectric.setupActivity(NowActivity.class);
        // a timer of 0 sets none: nothing keeps counting to speed up the next one
        sleepTimer(now, 0);
        // Takes off any intent the zero-minute dialog started, so the next read sees the
        // one-minute timer's intent.
        shadowOf(app).getNextStartedService();
        Playing.idle(5000);
        assertTrue(service.isPlaying());
        sleepTimer(now, 1);
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals("SET_TIME_PAUSE", toService.getAction());
        // One minute is sent as 60 seconds.
        assertEquals(60, toService.getIntExtra("INTENT_SET_TIME", 0));
        Playing.idle(58000);
        assertTrue(service.isPlaying());
        Playing.idle(3000);
        // At 58 s playback goes on; by 61 s, past the 60 s, it has paused and a toast names the
        // timer as the cause.
        assertFalse(service.isPlaying());
        assertEquals(now.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheServiceTheSavedSongShowsAndASeekIsKeptInMilliseconds() throws Exception {
        // With no service, the screen shows the saved queue at the saved position: index 1 of
        // three songs is "Song 2".
        app.getMusicDatabase().saveQueue(Playing.songs(3));
        Preferences.getInstance().putInt(PrefKey.CURRENT_SONG_POSITION, 1);
        Preferences.getInstance().putInt(PrefKey.SONG_TOTAL_SEEK_DURATION, Playing.LENGTH);
        NowActivity now = Robolectric.setupActivity(NowActivity.class);
        // the saved song is read on a worker thread and shown on the main one
        for (int i = 0; i < 100 && !text(now, R.id.song_name).equals("Song 2"); i++) {
            // Up to 100 rounds of 20 ms, about two seconds, are allowed for the worker thread to
            // post the song.
            Thread.sleep(20);
            Playing.idle(0);
        }
        assertEquals("Song 2", text(now, R.id.song_name));

        SeekBar seek = now.findViewById(R.id.nowPlayingSeekBar);
        // A max of 10 means the saved total length is shown in whole seconds.
        assertEquals(10, seek.getMax());
        seek.setProgress(4);
        now.seekListener.onStopTrackingTouch(seek);
        // Progress 4 is stored as 4000 ms, so a later screen can read it back.
        assertEquals(4000, Preferences.getInstance().getInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0));
        assertEquals("00:04", text(now, R.id.duration_text_now));
        NowActivity again = Robolectric.setupActivity(NowActivity.class);
        // A new screen turns the saved 4000 ms back into progress 4.
        assertEquals(4, ((SeekBar) again.findViewById(R.id.nowPlayingSeekBar)).getProgress());
    }

    @Test
    public void repeatTappedOnASavedABRepeatWithoutTheServiceTurnsRepeatOff() {
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 3);
        NowActivity now = Robolectric.setupActivity(NowActivity.class);
        now.findViewById(R.id.repeatButton).performClick();
        // Saved mode 3 is the A-B repeat that CustomRepeatDialogTest sets. Without the service,
        // one tap turns repeat off instead of stepping to the next mode.
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 3));
        assertEquals(R.drawable.now_repeat, icon(now, R.id.repeatButton));
    }

    @Test
    public void progressStopsWhileTheScreenIsStoppedAndGoesOnWhenItIsBack() {
        Playing.play(1, 0);
        ActivityController<NowActivity> screen = Robolectric.buildActivity(NowActivity.class).setup();
        SeekBar seek = screen.get().findViewById(R.id.nowPlayingSeekBar);
        // After stop the bar's progress is forced to 0, and three seconds pass with no update.
        screen.pause().stop();
        seek.setProgress(0);
        Playing.idle(3000);
        assertEquals(0, seek.getProgress());
        screen.start().resume();
        Playing.idle(2000);
        // Five seconds of playback have passed by then, three while stopped and two after
        // resuming, so the bar catches up to where the service really is.
        assertEquals(5, seek.getProgress());
    }

    private static void lay(RecyclerView list) {
        // Measures and lays out the list at a fixed 1000 by 2000 px; without a layout,
        // findViewHolderForAdapterPosition finds no holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    @Test
    public void queueSheetListsTheQueueAndItsRowsDragRemoveAndPlay() {
        MusicService service = Playing.play(4, 0);
        NowActivity now = Robolectric.setupActivity(NowActivity.class);
        now.findViewById(R.id.now_list).performClick();
        Playing.idle(0);
        // The sheet is found by its fragment tag once the queued work has run.
        QueueBottomSheet sheet = (QueueBottomSheet) now.getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET");
        android.app.Dialog shown = sheet.getDialog();
        RecyclerView list = shown.findViewById(R.id.recyclerView);
        lay(list);
        assertEquals(4, list.getAdapter().getItemCount());

        // Calls the same callback ItemTouchHelper would use, directly on the sheet's adapter.
        ItemTouchAdapterCallback drag = new ItemTouchAdapterCallback(sheet.getQueueAdapter());
        drag.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(3));
        drag.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.END);
        StringBuilder order = new StringBuilder();
        for (Song s : service.getQueue()) order.append(s.id);
        // Song ids run 1 to 4. Moving row 2 onto row 3 gives 1243; swiping away row 1 then gives
        // 143.
        assertEquals("143", order.toString());

        // The rows changed, so the list is laid out again before a holder is looked up.
        lay(list);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Playing.idle(0);
        assertEquals("Song 3", service.getCurrentSong().title);
        // Tapping row 2, id 3, plays "Song 3" and dismisses the sheet.
        assertFalse(shown.isShowing());
    }
}
