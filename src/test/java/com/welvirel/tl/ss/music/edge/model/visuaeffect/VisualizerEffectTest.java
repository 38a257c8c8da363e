/*
 * Checks two things. On OK, the visualizer settings screen stores the colour bar's colour and
 * position, and turning its switch off stores "false" at once. Separately, a wave view built in
 * code, with a colour set and laid out, draws onto a bitmap without throwing.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.SwitchCompat;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisualizerEffectTest {

    @Test
    public void okKeepsThePickedColourAndTheSwitchTurnsTheEffectOff() {
        VisualizerEffect screen = Robolectric.buildActivity(VisualizerEffect.class).setup().visible().get();
        ColorSeekBar colour = screen.findViewById(R.id.color_effect);
        colour.setColorBarPosition(20);
        screen.findViewById(R.id.ok_button).performClick();
        // The stored int is whatever colour the bar reports for position 20, so the check does not
        // depend on the bar's palette.
        assertEquals(colour.getColor(), SettingsStore.getInt(screen, "COLOR_EFFECT_INT"));
        assertEquals(20, SettingsStore.getInt(screen, "COLOR_EFFECT_POS"));

        SwitchCompat enable = screen.findViewById(R.id.switchButton);
        enable.setChecked(false);
        // OK is not pressed again, so the switch must write its value on change.
        assertEquals("false", SettingsStore.getString(screen, "EFFECT_ENABLE"));
    }

    @Test
    public void aWaveMadeInCodeTakesAColourAndDraws() {
        MusicVisualizerWave wave = new MusicVisualizerWave(RuntimeEnvironment.getApplication());
        wave.setColor(0xFF336699);
        // Layout gives the view a 200×100 size before it draws; there is no assertion, and the
        // test passes when draw does not throw.
        wave.layout(0, 0, 200, 100);
        wave.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }
}
