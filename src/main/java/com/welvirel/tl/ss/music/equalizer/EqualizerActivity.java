package com.welvirel.tl.ss.music.equalizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.Common;

import java.util.ArrayList;

/**
 * The equalizer screen: one SeekBar per band of an android.media.audiofx.Equalizer on the
 * player's audio session, and the presets. Band levels (millibels) are kept in the "equalizer"
 * SharedPreferences with the chosen preset, and put back on the session each time MusicService
 * makes its player or the screen starts (flat, 0, for a band never set).
 */
public class EqualizerActivity extends AppCompatActivity {

    private static final String PREFS = "equalizer";
    /** Kept past the screen so the effect stays on the session. */
    static Equalizer equalizer;
    /**
     * A null equalizer together with -1 means none has been made yet, so the first call always
     * builds one.
     */
    static int equalizerSession = -1;

    private final ArrayList<SeekBar> bandBars = new ArrayList<>();
    private short minLevel;
    /** The preset the spinner shows; its first selection call on layout changes nothing. */
    private int shownPreset;

    /** The player's session, or 0 (the output mix) while the service is not running. */
    static int playerSession(Context context) {
        Common app = (Common) context.getApplicationContext();
        if (app.isReady() && app.getMusicService() != null) {
            return app.getMusicService().getMediaPlayer().getAudioSessionId();
        }
        return 0;
    }

    /** The equalizer on that session, made when missing, with the stored band levels on it. */
    public static Equalizer getEqualizer(Context context, int session) {
        // A new session means the player was remade. The old effect is released before a new one
        // is bound to the new session, and the stored levels are put back on it.
        if (equalizer == null || equalizerSession != session) {
            if (equalizer != null) {
                equalizer.release();
            }
            equalizer = new Equalizer(0, session);
            equalizerSession = session;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                // Levels are stored as int and narrowed back to short. A band never set reads 0,
                // which is flat.
                equalizer.setBandLevel(band, (short) prefs.getInt("band" + band, 0));
            }
            // The effect is enabled only after every band holds its stored level.
            equalizer.setEnabled(true);
        }
        return equalizer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        final Equalizer eq = getEqualizer(this, playerSession(this));
        // The SeekBar runs from 0 to max - min, so progress p is level p + minLevel. For a range
        // of -1500..1500 the max is 3000, and progress 1500 is 0 mB.
        minLevel = eq.getBandLevelRange()[0];
        short maxLevel = eq.getBandLevelRange()[1];

        LinearLayout bands = findViewById(R.id.eq_bands);
        for (short b = 0; b < eq.getNumberOfBands(); b++) {
            final short band = b;
            TextView label = new TextView(this);
            // getCenterFreq gives milliHertz, so dividing by 1000 gives Hz. For example, 60000
            // shows as "60 Hz".
            label.setText((eq.getCenterFreq(band) / 1000) + " Hz");
            bands.addView(label);
            SeekBar bar = new SeekBar(this);
            bar.setMax(maxLevel - minLevel);
            bar.setProgress(eq.getBandLevel(band) - minLevel);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only moves made by the user are written. The setProgress calls from
                    // usePreset also arrive here and are skipped.
                    if (fromUser) {
                        setBandLevel(band, (short) (progress + minLevel));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bands.addView(bar);
            bandBars.add(bar);
        }

        ArrayList<String> presets = new ArrayList<>();
        for (short p = 0; p < eq.getNumberOfPresets(); p++) {
            presets.add(eq.getPresetName(p));
        }
        Spinner presetSpinner = findViewById(R.id.eq_presets);
        presetSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, presets));
        shownPreset = getSharedPreferences(PREFS, MODE_PRIVATE).getInt("preset", 0);
        presetSpinner.setSelection(shownPreset, false);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the preset already shown does nothing, so the band levels the user set
                // are not overwritten by that preset again.
                if (position != shownPreset) {
                    shownPreset = position;
                    usePreset((short) position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * This uses the static equalizer that onCreate bound to the player's session, so it must not
     * run before onCreate.
     */
    void setBandLevel(short band, short level) {
        equalizer.setBandLevel(band, level);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("band" + band, level).apply();
    }

    void usePreset(short preset) {
        equalizer.usePreset(preset);
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("preset", preset);
        // Levels are read back from the effect after usePreset, so the bars and the stored levels
        // match the preset. Bar index equals band number.
        for (short band = 0; band < bandBars.size(); band++) {
            short level = equalizer.getBandLevel(band);
            bandBars.get(band).setProgress(level - minLevel);
            editor.putInt("band" + band, level);
        }
        editor.apply();
    }
}
