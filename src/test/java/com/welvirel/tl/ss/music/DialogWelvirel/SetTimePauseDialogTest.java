/*
 * Picks five minutes in SetTimePauseDialog and checks the SET_TIME_PAUSE intent it starts,
 * carrying 300 seconds. The test then runs that intent through a hand-built MainService and checks
 * that the dialog shows its countdown while the timer runs. It also checks that music stops only
 * once the 300 seconds are over and that the remaining count is then 0.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.Preferences.PrefKey;
import com.welvirel.tl.ss.music.nowPlaying.Playing;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetTimePauseDialogTest {

    @Test
    public void chosenMinutesPausePlaybackWhenTheyRunOut() {
        Common app = (Common) RuntimeEnvironment.getApplication();
        // Repeat mode 1 is set and the two songs are still playing at 290 s, so the later stop
        // comes from the timer and not from the queue ending.
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 1);
        MusicService music = Playing.play(2, 0);
        SetTimePauseDialog dialog = new SetTimePauseDialog(Robolectric.setupActivity(Activity.class));
        dialog.findViewById(R.id.m5).performClick();
        dialog.findViewById(R.id.ok_dialog).performClick();
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals("SET_TIME_PAUSE", set.getAction());
        assertEquals(300, set.getIntExtra("INTENT_SET_TIME", 0));

        // Nothing delivers the intent to MainService by itself, so the service is built with it
        // and started here.
        Robolectric.buildService(MainService.class, set).create().startCommand(0, 1);
        Playing.idle(10000);
        dialog.show();
        // Reopened while the timer runs, the dialog shows the countdown layout.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.time_count_layout).getVisibility());
        Playing.idle(280000);
        assertTrue(music.isPlaying());
        Playing.idle(12000);
        // Still playing at 290 s, stopped by 302 s: the pause comes at the 300 s mark.
        assertFalse(music.isPlaying());
        assertEquals(0, MainService.remainingPauseSeconds);
    }
}
