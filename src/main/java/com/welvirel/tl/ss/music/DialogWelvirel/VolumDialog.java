/*
 * Overlay with a seek bar tied to the music stream's volume. The bar's range and position come
 * from AudioManager when the view is built, and each progress change sets the stream volume at
 * once. An optional OK text hides the overlay with INVISIBLE, and a tap on the root hides it with
 * GONE.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;

public class VolumDialog extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    View rootView;
    AudioManager audioManager;
    boolean showOkButton = true;

    public VolumDialog(Context context) {
        super(context);
        initView();
    }

    public VolumDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VolumDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /**
     * showOkButton is assigned before initView because initView reads it; the other constructors
     * keep the default of true.
     */
    public VolumDialog(Context context, boolean showOkButton) {
        super(context);
        this.showOkButton = showOkButton;
        initView();
    }

    private void initView() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


        rootView = inflate(getContext(), R.layout.sv_volume_dialog, this);

        SeekBar seekBar = rootView.findViewById(R.id.volume_seekbar_sv);
        TextView textVolumOk = rootView.findViewById(R.id.text_ok_volum);

        if (!showOkButton) {
            textVolumOk.setVisibility(GONE);
        }
        textVolumOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.setVisibility(INVISIBLE);
            }
        });

        seekBar.setMax(maxVolume);
        // The position is set before the listener is attached, so this initial setProgress writes
        // no volume back.
        seekBar.setProgress(currentVolume);
        seekBar.setOnSeekBarChangeListener(this);

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.setVisibility(GONE);
            }
        });
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                progress, 0);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
