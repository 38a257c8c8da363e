/*
 * Dialog that lets the user choose one-song, all-songs or A–B range repeat together with a repeat
 * count. A range seek bar spanning the current track's duration takes the place of a placeholder
 * seek bar in the layout. It starts from the saved A–B points or from the whole track, and its
 * listener keeps rangeStart and rangeEnd current. On confirm, the inputs are checked, then the
 * count, NEED_COUNT and the mode code go into Preferences, an A–B range goes to the music service,
 * and MusicService is started with ACTION_REPEAT.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.RangeSeekBar;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.services.MusicService;
import com.ssms.slc.oneui3.R;

public class CustomRepeatDialog extends DialogFragment implements View.OnClickListener {
    private RelativeLayout oneLayout,allLayout,abLayout,rangeLayout;
    private EditText repeatCountInput;
    private RadioButton  oneRadio,allRadio, abRadio;
    private TextView startTimeText,endTimeText;

    private RangeSeekBar<Integer> rangeSeekBar;
    private Common app;
    private SeekBar placeholderSeekBar;
    private ViewGroup container;
    /**
     * Selected A–B bounds in milliseconds of the current track, kept in step with the range seek
     * bar.
     */
    private int rangeStart,rangeEnd;
    private int duration;

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Runs from the range seek bar listener: it stores the new bounds for onRepeatConfirmed and
     * reformats both time labels.
     */
    private void onRangeChanged(RangeSeekBar rangeSeekBar, Integer minValue, Integer maxValue) {
        rangeStart = minValue.intValue();
        rangeEnd   = maxValue.intValue();
        startTimeText.setText(TimeFormatter.format((long) minValue.intValue()));
        endTimeText.setText(TimeFormatter.format((long) maxValue.intValue()));
    }

    /**
     * Checks in order that a repeat type is chosen, that the count does not match 0* (empty text,
     * 0 and 000 all fail, while 007 passes and becomes 7) and that it parses as an int. Any
     * failure shows a toast and returns before anything is saved.
     */
    private void onRepeatConfirmed(DialogInterface dialogInterface, int i) {
        if(!this.abRadio.isChecked() && !this.allRadio.isChecked() && !this.oneRadio.isChecked()){
            Toast.makeText(getContext(), "Please choose repeat type !", Toast.LENGTH_LONG).show();
            return;
        }else if(this.repeatCountInput.getText().toString().matches("0*")){
            Toast.makeText(getContext(), "Please set repeat time !", Toast.LENGTH_LONG).show();
            return;
        }
        else{
            int repeatTime = 0 ;
            try {
                // Text that passes 0* but cannot be parsed, such as 3000000000, which exceeds
                // Integer.MAX_VALUE, ends up in the catch.
                repeatTime =Integer.valueOf(this.repeatCountInput.getText().toString());
            }catch (NumberFormatException ex){
                Toast.makeText(getContext(), "Repeat time is too large !", Toast.LENGTH_LONG).show();
                return;
            }
            // The count and the NEED_COUNT flag are stored for every mode. The mode codes are 2
            // for one song, 1 for all songs and 3 for the A–B range.
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_COUNT, repeatTime);
            Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, true);
            if(this.oneRadio.isChecked()){
                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);
            }else if(this.allRadio.isChecked()){
                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
            }else if(this.abRadio.isChecked()){
                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 3);
                // Only the A–B mode pushes the selected bounds into the running music service.
                app.getMusicService().setRepeatRange(rangeStart,rangeEnd);
            }
            // ACTION_REPEAT is sent only after all preferences, and the range in A–B mode, have
            // been set.
            Intent intent = new Intent(getContext(), MusicService.class);
            intent.setAction("ACTION_REPEAT");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startService(intent);
            // The dialog is shown from NowActivity and from NowPlayingFragment's host; only
            // NowActivity has the repeat row to refresh.
            if (getActivity() instanceof NowActivity) {
                ((NowActivity) getActivity()).updateRepeatLayout();
            }
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Cast to Common to reach the music service. getMusicService must be non-null when the
        // dialog is built, because the track duration is read from it below.
        app = (Common) getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.custom_repeat);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_repeat, null);
        placeholderSeekBar = dialogView.findViewById(R.id.repeat_song_range_placeholder_seekbar);
        oneLayout = dialogView.findViewById(R.id.rp_one_layout);
        allLayout = dialogView.findViewById(R.id.rp_all_layout);
        abLayout  = dialogView.findViewById(R.id.rp_ab_layout);
        rangeLayout= dialogView.findViewById(R.id.ab_seekbar);
        oneLayout.setOnClickListener(this);
        allLayout.setOnClickListener(this);
        abLayout.setOnClickListener(this);
        oneRadio = dialogView.findViewById(R.id.radio_rp_one);
        allRadio = dialogView.findViewById(R.id.radio_rp_all);
        abRadio  = dialogView.findViewById(R.id.radio_rp_ab);

        this.repeatCountInput = dialogView.findViewById(R.id.number_time_repeat);
        this.startTimeText = dialogView.findViewById(R.id.repeat_song_range_A_time);
        this.endTimeText = dialogView.findViewById(R.id.repeat_song_range_B_time);
        // The placeholder seek bar only supplies the layout position for the range seek bar
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) placeholderSeekBar.getLayoutParams();
        // The range seek bar reuses the placeholder's parent and layout params, so it takes the
        // placeholder's position in the layout.
        container = (ViewGroup) placeholderSeekBar.getParent();
        container.removeView(placeholderSeekBar);
        this.startTimeText.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        this.endTimeText.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        duration = app.getMusicService().getMediaPlayer().getDuration();
        // Spans 0 to the current track's duration in milliseconds.
        rangeSeekBar = new RangeSeekBar(Integer.valueOf(0), Integer.valueOf(duration), getActivity().getApplicationContext());
        rangeSeekBar.setLayoutParams(layoutParams);
        container.addView(rangeSeekBar);
        // Mode 3 means an A–B repeat is already saved, so its points are read back from the
        // service and selected on the bar. Otherwise the range covers the whole track.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 3) {
            this.startTimeText.setText(TimeFormatter.format((long) app.getMusicService().getRepeatPointA()));
            this.endTimeText.setText(TimeFormatter.format((long) app.getMusicService().getRepeatPointB()));
            this.rangeStart = app.getMusicService().getRepeatPointA();
            this.rangeEnd =  app.getMusicService().getRepeatPointB();
            this.rangeSeekBar.setSelectedMinValue(rangeStart);
            this.rangeSeekBar.setSelectedMaxValue(rangeEnd);
        } else {
            this.startTimeText.setText("0:00");
            this.endTimeText.setText(TimeFormatter.format((long) duration));
            rangeStart = 0;
            rangeEnd = duration;
        }
        this.rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
            onRangeChanged(bar, minValue, maxValue);
        });
        // Both branches end here with labels formatted from rangeStart and rangeEnd.
        this.startTimeText.setText(TimeFormatter.format((long) this.rangeStart));
        this.endTimeText.setText(TimeFormatter.format((long) this.rangeEnd));

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
            onRepeatConfirmed(dialogInterface, i);
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            CustomRepeatDialog.dismissDialog(dialogInterface, i);
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each row checks its own radio button and clears the other two, so at most one is checked.
     * The range row is visible only while the A–B row is chosen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rp_all_layout:
                oneRadio.setChecked(false);
                allRadio.setChecked(true);
                abRadio.setChecked(false);
                rangeLayout.setVisibility(View.GONE);
                break;
            case R.id.rp_ab_layout:
                oneRadio.setChecked(false);
                allRadio.setChecked(false);
                abRadio.setChecked(true);
                rangeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rp_one_layout:
                oneRadio.setChecked(true);
                allRadio.setChecked(false);
                abRadio.setChecked(false);
                rangeLayout.setVisibility(View.GONE);
                break;
        }
    }
}
