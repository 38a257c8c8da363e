/*
 * Draws the slim edge handle that MainService shows once the edge panel has slid away. After
 * inflating its layout into itself, it shows only the handle on the side stored in
 * SET_EDGE_DIRECTION and tints both handles with the stored edge colour.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.ssms.slc.oneui3.R;

public class SwipeServiceView extends RelativeLayout {
    public View rightEdge;
    public View leftEdge;
    public View edgeBackground;

    public SwipeServiceView(Context context) {
        super(context);
        initialize();
    }

    public SwipeServiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SwipeServiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }


    private void initialize() {
        // init content
        View view = inflate(getContext(), R.layout.swipe_service_view, this);

        leftEdge = view.findViewById(R.id.edg_left);
        rightEdge = view.findViewById(R.id.edg_right);
        edgeBackground = view.findViewById(R.id.edg_bg);

        // Only the value "right" shows the right handle; any other stored value shows the left
        // one. The setting is read once, at construction.
        if (SettingsStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            rightEdge.setVisibility(VISIBLE);
            leftEdge.setVisibility(GONE);

        } else {
            rightEdge.setVisibility(GONE);
            leftEdge.setVisibility(VISIBLE);
        }

        applyEdgeColor();

    }

    /**
     * Both handles are tinted, including the hidden one. The casts require each handle's
     * background to be a GradientDrawable.
     */
    private void applyEdgeColor() {
        // -1993 marks an unset edge color
        int intColor = SettingsStore.getInt(getContext(), "SET_EDGE_COLOR");
        if (intColor != -1993) {
            GradientDrawable leftBg = (GradientDrawable) leftEdge.getBackground();
            leftBg.setColor(intColor);

            GradientDrawable rightBg = (GradientDrawable) rightEdge.getBackground();
            rightBg.setColor(intColor);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);

    }
}
