/*
 * Wraps the skin_preview_music_mini layout in a RelativeLayout usable from code or XML. Each
 * constructor saves the context first, because inflateLayout reads that field.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ssms.slc.oneui3.R;

public class MusicLayout extends RelativeLayout {

    Context context;
    View root;

    public MusicLayout(Context context) {
        super(context);
        this.context = context;
        inflateLayout();
    }

    public MusicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout();
    }

    public MusicLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflateLayout();
    }

    /**
     * Inflates with this view as parent, so the layout's children become its children and root
     * refers to this view.
     */
    private void inflateLayout() {
        root = inflate(context, R.layout.skin_preview_music_mini, this);
    }

}
