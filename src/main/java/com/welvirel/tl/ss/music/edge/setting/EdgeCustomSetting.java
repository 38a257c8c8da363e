/*
 * Lets the user pick a theme from a custom color, a day mode and a night mode, previewing the
 * choice on a mock header and labels. The color slider's listener keeps the chosen color and bar
 * positions in fields, and the three checkboxes act as one choice that recolors the preview
 * through applyThemeMode. Saved values are read from SettingsStore, with -1993 marking an unset
 * key, and the mode is restored 200 ms after the slider. Apply writes the color, positions and
 * mode, then after one second closes the screen and sends the ACTION_RESTART_APP broadcast.
 */
package com.welvirel.tl.ss.music.edge.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.ssms.slc.oneui3.R;

public class EdgeCustomSetting extends AppCompatActivity implements View.OnClickListener {
    /**
     * Immersive mode with a stable layout and dark navigation bar icons, applied to the decor view
     * in onCreate.
     */
    final int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    private final int spacing = 13;
    private final int animDuration = 150;
    ImageView searchButton;
    ImageView menuButton;
    private AdManager adManager = new AdManager();
    private TextView headerTitle;
    private TextView subTitle;
    private TextView songLabel;
    private TextView albumLabel;
    private TextView artistLabel;
    private View themeContainer;
    /**
     * Last color reported by the slider; Apply writes it to SET_THEME_COLOR even when day or night
     * mode is chosen.
     */
    private int themeColor;
    /**
     * Slider positions saved next to the color, so the bars can be put back where they were.
     */
    private int colorBarPosition;
    private int alphaBarPosition;
    private ColorSeekBar colorSlider;
    private CheckBox modeColorBox, modeDayBox, modeNightBox;
    private TextView applyButton;
    private Toolbar toolbar;
    private ScrollView layoutContainer;
    private ImageView scrollDownButton;

    /**
     * The slider listener calls this on every change; it paints the preview at once and keeps the
     * three values for Apply. Any exception is printed, and the fields keep their old values.
     */
    private void setThemeColor(int position, int alphaBarPosition, int color) {
        try {
            themeContainer.setBackgroundColor(color);
            this.themeColor = color;
            this.colorBarPosition = position;
            this.alphaBarPosition = alphaBarPosition;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The toolbar's up arrow behaves like the back key.
     */
    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Mode 2 sets black text and icons on the day background, and mode 3 sets white on black. Mode
     * 1 uses white text over the theme color. Any other value changes nothing.
     */
    private void applyThemeMode(int mode) {
        switch (mode) {
            case 2:
                headerTitle.setTextColor(getResources().getColor(R.color.black));
                subTitle.setTextColor(getResources().getColor(R.color.black));
                songLabel.setTextColor(getResources().getColor(R.color.black));
                albumLabel.setTextColor(getResources().getColor(R.color.black));
                artistLabel.setTextColor(getResources().getColor(R.color.black));
                searchButton.setColorFilter(getResources().getColor(R.color.black));
                menuButton.setColorFilter(getResources().getColor(R.color.black));
                themeContainer.setBackgroundColor(getResources().getColor(R.color.day_mode_bg_main));
                break;
            case 3:
                headerTitle.setTextColor(getResources().getColor(R.color.white));
                subTitle.setTextColor(getResources().getColor(R.color.white));
                songLabel.setTextColor(getResources().getColor(R.color.white));
                albumLabel.setTextColor(getResources().getColor(R.color.white));
                artistLabel.setTextColor(getResources().getColor(R.color.white));
                searchButton.setColorFilter(getResources().getColor(R.color.white));
                menuButton.setColorFilter(getResources().getColor(R.color.white));
                themeContainer.setBackgroundColor(getResources().getColor(R.color.black));
                break;
            case 1:
                headerTitle.setTextColor(getResources().getColor(R.color.white));
                subTitle.setTextColor(getResources().getColor(R.color.white));
                songLabel.setTextColor(getResources().getColor(R.color.white));
                albumLabel.setTextColor(getResources().getColor(R.color.white));
                artistLabel.setTextColor(getResources().getColor(R.color.white));
                searchButton.setColorFilter(getResources().getColor(R.color.white));
                menuButton.setColorFilter(getResources().getColor(R.color.white));

                // Mode 1 previews the last saved color, not the slider's current unsaved choice;
                // with none saved (-1993), the slider's.
                int savedColor = SettingsStore.getInt(this, "SET_THEME_COLOR");
                themeContainer.setBackgroundColor(savedColor != -1993 ? savedColor : themeColor);
                break;
        }

    }

    private void initColorSlider() {
        colorSlider = findViewById(R.id.colorSlider);

        // Set before the restore, so the values Apply saves start as the restored ones.
        colorSlider.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> {
            setThemeColor(colorBarPosition, alphaBarPosition, color);
        });

        // restore saved positions of the color and alpha bars, or use defaults
        if (SettingsStore.getInt(this, "SET_THEME_COLOR") != -1993 && SettingsStore.getInt(this, "SET_THEME_COLOR_POS") != -1993) {
            colorSlider.setColorBarPosition(SettingsStore.getInt(this, "SET_THEME_COLOR_POS"));
            colorSlider.setAlphaBarPosition(SettingsStore.getInt(this, "SET_THEME_COLOR_A_POS"));
        } else {
            colorSlider.setColorBarPosition(33);
            colorSlider.setAlphaBarPosition(172);
        }

        // Restores the checkboxes and preview 200 ms later, after the slider positions above are
        // set. In mode 1 with no saved color, the preview falls back to themeColor, which only the
        // slider listener fills.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreThemeMode();

            }
        }, 200);
    }

    private void initApplyButton() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The color and both positions are saved whichever mode is checked.
                SettingsStore.putInt(getApplicationContext(), "SET_THEME_COLOR", themeColor);
                SettingsStore.putInt(getApplicationContext(), "SET_THEME_COLOR_POS", colorBarPosition);
                SettingsStore.putInt(getApplicationContext(), "SET_THEME_COLOR_A_POS", alphaBarPosition);

                // The first checked box wins; if none is checked, the stored mode is left as it
                // was.
                if (modeColorBox.isChecked()) {
                    SettingsStore.putInt(getApplicationContext(), "THEME_COLOR_MODE", 1);
                } else if (modeDayBox.isChecked()) {
                    SettingsStore.putInt(getApplicationContext(), "THEME_COLOR_MODE", 2);
                } else if (modeNightBox.isChecked()) {
                    SettingsStore.putInt(getApplicationContext(), "THEME_COLOR_MODE", 3);
                }

                // Waits one second before closing, then broadcasts ACTION_RESTART_APP to whatever
                // receiver is registered for that action.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();

                        Intent mIntent = new Intent();
                        mIntent.setAction("ACTION_RESTART_APP");
                        sendBroadcast(mIntent);

                    }
                }, 1000);
            }
        });
    }

    /**
     * Reads the saved mode and sets the checkboxes and slider visibility to match; with no saved
     * mode it falls back to color mode. A saved value other than 1 to 3 leaves the boxes untouched
     * but is still passed to applyThemeMode, which then does nothing.
     */
    private void restoreThemeMode() {
        try {
            int mode = SettingsStore.getInt(this, "THEME_COLOR_MODE");
            if(mode != -1993) {
                switch (mode) {
                    case 1:
                        colorSlider.setVisibility(View.VISIBLE);
                        modeColorBox.setChecked(true);
                        modeDayBox.setChecked(false);
                        modeNightBox.setChecked(false);
                        break;
                    case 2:
                        colorSlider.setVisibility(View.GONE);
                        modeColorBox.setChecked(false);
                        modeDayBox.setChecked(true);
                        modeNightBox.setChecked(false);
                        break;
                    case 3:
                        colorSlider.setVisibility(View.GONE);
                        modeColorBox.setChecked(false);
                        modeDayBox.setChecked(false);
                        modeNightBox.setChecked(true);
                        break;
                }
            }
            else {
                colorSlider.setVisibility(View.VISIBLE);
                modeColorBox.setChecked(true);
                modeDayBox.setChecked(false);
                modeNightBox.setChecked(false);
                mode = 1;
            }
            applyThemeMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // The checkboxes act as one exclusive choice. The clicked box is forced checked, so
        // clicking the checked one cannot clear it, and the slider is shown only in color mode.
        switch (view.getId()) {
            case R.id.mode_color:
                modeColorBox.setChecked(true);
                colorSlider.setVisibility(View.VISIBLE);

                modeDayBox.setChecked(false);
                modeNightBox.setChecked(false);
                applyThemeMode(1);

                break;
            case R.id.mode_day:
                modeColorBox.setChecked(false);
                colorSlider.setVisibility(View.GONE);

                modeDayBox.setChecked(true);
                modeNightBox.setChecked(false);
                applyThemeMode(2);
                break;
            case R.id.mode_night:
                modeColorBox.setChecked(false);
                colorSlider.setVisibility(View.GONE);

                modeDayBox.setChecked(false);
                modeNightBox.setChecked(true);
                applyThemeMode(3);
                break;
            case R.id.full_scroll:
                // Scrolls the settings container to its bottom.
                layoutContainer.fullScroll(ScrollView.FOCUS_DOWN);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the window may extend past the screen's system areas; the
        // margins set at the end of onCreate keep the content clear of the navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_setting_edg);
        adManager.init(getApplicationContext());


        // init toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);

        // Shows the up arrow, whose click is routed to onBackClick below.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ac_theme);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        toolbar.setNavigationOnClickListener(view -> onBackClick(view));

        // mode
        modeColorBox = (CheckBox) findViewById(R.id.mode_color);
        modeDayBox = (CheckBox) findViewById(R.id.mode_day);
        modeNightBox = (CheckBox) findViewById(R.id.mode_night);
        modeColorBox.setOnClickListener(this);
        modeDayBox.setOnClickListener(this);
        modeNightBox.setOnClickListener(this);

        // preview
        headerTitle = (TextView) findViewById(R.id.title1);
        subTitle = (TextView) findViewById(R.id.title2);
        songLabel = (TextView) findViewById(R.id.song);
        albumLabel = (TextView) findViewById(R.id.album);
        artistLabel = (TextView) findViewById(R.id.artist);
        searchButton = (ImageView) findViewById(R.id.search_btn);
        menuButton = (ImageView) findViewById(R.id.menu_main);
        themeContainer = (View) findViewById(R.id.theme_container);

        //apply button
        applyButton = (TextView) findViewById(R.id.apply_button);
        // The listener reads the fields only when clicked, so it can be set before the slider is
        // initialized.
        initApplyButton();

        // init ColorSlider
        initColorSlider();

        // scroll-to-bottom button
        scrollDownButton = (ImageView) findViewById(R.id.full_scroll);
        scrollDownButton.setOnClickListener(this);

        // set margin bottom for container and scroll-to-bottom button
        layoutContainer = (ScrollView) findViewById(R.id.layout_container);
        // Navigation bar height in pixels, used as the bottom margin so the last settings are not
        // hidden behind the bar.
        int bottomMargin = DisplayUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutContainer.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        layoutContainer.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) scrollDownButton.getLayoutParams();
        // Places the button 20 dp from the right and 20 dp above the navigation bar: if dpToPx
        // returns 60 and the bar is 126 px tall, its bottom margin is 186 px.
        buttonParams.setMargins(0, 0, DisplayUtils.dpToPx(this, 20.0F), bottomMargin + DisplayUtils.dpToPx(this, 20.0F));
        scrollDownButton.setLayoutParams(buttonParams);

    }

}
