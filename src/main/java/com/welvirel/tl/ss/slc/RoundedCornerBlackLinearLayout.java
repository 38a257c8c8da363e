package com.welvirel.tl.ss.slc;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The rounded-corner layout with black corners, laid under the coloured one.
 */
public class RoundedCornerBlackLinearLayout extends RoundedCornerLinearLayout {

    public RoundedCornerBlackLinearLayout(Context context) {
        super(context);
    }

    public RoundedCornerBlackLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opaque black in place of the base class's opaque white. It is called from the base
     * constructor, so it must not rely on this class's own fields.
     */
    @Override
    int defaultCornerColor() {
        return 0xFF000000;
    }
}
