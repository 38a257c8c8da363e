/*
 * Robolectric tests for the edge settings screens: the settings tab's enable switch and receiver,
 * and EdgeCustomSetting's position, size and colour controls. They check the values kept in
 * SettingsStore and, where the panel is running, the handle's window params and strip views.
 * EdgePanel supplies the app, the window list, delivery and teardown.
 */
package com.welvirel.tl.ss.music.edge.setting;

import static com.welvirel.tl.ss.music.edge.service.EdgePanel.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.EdgePanel;
import com.welvirel.tl.ss.music.edge.service.MainService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class EdgeSettingsTest {

    private final EdgePanel panel = new EdgePanel();

    @After
    public void tearDown() {
        panel.stop();
    }

    /** Moves the bar as a finger would: progress, then release. */
    private static void drag(PositionView view, int id, int progress) {
        SeekBar bar = view.findViewById(id);
        view.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        view.onStopTrackingTouch(bar);
    }

    /** The settings tab, shown in an activity. */
    private static EdgeSettingFragment settingsTab() {
        // commitNow makes the fragment's view exist by the time the tab is returned.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EdgeSettingFragment tab = new EdgeSettingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return tab;
    }

    @Test
    public void theEnableSwitchNeedsTheOverlayPermissionThenStartsThePanelWithItsHandle() {
        // Without the overlay permission the switch stays off, the overlay permission screen is
        // asked for with a result, and no service starts.
        ShadowSettings.setCanDrawOverlays(false);
        EdgeSettingFragment tab = settingsTab();
        tab.enableSwitch.performClick();
        assertFalse(tab.enableSwitch.isChecked());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(tab.getActivity()).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(panel.app).peekNextStartedService());

        // Once the permission is granted, a click turns on both switches, and after delivery the
        // handle window is shown.
        ShadowSettings.setCanDrawOverlays(true);
        tab.enableSwitch.performClick();
        assertTrue(tab.enableSwitch.isChecked());
        assertTrue(tab.notiSwitch.isChecked());
        panel.deliver();
        assertEquals("true", SettingsStore.getString(panel.app, "SERVICE_ON"));
        assertTrue(panel.windows().contains(MainService.swipeView));
        assertEquals(View.VISIBLE, MainService.swipeView.getVisibility());
    }

    @Test
    public void sidePositionSizeAndColourSetInPositionViewShowOnTheHandle() {
        panel.startPanel();
        EdgeCustomSetting screen = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();
        PositionView editor = screen.findViewById(R.id.position_view);

        // Position 50, width 100 and height 40 are expected to put the handle at half the real
        // screen height, 13 dp wide and 60 dp high.
        drag(editor, R.id.set_position, 50);
        drag(editor, R.id.set_width, 100);
        drag(editor, R.id.set_height, 40);
        WindowManager.LayoutParams handle = panel.params(MainService.swipeView);
        assertEquals(MainService.getRealScreenSize(panel.app).y / 2, handle.y);
        assertEquals(DisplayUtils.dpToPx(panel.app, 13), handle.width);
        assertEquals(DisplayUtils.dpToPx(panel.app, 60), handle.height);

        ((RadioButton) editor.findViewById(R.id.set_left)).setChecked(true);
        panel.deliver();
        assertEquals(Gravity.TOP | Gravity.START, panel.params(MainService.swipeView).gravity);
        assertEquals(View.VISIBLE, MainService.swipeServiceView.leftEdge.getVisibility());
        assertEquals(View.GONE, MainService.swipeServiceView.rightEdge.getVisibility());

        ColorSeekBar colour = editor.findViewById(R.id.colorSlider);
        // The picked colour must match the left strip's fill and SET_EDGE_COLOR, and the side is
        // stored as "left".
        colour.setColorBarPosition(30);
        int picked = colour.getColor();
        GradientDrawable edge = (GradientDrawable) MainService.swipeServiceView.leftEdge.getBackground();
        assertEquals(picked, edge.getColor().getDefaultColor());
        assertEquals(picked, SettingsStore.getInt(panel.app, "SET_EDGE_COLOR"));
        assertEquals("left", SettingsStore.getString(panel.app, "SET_EDGE_DIRECTION"));
    }

    @Test
    public void aBarReleasedWithoutMovingKeepsTheSavedSize() {
        // A saved height of 60 with the bar at 40; releasing the bar at 40 must leave both values
        // untouched.
        SettingsStore.putInt(panel.app, "SET_EDGE_HEIGHT", 60);
        SettingsStore.putInt(panel.app, "SEE_BAR_HEIGHT_VALUE", 40);
        EdgeCustomSetting screen = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();
        drag(screen.findViewById(R.id.position_view), R.id.set_height, 40);
        assertEquals(60, SettingsStore.getInt(panel.app, "SET_EDGE_HEIGHT"));
        assertEquals(40, SettingsStore.getInt(panel.app, "SEE_BAR_HEIGHT_VALUE"));
    }

    @Test
    public void aHandleColourPickedWhileThePanelIsOffIsKept() {
        // as in a process where the panel has not started
        MainService.swipeView = null;
        // With both static views null, picking a colour must still store it.
        MainService.swipeServiceView = null;
        EdgeCustomSetting screen = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();
        ColorSeekBar colour = screen.findViewById(R.id.position_view).findViewById(R.id.colorSlider);
        colour.setColorBarPosition(30);
        assertEquals(colour.getColor(), SettingsStore.getInt(panel.app, "SET_EDGE_COLOR"));
    }

    @Test
    public void applyWithTheColourUntouchedKeepsTheSavedThemeColour() {
        // SET_THEME_COLOR is 0 with positions 70 and 55; applying without touching the slider must
        // keep both positions.
        SettingsStore.putInt(panel.app, "SET_THEME_COLOR", 0);
        SettingsStore.putInt(panel.app, "SET_THEME_COLOR_POS", 70);
        SettingsStore.putInt(panel.app, "SET_THEME_COLOR_A_POS", 55);
        EdgeCustomSetting screen = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();
        idle(300);
        screen.findViewById(R.id.apply_button).performClick();
        assertEquals(70, SettingsStore.getInt(panel.app, "SET_THEME_COLOR_POS"));
        assertEquals(55, SettingsStore.getInt(panel.app, "SET_THEME_COLOR_A_POS"));
    }

    @Test
    public void theSettingsTabsReceiverGoesWithItsView() {
        EdgeSettingFragment tab = settingsTab();
        // Removing the fragment must also remove its receiver for ACTION_UPDATE_SETTING_UI.
        tab.getFragmentManager().beginTransaction().remove(tab).commitNow();
        assertFalse(shadowOf(panel.app).hasReceiverForIntent(new Intent("ACTION_UPDATE_SETTING_UI")));
    }

    @Test
    public void aThemeAppliedInEdgeCustomSettingIsKeptAndTheAppRestartsWithIt() {
        EdgeCustomSetting screen = Robolectric.buildActivity(EdgeCustomSetting.class).setup().get();
        idle(300);
        ColorSeekBar colour = screen.findViewById(R.id.colorSlider);
        // Colour position 70, alpha 55 and the colour mode are applied; afterwards mode 1, the
        // colour and alpha position are stored, the screen finishes and ACTION_RESTART_APP is
        // broadcast.
        colour.setColorBarPosition(70);
        colour.setAlphaBarPosition(55);
        screen.findViewById(R.id.mode_color).performClick();
        screen.findViewById(R.id.apply_button).performClick();
        idle(1000);

        assertEquals(1, SettingsStore.getInt(panel.app, "THEME_COLOR_MODE"));
        assertEquals(colour.getColor(), SettingsStore.getInt(panel.app, "SET_THEME_COLOR"));
        assertEquals(55, SettingsStore.getInt(panel.app, "SET_THEME_COLOR_A_POS"));
        assertTrue(screen.isFinishing());
        boolean restart = false;
        for (Intent sent : shadowOf(panel.app).getBroadcastIntents()) {
            restart |= "ACTION_RESTART_APP".equals(sent.getAction());
        }
        assertTrue(restart);
        // the restarted app's settings tab wears the colour
        View background = settingsTab().getView().findViewById(R.id.bg_round_main);
        assertEquals(colour.getColor(), ((ColorDrawable) background.getBackground()).getColor());
    }
}
