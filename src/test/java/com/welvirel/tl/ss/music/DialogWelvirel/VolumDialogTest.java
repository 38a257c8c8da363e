/*
 * Checks that VolumDialog's seek bar mirrors the music stream: its max is the stream's maximum
 * volume, it starts at the current volume of 2, and moving it sets that volume.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.ssms.slc.oneui3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumDialogTest {

    @Test
    public void movingTheBarSetsTheMusicVolume() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        VolumDialog dialog = new VolumDialog(activity);
        SeekBar bar = dialog.findViewById(R.id.volume_seekbar_sv);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(2, bar.getProgress());

        bar.setProgress(5);
        // setProgress from code reports fromUser as false, so the dialog changes the volume on any
        // progress change, not just on a user's drag.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
