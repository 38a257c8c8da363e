/*
 * Wraps the fragment_playlist_pager_fill_pro_mini layout in a RelativeLayout usable from code or
 * XML. Every constructor records the context before inflating, because the inflation call depends
 * on that field.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ssms.slc.oneui3.R;

public class NowPlayingLayout extends RelativeLayout {

    Context context;
    View root;

    public NowPlayingLayout(Context context) {
        super(context);
        this.context = context;
        inflateLayout();
    }

    public NowPlayingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout();
    }

    public NowPlayingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflateLayout();
    }

    /**
     * The inflated children are attached directly under this view; no child is looked up or bound
     * here.
     */
    private void inflateLayout() {
        root = inflate(context, R.layout.fragment_playlist_pager_fill_pro_mini, this);
    }

}
