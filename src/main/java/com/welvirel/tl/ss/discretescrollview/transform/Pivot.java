/*
 * Sets a view's pivot on one axis from a stored mode and value. Mode 0 targets the X pivot and
 * mode 1 the Y pivot. Value -1 means the middle of the view, -2 its far edge (its width or
 * height), and any other value is used directly as a pixel offset. The nested alignment enums pair
 * each named position with the matching mode and value. A Pivot is created once and applyPivot is
 * called on each view; it reads the view's size at that moment.
 */
package com.welvirel.tl.ss.discretescrollview.transform;

import android.view.View;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Pivot {
    private int mode;
    private int value;

    public Pivot(int mode, int value) {
        this.mode = mode;
        this.value = value;
    }

    // Reads the view's current width or height, so the -1 and -2 cases resolve to 0 if the view
    // has not been laid out yet. A mode other than 0 or 1 leaves the view untouched.
    public void applyPivot(View view) {
        if (mode == 0) {
            final float pivot;
            switch (value) {
                case -2:
                    pivot = view.getWidth();
                    break;
                case -1:
                    pivot = view.getWidth() * 0.5f;
                    break;
                default:
                    // Example: value 0 puts the pivot at the left or top edge, and value 24 puts
                    // it 24 pixels in from that edge.
                    pivot = value;
            }
            view.setPivotX(pivot);
        } else if (mode == 1) {
            final float pivot;
            switch (value) {
                case -2:
                    pivot = view.getHeight();
                    break;
                case -1:
                    pivot = view.getHeight() * 0.5f;
                    break;
                default:
                    pivot = value;
            }
            view.setPivotY(pivot);
        }
    }

    public enum HorizontalAlignment {
        LEFT {
            @Override
            public Pivot createPivot() {
                return new Pivot(0, 0);
            }
        },
        CENTER {
            @Override
            public Pivot createPivot() {
                return new Pivot(0, -1);
            }
        },
        RIGHT {
            @Override
            public Pivot createPivot() {
                return new Pivot(0, -2);
            }
        };

        public abstract Pivot createPivot();
    }


    public enum VerticalAlignment {
        TOP {
            @Override
            public Pivot createPivot() {
                return new Pivot(1, 0);
            }
        },
        CENTER {
            @Override
            public Pivot createPivot() {
                return new Pivot(1, -1);
            }
        },
        BOTTOM {
            @Override
            public Pivot createPivot() {
                return new Pivot(1, -2);
            }
        };

        public abstract Pivot createPivot();
    }
}
