/*
 * Shows the settings list for the edge music panel and turns taps on its rows into screens,
 * dialogs and commands to MainService. onCreateView registers a broadcast receiver, finds every
 * row, restores both switches from SettingsStore before attaching their listeners, and then themes
 * the layout; onDestroyView unregisters that receiver. The two switches write SERVICE_ON and
 * NOTI_SERVICE and start, stop or signal MainService, and a broadcast can resync them from the
 * store. The sleep timer dialog sends a seconds count to MainService and also runs its own
 * one-second countdown on a Handler through timerSeconds, timerText and timerRunnable, pausing
 * playback at zero. The lock-screen and fade-volume dialogs save their switch state in
 * Preferences.
 */
package com.welvirel.tl.ss.music.edge.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.scanMusic.ScanMusicLibrary;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.device.OverlayPermission;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.songCutter.activities.RecordActivity;
import com.welvirel.tl.ss.music.songCutter.activities.RingdroidSelectActivity;
import com.welvirel.tl.ss.slc.RoundedCornerBlackLinearLayout;
import com.welvirel.tl.ss.slc.RoundedCornerLinearLayout;
import com.ssms.slc.oneui3.R;

/**
 * Every row and the scroll button share this fragment as their click listener, so onClick tells
 * them apart by view id.
 */
public class EdgeSettingFragment extends Fragment implements View.OnClickListener {
    private View bgView;
    RoundedCornerLinearLayout roundedLayout;
    RoundedCornerBlackLinearLayout roundedBlackLayout;
    View rootView;
    ScrollView scrollView;
    ImageView fullScrollButton;
    RelativeLayout edgeSettingLayout, eqLayout, sleepLayout, libLayout, songCutLayout, recordLayout,
            fadeLayout, lockLayout, adsLayout, policyLayout, feedbackLayout, rateLayout, shareLayout, problemLayout;

    /**
     * Seconds left in the on-screen countdown; startSleepTimer and showSleepTimerDialog set it,
     * timerRunnable counts it down, and cancelSleepTimer zeroes it.
     */
    private int timerSeconds;
    /**
     * Created in onCreateView on the thread that builds the view, so timerRunnable runs there and
     * can update views; onDestroy and the timer methods remove its pending callbacks.
     */
    private Handler handler;
    /**
     * Only assigned when the countdown dialog is built; it stays null after a fresh timer is set
     * from the seek bar, which is why timerRunnable checks it before writing.
     */
    private TextView timerText;

    Common app;
    BroadcastReceiver receiver;
    public SwitchCompat enableSwitch, notiSwitch;
    /**
     * Initialised again on each onResume and used by onClick to open the feature screens.
     */
    private AdManager adManager = new AdManager();

    /**
     * Keeps the two switches in line with SettingsStore when asked, or restarts the app from its
     * launch intent; it is registered in onCreateView and removed in onDestroyView.
     */
    class SettingsReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Because the switch listeners are already attached, a stored value that differs
                // from a switch here also runs toggleService or toggleNotiService, not just a
                // visual update.
                if (action != null && action.equalsIgnoreCase("ACTION_UPDATE_SETTING_UI")) {
                    if (SettingsStore.getString(EdgeSettingFragment.this.getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
                        EdgeSettingFragment.this.enableSwitch.setChecked(true);
                    } else {
                        EdgeSettingFragment.this.enableSwitch.setChecked(false);
                    }
                    if (SettingsStore.getString(EdgeSettingFragment.this.getContext(), "NOTI_SERVICE").equalsIgnoreCase("true")) {
                        EdgeSettingFragment.this.notiSwitch.setChecked(true);
                    } else {
                        EdgeSettingFragment.this.notiSwitch.setChecked(false);
                    }
                } else if (action != null && action.equalsIgnoreCase("ACTION_RESTART_APP")) {
                    Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, true);
                    Intent i = EdgeSettingFragment.this.getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(EdgeSettingFragment.this.getActivity().getBaseContext().getPackageName());
                    // NEW_TASK lets the receiver's context start the activity, and CLEAR_TOP with
                    // NO_HISTORY keeps the relaunched screen from stacking on the old one.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The current activity is finished first and the fresh one started after; if
                    // the fragment is detached, getActivity() is null and the catch below swallows
                    // the failure.
                    EdgeSettingFragment.this.getActivity().finish();
                    context.startActivity(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the ad manager is bound to the current context each time the
        // fragment comes back.
        adManager.init(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending countdown tick so timerRunnable no longer touches this fragment once
        // it is destroyed.
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * The receiver goes with the view it was registered for, so a new view does not add another.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(this.receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // A new receiver is made per view, matching the unregister in onDestroyView.
            this.receiver = new SettingsReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_UPDATE_SETTING_UI");
            intentFilter.addAction("ACTION_RESTART_APP");
            getActivity().registerReceiver(this.receiver, intentFilter);

            rootView = inflater.inflate(R.layout.setting_edge_service_transparent, container, false);
            app = (Common) getContext().getApplicationContext();
            handler = new Handler();
            this.notiSwitch = (SwitchCompat) rootView.findViewById(R.id.noti_btn_switch);
            this.notiSwitch.setChecked(SettingsStore.getString(getContext(), "NOTI_SERVICE").equals("true"));
            this.enableSwitch = (SwitchCompat) rootView.findViewById(R.id.enable_tools);
            loadSettings();
            // Listeners are attached only after loadSettings and the earlier setChecked call, so
            // restoring the stored state does not start or stop MainService.
            this.enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> EdgeSettingFragment.this.toggleService(buttonView, isChecked));
            this.notiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> EdgeSettingFragment.this.toggleNotiService(buttonView, isChecked));
            scrollView = (ScrollView) rootView.findViewById(R.id.main_scroll_view);
            fullScrollButton = (ImageView) rootView.findViewById(R.id.full_scroll);
            fullScrollButton.setOnClickListener(this);

            edgeSettingLayout = (RelativeLayout) rootView.findViewById(R.id.edge_setting_layout);
            eqLayout = (RelativeLayout) rootView.findViewById(R.id.eq_layout);
            sleepLayout = (RelativeLayout) rootView.findViewById(R.id.sleep_layout);
            libLayout = (RelativeLayout) rootView.findViewById(R.id.lib_layout);
            songCutLayout = (RelativeLayout) rootView.findViewById(R.id.songcut_layout);
            recordLayout = (RelativeLayout) rootView.findViewById(R.id.record_layout);
            fadeLayout = (RelativeLayout) rootView.findViewById(R.id.fade_layout);
            lockLayout = (RelativeLayout) rootView.findViewById(R.id.lock_layout);
            adsLayout = (RelativeLayout) rootView.findViewById(R.id.ads_layout);
            policyLayout = (RelativeLayout) rootView.findViewById(R.id.policy_layout);
            feedbackLayout = (RelativeLayout) rootView.findViewById(R.id.feedback_layout);
            rateLayout = (RelativeLayout) rootView.findViewById(R.id.rate_layout);
            shareLayout = (RelativeLayout) rootView.findViewById(R.id.share_layout);
            problemLayout = (RelativeLayout) rootView.findViewById(R.id.problem_layout);
            edgeSettingLayout.setOnClickListener(this);
            eqLayout.setOnClickListener(this);
            sleepLayout.setOnClickListener(this);
            libLayout.setOnClickListener(this);
            songCutLayout.setOnClickListener(this);
            recordLayout.setOnClickListener(this);
            fadeLayout.setOnClickListener(this);
            lockLayout.setOnClickListener(this);
            adsLayout.setOnClickListener(this);
            policyLayout.setOnClickListener(this);
            feedbackLayout.setOnClickListener(this);
            rateLayout.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
            problemLayout.setOnClickListener(this);

            // Views styled by the selected theme
            bgView = rootView.findViewById(R.id.bg_round_main);

            roundedLayout = (RoundedCornerLinearLayout) rootView.findViewById(R.id.r_corner);
            roundedBlackLayout = (RoundedCornerBlackLinearLayout) rootView.findViewById(R.id.r_corner_black);
            // Must follow all the findViewById calls above, since applyTheme recolors the row
            // layouts through applyTextColor.
            applyTheme();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Writes first-use defaults once, then sets both switches from the stored flags; called before
     * the listeners exist, so it fires no toggles.
     */
    private void loadSettings() {
        // When the first-use marker reads as empty, the edge defaults are written and the marker
        // is set to false, so later calls skip this block.
        if (SettingsStore.getString(getContext(), "fist_time_use").equalsIgnoreCase("")) {
            SettingsStore.putString(getContext(), "fist_time_use", "false");
            SettingsStore.putInt(getContext(), "SET_EDGE_HEIGHT", 100);
            SettingsStore.putInt(getContext(), "SET_EDGE_WIDTH", 14);
            // The starting edge position is a quarter of the real screen height, e.g. a height of
            // 2400 gives 600.
            SettingsStore.putInt(getContext(), "SET_EDGE_POS", DisplayUtils.getRealScreenSize(getContext()).y / 4);
            SettingsStore.putString(getContext(), "SET_EDGE_DIRECTION", "right");
        }
        if (SettingsStore.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
            this.enableSwitch.setChecked(true);
        } else {
            this.enableSwitch.setChecked(false);
        }
        if (SettingsStore.getString(getContext(), "NOTI_SERVICE").equalsIgnoreCase("true")) {
            this.notiSwitch.setChecked(true);
        } else {
            this.notiSwitch.setChecked(false);
        }
    }


    /**
     * Opens the privacy policy page through a VIEW intent; a failure such as no app to handle it
     * is only printed.
     */
    public void openPolicy() {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://docs.example/privacy-policy")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Styles the background, rounded layouts and row colors from the stored THEME_COLOR_MODE;
     * modes other than 1, 2 and 3 leave the inflated look unchanged.
     */
    public void applyTheme() {
      int  colorType = SettingsStore.getInt(getContext(), "THEME_COLOR_MODE");
        switch (colorType) {
            case 1:
                int colorTheme = SettingsStore.getInt(getContext(), "SET_THEME_COLOR");
                // Mode 1 uses the user's chosen color and alpha position from SettingsStore.
                int alphaPosition = SettingsStore.getInt(getContext(), "SET_THEME_COLOR_A_POS");
                bgView.setBackgroundColor(colorTheme);
                this.roundedBlackLayout.setVisibility(View.VISIBLE);
                this.roundedBlackLayout.setRoundedCorners(3);
                this.roundedLayout.setRoundedCorners(3);
                this.roundedLayout.setCornerColor(3, colorTheme);
                // Passes 255 minus the stored alpha position, so a position of 55 gives 200.
                this.roundedLayout.setAlpha(255 - alphaPosition);
                applyTextColor(getContext().getResources().getColor(R.color.white));
                return;
            // Mode 2 is the light look: white background, the black layout hidden and day-mode
            // text color.
            case 2:
                this.bgView.setBackgroundColor(getResources().getColor(R.color.white));
                this.roundedBlackLayout.setVisibility(View.GONE);
                this.roundedLayout.setRoundedCorners(3);
                this.roundedLayout.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                applyTextColor(getContext().getResources().getColor(R.color.day_mode_text_color));
                return;
            // Mode 3 leaves the black layout's visibility as it is and only sets the background,
            // corner color and white text.
            case 3:
                this.bgView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                this.roundedLayout.setRoundedCorners(3);
                this.roundedLayout.setCornerColor(3, getResources().getColor(R.color.black));
                applyTextColor(getContext().getResources().getColor(R.color.white));
                return;
            default:
                return;
        }
    }

    /**
     * Assumes each row's first child is an ImageView and its second a TextView, tinting the icon
     * and coloring the label; the lock and problem rows are not changed here.
     */
    private void applyTextColor(int color) {
        ((ImageView) edgeSettingLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) edgeSettingLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) eqLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) eqLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) sleepLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) sleepLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) libLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) libLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) songCutLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) songCutLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) recordLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) recordLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) fadeLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) fadeLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) adsLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) adsLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) policyLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) policyLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) feedbackLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) feedbackLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) rateLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) rateLayout.getChildAt(1)).setTextColor(color);
        ((ImageView) shareLayout.getChildAt(0)).setColorFilter(color);
        ((TextView) shareLayout.getChildAt(1)).setTextColor(color);
    }

    /**
     * Listener for the service switch; setChecked on a switch whose state changes calls this
     * listener again, which the branches rely on.
     */
    private void toggleService(CompoundButton buttonView, boolean isChecked) {
        // Turning on without overlay permission asks for it and flips the switch back; that flip
        // re-enters here with false, so SERVICE_ON is stored false, MainService is stopped and the
        // notification switch is cleared too.
        if (isChecked && !OverlayPermission.canDrawOverlays(getContext())) {
            requestOverlayPermission();
            this.enableSwitch.setChecked(false);
        } else if (!isChecked) {
            this.enableSwitch.setChecked(false);
            SettingsStore.putString(getActivity(), "SERVICE_ON", "false");
            getActivity().stopService(new Intent(getContext(), MainService.class));
            this.notiSwitch.setChecked(false);
        } else {
            SettingsStore.putString(getActivity(), "SERVICE_ON", "true");
            this.enableSwitch.setChecked(true);
            // If the notification switch was off, this runs toggleNotiService(true), which stores
            // NOTI_SERVICE and starts MainService with that action before the plain start below.
            this.notiSwitch.setChecked(true);
            getActivity().startService(new Intent(getContext(), MainService.class));
        }
    }

    /**
     * Listener for the notification switch; setting the switch to the state it already has does
     * not call back, so the setChecked calls here do not recurse.
     */
    private void toggleNotiService(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            this.notiSwitch.setChecked(false);
            SettingsStore.putString(getContext(), "NOTI_SERVICE", "false");
            Intent intent = new Intent();
            intent.setAction("NOTI_SERVICE");
            // Turning off only sends a NOTI_SERVICE broadcast, whereas turning on starts
            // MainService with that action so the service is started if it is not running.
            getActivity().sendBroadcast(intent);
        } else {
            this.notiSwitch.setChecked(true);
            SettingsStore.putString(getContext(), "NOTI_SERVICE", "true");
            Intent intent = new Intent(getContext(), MainService.class);
            intent.setAction("NOTI_SERVICE");
            getActivity().startService(intent);
        }
    }

    /**
     * Opens the system overlay-permission screen with request code 1993; on API 23 exactly, an
     * explanation dialog comes first and the screen opens only from its Ok button.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                dialogBuilder.setIcon(R.mipmap.ic_launcher);
                dialogBuilder.setTitle(getResources().getString(R.string.request_permission));
                dialogBuilder.setMessage(getResources().getString(R.string.request_permission_android6));
                dialogBuilder.setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());
                dialogBuilder.setPositiveButton("Ok", (dialog, id) -> {
                    EdgeSettingFragment.this.startActivityForResult(OverlayPermission.getManageOverlayIntent(EdgeSettingFragment.this.getContext(), EdgeSettingFragment.this.getActivity().getPackageName()), 1993);
                    dialog.dismiss();
                });
                dialogBuilder.create();
                dialogBuilder.show();
                return;
            } catch (Exception e) {
                return;
            }
        }

        // Every API level other than 23 goes straight to the permission screen.
        this.startActivityForResult(OverlayPermission.getManageOverlayIntent(this.getContext(), this.getActivity().getPackageName()), 1993);

    }

    /**
     * Shows the running countdown when MainService reports seconds left, and otherwise a seek bar
     * in minutes to set a new timer.
     */
    public void showSleepTimerDialog() {
        if (MainService.remainingPauseSeconds > 0) {
            // Any pending tick is removed before posting again, so only one countdown chain runs.
            handler.removeCallbacks(timerRunnable);
            timerSeconds = MainService.remainingPauseSeconds;
            // post runs the runnable at once, so it decrements straight away: with 120 seconds
            // left, the dialog first shows 119.
            handler.post(timerRunnable);
            View timerLayout = getLayoutInflater().inflate(R.layout.dialog_timer, null);
            ((LinearLayout) timerLayout.findViewById(R.id.settime_layout)).setVisibility(View.GONE);
            ((LinearLayout) timerLayout.findViewById(R.id.time_count_layout)).setVisibility(View.VISIBLE);
            ((LinearLayout) timerLayout.findViewById(R.id.button_on_service)).setVisibility(View.GONE);
            // Stored so timerRunnable can write each tick into this dialog.
            timerText = (TextView) timerLayout.findViewById(R.id.text_view_timer_dialog);
            new AlertDialog.Builder(getContext())
                    .setView(timerLayout)
                    .setPositiveButton(R.string.stop, (dialog, id) -> cancelSleepTimer(dialog, id))
                    .setNegativeButton(android.R.string.no, (dialog, id) -> doNothing(dialog, id))
                    .show();
        } else {
            View setTimeLayout = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);
            SeekBar seekBar = (SeekBar) setTimeLayout.findViewById(R.id.seekbar_set_time_sleep);
            final TextView titleView = (TextView) setTimeLayout.findViewById(R.id.title);
            // The title follows the seek bar, e.g. progress 15 shows "Set time pause: 15 min".
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    titleView.setText("Set time pause: " + progress + " min");
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Ok starts a timer from the seek bar's progress; Cancel only closes the dialog.
            new AlertDialog.Builder(getContext())
                    .setView(setTimeLayout)
                    .setPositiveButton(R.string.ok, (dialog, id) -> startSleepTimer(seekBar, dialog, id))
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> dismissDialog(dialog, id))
                    .show();
        }
    }

    /**
     * Stops the local countdown and sends -1 as INTENT_SET_TIME to MainService.
     */
    private void cancelSleepTimer(DialogInterface dialog, int id) {
        handler.removeCallbacks(timerRunnable);
        timerSeconds = 0;
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", -1);
        getContext().startService(intent);
    }

    /**
     * Used for the countdown dialog's negative button; the dialog still closes, since AlertDialog
     * buttons dismiss it after their listener runs.
     */
    private static void doNothing(DialogInterface dialog, int id) {
    }

    /**
     * Sends the chosen duration in seconds to MainService with the SET_TIME_PAUSE action and
     * starts the local countdown.
     */
    private void startSleepTimer(SeekBar seekBar, DialogInterface dialog, int id) {
        // The seek bar is in minutes, so progress 15 gives 900 seconds.
        timerSeconds = seekBar.getProgress() * 60;
        // 0 minutes sets no timer (MainService cancels on it); a count from 0 would never end.
        if (timerSeconds > 0) {
            handler.post(timerRunnable);
        }
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", timerSeconds);
        getContext().startService(intent);
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Ticks once a second on handler: it decrements timerSeconds, shows the time left if a
     * countdown dialog exists, and pauses playback at zero.
     */
    private Runnable timerRunnable = new Runnable() {
        public void run() {
            EdgeSettingFragment.this.timerSeconds--;
            if (EdgeSettingFragment.this.timerText != null) {
                EdgeSettingFragment.this.timerText.setText(TimeFormatter.formatDuration(EdgeSettingFragment.this.getContext(), EdgeSettingFragment.this.timerSeconds));
            }
            // The next tick is posted before the zero check so that removeCallbacks below can
            // cancel it; from 3 the ticks show 2, 1, 0, then pause and stop.
            EdgeSettingFragment.this.handler.postDelayed(this, 1000);
            if (EdgeSettingFragment.this.timerSeconds == 0) {
                // Playback is paused only when the app reports ready; the toast shows either way.
                if (EdgeSettingFragment.this.app.isReady()) {
                    EdgeSettingFragment.this.app.getPlaybackHandler().pause();
                }
                Toast.makeText(EdgeSettingFragment.this.getContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                EdgeSettingFragment.this.handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Shows a switch seeded from SHOW_ON_LOCK that is saved only when Ok is pressed.
     */
    private void showLockScreenDialog() {
        View dialogView = View.inflate(getContext(), R.layout.lock_screen_dialog, null);
        final Switch aSwitch = (Switch) dialogView.findViewById(R.id.button_lock_screen);
        aSwitch.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setPositiveButton(R.string.ok_caps, (dialog, id) -> applyLockScreen(aSwitch, dialog, id))
                .setView(dialogView);
        builder.create();
        builder.show();
    }

    /**
     * Lock-screen display is stored as on only while SERVICE_ON is true; otherwise it is stored as
     * off and a hint toast is shown.
     */
    private void applyLockScreen(Switch aSwitch, DialogInterface dialog, int id) {
        if (aSwitch.isChecked()) {
            if (SettingsStore.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, true);
            } else {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false);
                Toast.makeText(getContext(), getResources().getString(R.string.lock_need_guide), Toast.LENGTH_LONG).show();
            }
        } else {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false);
        }
        dialog.dismiss();
    }

    private void showFadeVolumeDialog() {
        View dialogView = View.inflate(getContext(), R.layout.fade_volume_dialog, null);
        final Switch aSwitch = (Switch) dialogView.findViewById(R.id.button_fade_effect);
        aSwitch.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setPositiveButton(R.string.ok_caps, (dialog, id) -> applyFadeVolume(aSwitch, dialog, id))
                .setView(dialogView);
        builder.create();
        builder.show();
    }

    /**
     * Stores the switch state as FADE_VOLUME_EFFECT and closes the dialog.
     */
    private static void applyFadeVolume(Switch aSwitch, DialogInterface dialog, int id) {
        if (aSwitch.isChecked()) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, true);
        } else {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false);
        }
        dialog.dismiss();
    }

    /**
     * Shows a fixed help layout with a single Ok button.
     */
    private void showProblemDialog() {
        View dialogView = View.inflate(getContext(), R.layout.common_problem_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setPositiveButton("Ok", (dialog, id) -> closeDialog(dialog, id))
                .setView(dialogView);
        builder.create();
        builder.show();
    }

    private static void closeDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }


    /**
     * Routes each row by its view id: feature screens open through adManager with NEW_TASK, and
     * the rest open dialogs or call the host activity.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.edge_setting_layout:
                intent = new Intent(getContext(), EdgeCustomSetting.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adManager.openActivity(intent);
                break;
            case R.id.eq_layout:
                intent = new Intent(getContext(), EqualizerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adManager.openActivity(intent);
                break;
            case R.id.sleep_layout:
                showSleepTimerDialog();
                break;
            case R.id.lib_layout:
                intent = new Intent(getContext(), ScanMusicLibrary.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adManager.openActivity(intent);
                break;
            case R.id.songcut_layout:
                intent = new Intent(getContext(), RingdroidSelectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adManager.openActivity(intent);
                break;
            case R.id.record_layout:
                intent = new Intent(getContext(), RecordActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adManager.openActivity(intent);
                break;
            case R.id.fade_layout:
                showFadeVolumeDialog();
                break;
            case R.id.lock_layout:
                showLockScreenDialog();
                break;
            // These ads, feedback and rate rows cast the host to SSmusicActivity, so the fragment
            // must be hosted by that activity.
            case R.id.ads_layout:
                ((SSmusicActivity) getActivity()).showRemoveAdsDialog();
                break;
            case R.id.policy_layout:
                openPolicy();
                break;
            case R.id.feedback_layout:
                ((SSmusicActivity) getActivity()).showFeedbackDialog();
                break;
            case R.id.problem_layout:
                showProblemDialog();
                break;
            case R.id.rate_layout:
                ((SSmusicActivity) getActivity()).showRateDialog();
                break;
            // Jumps the scroll view to the bottom of the list.
            case R.id.full_scroll:
                scrollView.fullScroll(View.FOCUS_DOWN);
                break;
            // Shares a plain-text store link built from this app's package name through the system
            // send chooser.
            case R.id.share_layout:
                Intent sendIntent = new Intent();
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.setAction("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
                startActivity(sendIntent);
                break;

            default:
                break;
        }

    }

}
