/*
 * Wraps the skin_preview_edge_main_screen layout in a RelativeLayout so it can be created from
 * code or XML. Every constructor stores the context before inflating, because inflation uses that
 * field.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ssms.slc.oneui3.R;

public class EdgeMainLayout extends RelativeLayout {

    Context context;
    View root;

    public EdgeMainLayout(Context context) {
        super(context);
        this.context = context;
        inflateLayout();
    }

    public EdgeMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout();
    }

    public EdgeMainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflateLayout();
    }

    /**
     * The layout's children are attached to this view itself, and root holds the returned view.
     */
    private void inflateLayout() {
        root = inflate(context, R.layout.skin_preview_edge_main_screen, this);
    }

}
