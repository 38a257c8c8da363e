/*
 * Robolectric test checking that a moved equalizer band is applied to the music player's audio
 * session and that a later player gets the stored level back.
 */
package com.welvirel.tl.ss.music.equalizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Equalizer;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    @Test
    public void movingABandSetsItOnThePlayersSessionAndANewPlayerGetsTheLevel() {
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        // The equalizer must end up bound to this session.
        int session = service.get().getMediaPlayer().getAudioSessionId();
        // The device effect's level range, which Robolectric leaves at 0..0.
        EqualizerActivity.getEqualizer(RuntimeEnvironment.getApplication(), session)
                .setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});

        ActivityController<EqualizerActivity> screen = Robolectric.buildActivity(EqualizerActivity.class).setup();
        LinearLayout bands = screen.get().findViewById(R.id.eq_bands);
        SeekBar band1 = (SeekBar) bands.getChildAt(3);
        // The bar spans the level range: 1500 − (−1500) = 3000.
        assertEquals(3000, band1.getMax());
        // Progress 2100 sits 600 above the bottom of the range, so band 1 should read 2100 − 1500
        // = 600.
        shadowOf(band1).getOnSeekBarChangeListener().onProgressChanged(band1, 2100, true);
        assertEquals(session, EqualizerActivity.equalizerSession);
        assertEquals(600, EqualizerActivity.equalizer.getBandLevel((short) 1));
        // The screen and the first service are torn down, so the level that follows can only come
        // from what was stored.
        screen.pause().stop().destroy();
        service.destroy();

        // A new player (a new session), the screen not opened: the stored level is put back on it.
        int newSession = Robolectric.buildService(MusicService.class).create().get()
                .getMediaPlayer().getAudioSessionId();
        // Only creating a new MusicService must move the equalizer to its session and reapply 600
        // to band 1.
        assertEquals(newSession, EqualizerActivity.equalizerSession);
        assertEquals(600, EqualizerActivity.equalizer.getBandLevel((short) 1));
    }
}
