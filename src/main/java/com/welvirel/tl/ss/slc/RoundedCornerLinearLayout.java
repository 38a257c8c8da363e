package com.welvirel.tl.ss.slc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose chosen corners are rounded by painting the outside of each corner's arc
 * over its content in the corner colour. Corners are flags: 1 top left, 2 top right, 4 bottom
 * left, 8 bottom right.
 */
public class RoundedCornerLinearLayout extends LinearLayout {
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One path is shared by all four corners and reset before each is drawn.
     */
    private final Path path = new Path();
    private final float radius;
    private int corners;

    public RoundedCornerLinearLayout(Context context) {
        this(context, null);
    }

    public RoundedCornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 20 dp in pixels. At density 2.0 the radius is 40 px and each corner square is 80 px
        // wide.
        radius = 20 * context.getResources().getDisplayMetrics().density;
        cornerPaint.setColor(defaultCornerColor());
        // Clears the will-not-draw flag that a LinearLayout without a background starts with.
        setWillNotDraw(false);
    }

    int defaultCornerColor() {
        return 0xFFFFFFFF;
    }

    /**
     * corners is a mask of the flags above. For example 1 | 8 = 9 rounds top left and bottom
     * right, and 0 rounds none.
     */
    public void setRoundedCorners(int corners) {
        this.corners = corners;
        invalidate();
    }

    /** Colours the given corners; the alpha set by setAlpha(int) is kept. */
    public void setCornerColor(int corners, int color) {
        this.corners = corners;
        // setColor replaces the alpha with the colour's own, so the alpha in use is saved here and
        // put back after it.
        int alpha = cornerPaint.getAlpha();
        cornerPaint.setColor(color);
        cornerPaint.setAlpha(alpha);
        invalidate();
    }

    /** Alpha of the corner paint, 0 (clear) to 255 (opaque). */
    public void setAlpha(int alpha) {
        // This int overload changes only the corner paint, while View.setAlpha(float) still fades
        // the whole view. Out-of-range values are clamped: 300 becomes 255 and -5 becomes 0.
        cornerPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so that the corner fill lies over them.
        super.dispatchDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if ((corners & 1) != 0) drawCorner(canvas, 0, 0, 180);
        // Left edge of the corner square. With width 300 and radius 40 the square runs from 220 to
        // 300.
        if ((corners & 2) != 0) drawCorner(canvas, w - 2 * radius, 0, 270);
        if ((corners & 4) != 0) drawCorner(canvas, 0, h - 2 * radius, 90);
        if ((corners & 8) != 0) drawCorner(canvas, w - 2 * radius, h - 2 * radius, 0);
    }

    // Fills the square corner less the quarter circle that starts at startAngle.
    private void drawCorner(Canvas canvas, float left, float top, float startAngle) {
        RectF oval = new RectF(left, top, left + 2 * radius, top + 2 * radius);
        // (cx, cy) is the view's own corner: (0, 0) for top left, (w, h) for bottom right.
        float cx = oval.centerX() + (startAngle == 180 || startAngle == 90 ? -radius : radius);
        float cy = oval.centerY() + (startAngle == 180 || startAngle == 270 ? -radius : radius);
        path.reset();
        path.moveTo(cx, cy);
        // Without forceMoveTo, arcTo first draws a line from the corner to the arc's start, so the
        // closed path holds only the area outside the arc.
        path.arcTo(oval, startAngle, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }
}
