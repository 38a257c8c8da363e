/*
 * Overlay view for a timed pause. It offers ten preset durations from 5 to 120 minutes, or a
 * running countdown when one is active. Clicking a preset clears the other highlights, marks that
 * preset pink, stores its length in seconds and writes it into the title. OK sends SET_TIME_PAUSE
 * with those seconds to MainService, and Stop sends -1. show() reads
 * MainService.remainingPauseSeconds to decide between the countdown panel and the picker, and
 * timerView is kept in a static field.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.music.edge.service.MainService;
import com.ssms.slc.oneui3.R;

public class SetTimePauseDialog extends RelativeLayout implements View.OnClickListener{

    /**
     * The ten preset buttons. Adding another one means wiring it in initViews, resetButtonColors
     * and onClick.
     */
    private TextView        btn5Min,btn10Min,btn15Min,btn20Min,btn30Min,btn40Min,btn60Min,btn80Min,btn100Min,btn120Min;
    View rootView;
    /**
     * Static, so it refers to the countdown text view of whichever instance ran initViews last.
     * Code elsewhere can reach it without a reference to the dialog.
     */
    public static TextView timerView;
    private TextView stopButton, noButton,cancelButton,okButton;
    private TextView titleText;
    /**
     * The picked duration in seconds. It stays 0 until a preset is clicked and keeps its value
     * across show and hide, so OK sends the most recent pick.
     */
    private int selectedSeconds;
    LinearLayout setTimeLayout,timeCountLayout;
    public SetTimePauseDialog(Context context) {
        super(context);
        initViews();
    }

    public SetTimePauseDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SetTimePauseDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        // Inflating with this view as the root attaches the layout to it and returns this view.
        // Hiding rootView therefore hides the whole overlay.
        rootView          = inflate(getContext(), R.layout.dialog_timer,this);
        setTimeLayout     = rootView.findViewById(R.id.settime_layout);
        timeCountLayout   = rootView.findViewById(R.id.time_count_layout);
        timerView         = rootView.findViewById(R.id.text_view_timer_dialog);
        titleText         = rootView.findViewById(R.id.title_set_time);
        btn5Min           = rootView.findViewById(R.id.m5);
        btn10Min          = rootView.findViewById(R.id.m10);
        btn15Min          = rootView.findViewById(R.id.m15);
        btn20Min          = rootView.findViewById(R.id.m20);
        btn30Min          = rootView.findViewById(R.id.m30);
        btn40Min          = rootView.findViewById(R.id.m40);
        btn60Min          = rootView.findViewById(R.id.m60);
        btn80Min          = rootView.findViewById(R.id.m80);
        btn100Min         = rootView.findViewById(R.id.m100);
        btn120Min         = rootView.findViewById(R.id.m120);
        stopButton        = rootView.findViewById(R.id.stop_dialog);
        noButton          = rootView.findViewById(R.id.no_dialog);
        cancelButton      = rootView.findViewById(R.id.cancle_dialog);
        okButton          = rootView.findViewById(R.id.ok_dialog);

        stopButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        btn5Min.setOnClickListener(this);
        btn10Min.setOnClickListener(this);
        btn15Min.setOnClickListener(this);
        btn20Min.setOnClickListener(this);
        btn30Min.setOnClickListener(this);
        btn40Min.setOnClickListener(this);
        btn60Min.setOnClickListener(this);
        btn80Min.setOnClickListener(this);
        btn100Min.setOnClickListener(this);
        btn120Min.setOnClickListener(this);

        // A tap that reaches the root itself hides the overlay with GONE, whereas the dialog
        // buttons use INVISIBLE.
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SetTimePauseDialog.this.hide();
            }
        });
    }

    /**
     * Sets every preset back to white, so that after a click only the chosen preset is pink.
     */
    private void resetButtonColors() {
        btn5Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        btn10Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        btn15Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        btn20Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        btn30Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        btn40Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        btn60Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        btn80Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        btn100Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        btn120Min.setBackgroundColor(getContext().getResources().getColor(R.color.white));

    }

    /**
     * A positive remainingPauseSeconds means a timer is running, so the countdown replaces the
     * picker; zero or a negative value shows the picker. INVISIBLE keeps the hidden panel's space
     * in the layout.
     */
    public void show() {
        rootView.setVisibility(View.VISIBLE);
        if(MainService.remainingPauseSeconds> 0){
            timeCountLayout.setVisibility(View.VISIBLE);
            setTimeLayout.setVisibility(View.INVISIBLE);
        }
        else{
            timeCountLayout.setVisibility(View.INVISIBLE);
            setTimeLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }
    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            // No and Cancel only hide the overlay and send nothing to the service.
            case R.id.no_dialog:
            case R.id.cancle_dialog:
                rootView.setVisibility(View.INVISIBLE);
                break;
            // Sends SET_TIME_PAUSE with the picked seconds in INTENT_SET_TIME. If no preset has
            // been clicked yet, the value is 0.
            case R.id.ok_dialog:
                rootView.setVisibility(View.INVISIBLE);
                i = new Intent(getContext(),MainService.class);
                i.setAction("SET_TIME_PAUSE");
                i.putExtra("INTENT_SET_TIME",selectedSeconds);
                getContext().startService(i);

                break;
            // Stop uses the same action and extra, with -1 in place of a duration.
            case R.id.stop_dialog:
                rootView.setVisibility(View.INVISIBLE);
                i = new Intent(getContext(),MainService.class);
                i.setAction("SET_TIME_PAUSE");
                i.putExtra("INTENT_SET_TIME",-1);
                getContext().startService(i);
                break;
            // Every preset case follows one pattern: clear all highlights, mark its own button,
            // store minutes times 60, and append the minute count to the title between spaces.
            // Here 5 minutes gives 300 seconds.
            case R.id.m5:
                resetButtonColors();
                btn5Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 5 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 5 " +getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m10:
                resetButtonColors();
                btn10Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 10 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 10 " +getContext().getResources().getString(R.string.time_min));
                break;
            // 15 minutes gives 900 seconds.
            case R.id.m15:
                resetButtonColors();
                btn15Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 15 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 15 " +getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m20:
                resetButtonColors();
                btn20Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 20 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 20 " +getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m30:
                resetButtonColors();
                btn30Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 30 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 30 " +getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m40:
                resetButtonColors();
                btn40Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 40 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 40 " +getContext().getResources().getString(R.string.time_min));
                break;
            // 60 minutes gives 3600 seconds.
            case R.id.m60:
                resetButtonColors();
                btn60Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 60 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 60 " +getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m80:
                resetButtonColors();
                btn80Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 80 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 80 " +getContext().getResources().getString(R.string.time_min));
                break;
            case R.id.m100:
                resetButtonColors();
                btn100Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 100 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 100 " +getContext().getResources().getString(R.string.time_min));
                break;
            // 120 minutes gives 7200 seconds, the largest preset.
            case R.id.m120:
                resetButtonColors();
                btn120Min.setBackgroundColor(getContext().getResources().getColor(R.color.pink));
                selectedSeconds = 120 * 60;
                titleText.setText(getContext().getResources().getString(R.string.set_time_pause) + " 120 " +getContext().getResources().getString(R.string.time_min));
                break;
        }
    }
}
