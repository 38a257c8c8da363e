/*
 * Shows a screen where the user picks the visualizer color and turns the effect on or off. Each
 * change from the ColorSeekBar goes to applyColorEffect, which recolors the wave preview and keeps
 * the position, alpha and color in fields. Those fields are written to SettingsStore under the
 * COLOR_EFFECT_* keys when the OK button is pressed or the toolbar switch is turned on. The switch
 * also writes EFFECT_ENABLE. On creation, saved bar positions are restored, or both bars default
 * to 50. AdManager is initialized in onCreate and shown on every back press before the activity
 * closes.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.ssms.slc.oneui3.R;

public class VisualizerEffect extends AppCompatActivity implements View.OnClickListener {
    /**
     * Initialized at the end of onCreate and shown from onBackPressed, which both the system back
     * key and the toolbar arrow reach.
     */
    private AdManager adManager = new AdManager();
    /**
     * These three fields hold the last values from the color bar. Only onClick and the switch
     * listener read them, to persist them.
     */
    int alphaPosition;
    int colorBarPosition;
    ColorSeekBar colorSeekBar;
    int selectedColor;
    SwitchCompat enableSwitch;
    TextView okButton;
    private Toolbar toolbar;
    MusicVisualizerWave wavePreview;

    /**
     * Recolors the preview first. If setColor throws, the catch skips the assignments, so the
     * cached position, alpha and color keep their previous values.
     */
    private void applyColorEffect(int colorBarPosition, int alphaBarPosition, int color) {
        try {
            this.wavePreview.setColor(color);
            this.colorBarPosition = colorBarPosition;
            this.alphaPosition = alphaBarPosition;
            this.selectedColor = color;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through onBackPressed so the toolbar arrow shows the ad just like the back key.
     */
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Reads the same keys that onClick and the switch write. With nothing saved, both bars start
     * at the midpoint value 50.
     */
    private void restoreSavedColor() {
        // -1993 means no color has been saved yet
        if (SettingsStore.getInt(this, "COLOR_EFFECT_INT") != -1993) {
            this.colorSeekBar.setColorBarPosition(SettingsStore.getInt(this, "COLOR_EFFECT_POS"));
            this.colorSeekBar.setAlphaBarPosition(SettingsStore.getInt(this, "COLOR_EFFECT_ALPHA"));
        } else {
            this.colorSeekBar.setColorBarPosition(50);
            this.colorSeekBar.setAlphaBarPosition(50);
        }
    }

    /**
     * Shown after each OK save. A failure while building or showing the dialog is only logged, and
     * the save has already happened.
     */
    public void showNoteDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.effect_note);
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is requested before super.onBackPressed finishes the activity.
        adManager.show();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only the OK button is handled, even though the listener is generic.
        if (view.getId() == R.id.ok_button) {
            // Saves the last values reported by the color bar, the restored ones until it moves.
            SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_INT", this.selectedColor);
            SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_POS", this.colorBarPosition);
            SettingsStore.putInt(getApplicationContext(), "COLOR_EFFECT_ALPHA", this.alphaPosition);
            showNoteDialog();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.visualizer_effect);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle((CharSequence) "Visualizer effect");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.toolbar.setNavigationOnClickListener(view -> {
            VisualizerEffect.this.onNavigationClick(view);
        });
        this.okButton = (TextView) findViewById(R.id.ok_button);
        this.wavePreview = (MusicVisualizerWave) findViewById(R.id.wave_preview);
        this.wavePreview.startFadeIn();
        this.colorSeekBar = (ColorSeekBar) findViewById(R.id.color_effect);
        // Registered before restoreSavedColor, so any change the bar reports for the restored
        // positions reaches applyColorEffect and the preview.
        this.colorSeekBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> {
            VisualizerEffect.this.applyColorEffect(colorBarPosition, alphaBarPosition, color);
        });
        restoreSavedColor();
        this.okButton.setOnClickListener(this);
        this.adManager.init(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu, menu);
        MenuItem switchItem = menu.findItem(R.id.myswitch);
        this.enableSwitch = (SwitchCompat) switchItem.getActionView().findViewById(R.id.switchButton);
        // The switch starts checked for every stored value except "false" in any letter case.
        if (!SettingsStore.getString(this, "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            this.enableSwitch.setChecked(true);
        } else {
            this.enableSwitch.setChecked(false);
        }
        // Attached only after the initial setChecked, so showing the saved state writes nothing
        // back to SettingsStore.
        this.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    SettingsStore.putString(VisualizerEffect.this.getApplicationContext(), "EFFECT_ENABLE", "true");
                    // Turning the switch on saves the current color, position and alpha, the same
                    // as the OK button. Turning it off writes only the flag and leaves the saved
                    // color in place.
                    SettingsStore.putInt(VisualizerEffect.this.getApplicationContext(), "COLOR_EFFECT_INT", VisualizerEffect.this.selectedColor);
                    SettingsStore.putInt(VisualizerEffect.this.getApplicationContext(), "COLOR_EFFECT_POS", VisualizerEffect.this.colorBarPosition);
                    SettingsStore.putInt(VisualizerEffect.this.getApplicationContext(), "COLOR_EFFECT_ALPHA", VisualizerEffect.this.alphaPosition);
                    return;
                }
                SettingsStore.putString(VisualizerEffect.this.getApplicationContext(), "EFFECT_ENABLE", "false");
            }
        });
        return true;
    }
}
