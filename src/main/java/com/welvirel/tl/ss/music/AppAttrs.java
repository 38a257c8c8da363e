package com.welvirel.tl.ss.music;

import com.ssms.slc.oneui3.R;

/**
 * The custom view attributes (values/attrs_main.xml) grouped per view, in the index order the
 * views read them with TypedArray; each array is in ascending attribute id order, as
 * obtainStyledAttributes needs.
 */
public class AppAttrs {

    /**
     * Views read each array by index, so reordering or inserting an entry shifts every later
     * index. Entries must also stay in ascending id order.
     */
    public static class VisualizerStyleable {
        /** 0 variable height. */
        public static final int[] MyVisuaView = {R.attr.avVariableHeight};
        /** 1 density, 2 position, 3 amplitude, 4 speed, 5 style, 6 stroke width (0 is not read). */
        public static final int[] BaseVisualizer = {R.attr.avUnused, R.attr.avDensity, R.attr.avPosition,
                R.attr.avAmplitude, R.attr.avSpeed, R.attr.avStyle, R.attr.avStrokeWidth};
        /** 0 background colour, 1 ball radius, 2 text colour, 3 scale, 4 radius. */
        public static final int[] WaveSideBarView = {R.attr.sidebarBackgroundColor, R.attr.sidebarBallRadius,
                R.attr.sidebarTextColor, R.attr.sidebarMaxOffset, R.attr.sidebarRadius};
    }
}
