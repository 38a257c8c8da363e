/*
 * Scales an item uniformly around its centre so that it shrinks linearly as it moves away from the
 * selected position. The Builder sets the smallest and largest scale and works out the step
 * between them when build is called.
 */
package com.welvirel.tl.ss.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer implements ItemTransformer {
    private Pivot pivotX = Pivot.HorizontalAlignment.CENTER.createPivot();
    private Pivot pivotY = Pivot.VerticalAlignment.CENTER.createPivot();
    private float minScale = 0.8f;
    private float scaleDelta = 0.2f;

    @Override
    public void transformItem(View item, float position) {
        pivotX.applyPivot(item);
        pivotY.applyPivot(item);
        final float scale;
        // Example with the defaults: position 0 gives 0.8 + 1 * 0.2 = 1.0, position 0.5 gives 0.9
        // and position 1 gives 0.8. Beyond 1 the scale keeps falling, so position 2 gives 0.6.
        float scrollPosition = 1f - Math.abs(position);
        scale = minScale + scrollPosition * scaleDelta;
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private ScaleTransformer transformer = new ScaleTransformer();
        private float maxScale = 1f;

        public Builder setMinScale(float minScale) {
            transformer.minScale = minScale;
            return this;
        }

        public ScaleTransformer build() {
            // scaleDelta is computed only here, so setMinScale and setMaxScale can be called in
            // either order, but both must come before build.
            transformer.scaleDelta = maxScale - transformer.minScale;
            return transformer;
        }

        public Builder setMaxScale(float maxScale) {
            this.maxScale = maxScale;
            return this;
        }
    }
}
