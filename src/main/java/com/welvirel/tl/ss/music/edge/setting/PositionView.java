/*
 * A settings panel that places the edge handle shown by MainService. Three seek bars set its
 * vertical position, width and height, two radio buttons pick the screen side, and a colour slider
 * sets its colour. When the view is built, stored values are loaded into the controls. After that,
 * each change is written to SettingsStore and pushed into the service's shared static window
 * parameters and views. Failures are caught, so the panel still saves settings when the service is
 * not running. Bar values are only buffered while dragging and are applied when the bar is
 * released.
 */
package com.welvirel.tl.ss.music.edge.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.ssms.slc.oneui3.R;

public class PositionView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    View root;
    private SeekBar positionBar;
    private SeekBar widthBar;
    private SeekBar heightBar;
    private RadioButton rightButton;
    private RadioButton leftButton;
    ColorSeekBar colorSlider;

    /**
     * Derived values are computed in onProgressChanged and read in onStopTrackingTouch; the
     * progress fields keep the raw bar values so they can be restored later.
     */
    private float positionPx;
    private int positionProgress;
    private float widthDp;
    private int widthProgress;
    private float heightDp;
    private int heightProgress;

    /**
     * Width in dp at full progress: progress 100 gives 13 dp, and progress 50 gives 6.5 dp, which
     * is saved as 6 after the int cast.
     */
    private final int maxWidth = 13;
    /**
     * Height in dp at full progress: progress 100 gives 150 dp, and progress 20 gives 30 dp.
     */
    private final int maxHeight = 150;



    public PositionView(Context context) {
        super(context);
        initViews();
    }

    public PositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    private void initViews() {
        // With this view passed as the parent, the layout is attached here and the returned root
        // is this view, so the lookups below search its children.
        this.root = inflate(getContext(), R.layout.setting_position_view, this);
        positionBar = (SeekBar) root.findViewById(R.id.set_position);
        widthBar = (SeekBar) root.findViewById(R.id.set_width);
        heightBar = (SeekBar) root.findViewById(R.id.set_height);
        rightButton = (RadioButton) root.findViewById(R.id.set_right);
        leftButton = (RadioButton) root.findViewById(R.id.set_left);

        colorSlider = root.findViewById(R.id.colorSlider);



        // The bars' listener only keeps the values a release saves, so it sees the restore. The
        // other listeners are attached after it, so restoring the buttons and colour does not send
        // service intents or write settings back.
        positionBar.setOnSeekBarChangeListener(this);
        widthBar.setOnSeekBarChangeListener(this);
        heightBar.setOnSeekBarChangeListener(this);
        loadSettings();



        // Each button unchecks the other when it becomes checked. That fires the other handler
        // with false, which does nothing, so only one intent is sent per switch.
        rightButton.setOnCheckedChangeListener((buttonView, isChecked) -> onRightCheckedChanged(buttonView,isChecked));
        leftButton.setOnCheckedChangeListener((buttonView, isChecked) -> onLeftCheckedChanged(buttonView,isChecked));
        colorSlider.setOnColorChangeListener(
                (bar, alpha, color) -> {applyEdgeColor(bar,alpha,color);}
        );

    }

    private void applyEdgeColor(int bar, int alpha, int color) {
        // The colour is saved before the handle is coloured, which throws when the service view is
        // not running; the handle takes the saved colour when it is next made.
        try {
            SettingsStore.putInt(getContext(),"SET_EDGE_COLOR",color);
            // The two slider positions are stored so that loadSettings can put the slider handles
            // back; the colour value itself is what the handle uses.
            SettingsStore.putInt(getContext(),"SET_EDGE_COLOR_POS",bar);
            SettingsStore.putInt(getContext(),"SET_EDGE_COLOR_A_POS",alpha);
            ((GradientDrawable) MainService.swipeServiceView.leftEdge.getBackground()).setColor(color);
            ((GradientDrawable) MainService.swipeServiceView.rightEdge.getBackground()).setColor(color);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The direction is saved before the intent is sent, so the choice survives even if starting
     * the service throws.
     */
    private void onLeftCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            rightButton.setChecked(false);
            SettingsStore.putString(getContext(),"SET_EDGE_DIRECTION","left");
            try {
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("ACTION_LEFT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * The setProgress calls below also run onProgressChanged, so the buffered fields hold the
     * restored values. A bar with no stored value keeps its layout default, and its fields stay
     * zero until it moves.
     */
    private void loadSettings() {
        try {
            // -1993 marks a setting that has not been stored yet

            if (SettingsStore.getInt(getContext(), "SEE_BAR_POS_VALUE") != -1993) {
                positionBar.setProgress((SettingsStore.getInt(getContext(), "SEE_BAR_POS_VALUE")));
            }

            if (SettingsStore.getInt(getContext(), "SEE_BAR_WIDTH_VALUE") != -1993) {
                widthBar.setProgress((SettingsStore.getInt(getContext(), "SEE_BAR_WIDTH_VALUE")));
            }

            if (SettingsStore.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE") != -1993) {
                heightBar.setProgress((SettingsStore.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE")));
            }
            // Any stored value other than "right", compared without regard to case, selects the
            // left side.
            if (SettingsStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")){
                rightButton.setChecked(true);
                leftButton.setChecked(false);
            }
            else {
                rightButton.setChecked(false);
                leftButton.setChecked(true);
            }
            // The stored colour acts as the marker for both slider positions. If it was never
            // saved, both handles start at 50.
            if (SettingsStore.getInt(getContext(), "SET_EDGE_COLOR") != -1993) {
                colorSlider.setColorBarPosition((SettingsStore.getInt(getContext(), "SET_EDGE_COLOR_POS")));
                colorSlider.setAlphaBarPosition((SettingsStore.getInt(getContext(), "SET_EDGE_COLOR_A_POS")));
            }
            else {
                colorSlider.setColorBarPosition(50);
                colorSlider.setAlphaBarPosition(50);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRightCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            leftButton.setChecked(false);
            SettingsStore.putString(getContext(),"SET_EDGE_DIRECTION","right");
            try {
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("ACTION_RIGHT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Example: progress 40 on a screen 2400 px tall gives positionPx 960, and width progress 50
     * gives widthDp 6.5. Position is kept in pixels of the real screen height, while width and
     * height are kept in dp.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.set_position) {
            positionProgress = progress;
            positionPx = (progress / 100f) * MainService.getRealScreenSize(getContext()).y;
        }

        if (seekBar.getId() == R.id.set_width) {
            widthProgress = progress;
            widthDp = (progress / 100f) * maxWidth;
        }

        if (seekBar.getId() == R.id.set_height) {
            heightProgress = progress;
            heightDp = (progress / 100f) * maxHeight;
        }

    }

    /**
     * While the width bar is touched, the edge background is made fully opaque and visible so the
     * width can be seen; onStopTrackingTouch fades it out again.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.set_width) {
            try {
                MainService.swipeServiceView.edgeBackground.setAlpha(1);
                MainService.swipeServiceView.edgeBackground.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On release, each bar stores its derived value, cut to an int, together with its raw
     * progress, then resizes or moves the service window.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.set_position) {
            // Saving comes before the try, so the setting is kept even when the service's static
            // fields are not set.
            SettingsStore.putInt(getContext(), "SET_EDGE_POS",(int) positionPx);
            SettingsStore.putInt(getContext(), "SEE_BAR_POS_VALUE",positionProgress );
            try {
                MainService.edgeParams.y = (int) positionPx;
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (seekBar.getId() == R.id.set_width) {
            SettingsStore.putInt(getContext(), "SET_EDGE_WIDTH", (int) widthDp);
            SettingsStore.putInt(getContext(), "SEE_BAR_WIDTH_VALUE", widthProgress);
            try {
                // This fade over 1000 ms undoes the forced visibility set in onStartTrackingTouch.
                MainService.swipeServiceView.edgeBackground.animate().alpha(0).setDuration(1000);

                // The stored width stays in dp; it is turned into pixels only when it is applied
                // to the window parameters.
                MainService.edgeParams.width= DisplayUtils.dpToPx(getContext(),widthDp);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (seekBar.getId() == R.id.set_height) {
            SettingsStore.putInt(getContext(), "SET_EDGE_HEIGHT",(int) heightDp);
            SettingsStore.putInt(getContext(), "SEE_BAR_HEIGHT_VALUE", heightProgress);
            try {

                // The window height is converted from dp here in the same way, so a stored 30 dp
                // height is applied as its pixel equivalent for this screen.
                MainService.edgeParams.height= DisplayUtils.dpToPx(getContext(),heightDp);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
