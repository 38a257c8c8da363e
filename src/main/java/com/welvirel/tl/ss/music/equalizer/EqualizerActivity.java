package com.welvirel.tl.ss.music.equalizer;

import android.support.v7.app.AppCompatActivity;

/**
 * The equalizer screen (its controls come with the settings/equalizer issue). Here it is the
 * screen the main menu, the settings tab and the now-playing screen open.
 */
public class EqualizerActivity extends AppCompatActivity {
}
