/*
 * Builds a compound view from the skin_preview_edge_mini layout and exposes its song title text
 * and its next, play/pause and back images as public fields for callers to fill or bind. Each
 * constructor stores the context before calling initViews, because inflation uses that field.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;

public class EdgeLayout extends RelativeLayout {

    Context context;
    View root;
    public ImageView nextButton, playPauseButton, backButton;
    View shapeView;

    public TextView songTitle;

    public EdgeLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public EdgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public EdgeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Inflating with this as the root attaches the layout's children to this view, so the
     * findViewById lookups below search those children; an id missing from the layout leaves its
     * field null.
     */
    private void initViews() {
        root = inflate(context, R.layout.skin_preview_edge_mini, this);

        shapeView = root.findViewById(R.id.shape_edg);

        songTitle = (TextView) findViewById(R.id.text_song_edg);

        nextButton = (ImageView) findViewById(R.id.image_next);

        playPauseButton = (ImageView) findViewById(R.id.image_playpause);

        backButton = (ImageView) findViewById(R.id.image_back);
    }

}
