/*
 * Provides a side fast-scroll control for a RecyclerView: a draggable bubble labelled from the
 * adapter, plus a drawn wave-shaped pointer, circle and text that slide out of the edge while a
 * finger is down. Touch events map the finger's y to an item position, scroll the list there and
 * relabel the bubble. When the list scrolls by other means, the inner scroll listener moves the
 * bubble to match instead, and the bubble's selected state decides which of the two paths is in
 * charge. A single progress value from 0 to 1, animated on press and release, sets how far the
 * drawn shapes extend. setRecyclerView must be called before dragging can scroll a list.
 */
package com.welvirel.tl.ss.music.Views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.music.AppAttrs;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.ssms.slc.oneui3.R;

public class FastScrollerSong extends RelativeLayout {

    private TextView bubble;
    private View line;
    private RecyclerView recyclerView;
    private int width;
    private int height;
    /**
     * Animated reveal amount, 0 when hidden and 1 when fully shown; it scales how far the pointer
     * and circle reach in from the edge.
     */
    private float progress;
    private Path pointerPath = new Path();
    private Path circlePath = new Path();
    private Paint sparePaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * -1 means no label is drawn; otherwise it holds a copy of touchIndex, which is a y in pixels
     * rather than an item position.
     */
    private int selectedIndex = -1;
    private int previousIndex;
    private int backgroundColor;
    private int textColor;
    private int ballRadius;
    private int radius;
    private float bubbleX;
    private String currentText;
    private float scale;
    private int measuredHeight;
    private int touchIndex;
    /**
     * Vertical centre for the pointer, circle and label; drawBubble may pull it inward so the
     * circle stays inside the view.
     */
    private int touchY;
    private ObjectAnimator hideAnimator = null;
    private final ScrollListener scrollListener = new ScrollListener();
    /**
     * Posted when the finger lifts; each run clears the bubble's selected state, which lets
     * ScrollListener follow list scrolling again, and re-posts itself 500 ms later.
     */
    private Runnable deselectRunnable = new Runnable() {
        @Override
        public void run() {
            FastScrollerSong.this.postDelayed(this, 500);
            bubble.setSelected(false);
        }
    };

    public FastScrollerSong(Context context) {
        super(context);
        setWillNotDraw(false);
        init(context, null);
    }

    public FastScrollerSong(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        init(context, attrs);
    }

    public FastScrollerSong(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        init(context, attrs);
    }

    /**
     * Bounds value to [min, max], with the value given last; e.g. clamp(0, 49, 50) gives 49.
     */
    private int clamp(int min, int max, int value) {
        return Math.min(Math.max(value, min), max);
    }

    private void init(Context context, AttributeSet attrs) {
        //Inflate layout
        inflate(context, R.layout.recyclerview_fastscroller_song, this);

        //Set up views
        bubble = findViewById(R.id.fastscroller_handle);
        line = findViewById(R.id.view_line);

        backgroundColor = Color.parseColor("#be69be91");
        textColor = context.getResources().getColor(android.R.color.white);
        // Without attributes, radius, ballRadius and scale stay 0, so the drawn pointer and circle
        // have no size.
        if (attrs != null) {
            // Indices are positions within the styleable array: 0 fill colour, 1 circle radius, 2
            // text colour, 3 scale, 4 pointer radius; dimension resources supply the radius
            // defaults.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppAttrs.VisualizerStyleable.WaveSideBarView);
            backgroundColor = typedArray.getColor(0, backgroundColor);
            textColor = typedArray.getColor(2, textColor);
            scale = typedArray.getFloat(3, scale);
            radius = typedArray.getInt(4, context.getResources().getDimensionPixelSize(R.dimen.radius_sidebar));
            ballRadius = typedArray.getInt(1, context.getResources().getDimensionPixelSize(R.dimen.ball_radius_sidebar));
            typedArray.recycle();
        }
        // One paint fills both the pointer and the circle.
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(backgroundColor);

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(getContext().getResources().getDimension(R.dimen.large_textSize_sidebar));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawLabel(Canvas canvas) {
        // The label appears only while a touch is active and the reveal animation is at least 90%
        // done.
        if (selectedIndex == -1 || progress < 0.9f) return;
        String text = currentText;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Half of |top + bottom| from the font metrics shifts the baseline down, so the centred
        // text sits around touchY rather than above it.
        float textHeight = Math.abs(-metrics.bottom - metrics.top);
        canvas.drawText(text, this.bubbleX, touchY + textHeight * 0.5F, textPaint);
    }

    ValueAnimator animator;

    /**
     * Reuses one animator; cancelling it and dropping old listeners first means only the newest
     * animation writes progress. Callers pass the current progress as the start value, e.g. a
     * release at 0.4 animates from 0.4 down to 0.
     */
    private void animateProgress(float... progress) {
        if (animator == null) {
            animator = new ValueAnimator();
        }
        animator.cancel();
        animator.setFloatValues(progress);
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FastScrollerSong.this.progress = (Float) animation.getAnimatedValue();
                // Once the shapes are fully shown, a changed touch position becomes the selection
                // so the label can draw.
                if (FastScrollerSong.this.progress == 1f && previousIndex != touchIndex) {
                    if (touchIndex >= 0) {
                        selectedIndex = touchIndex;
                    }
                }
                FastScrollerSong.this.invalidate();
            }
        });
        animator.start();
    }

    private void drawPointer(Canvas canvas) {
        // Builds a closed bump on the right edge spanning touchY - 3r to touchY + 3r, with its
        // middle control point 1.8r*progress left of the edge. With r = 10 and progress 1, the
        // ends of the side curves sit about 7 px in; at progress 0 every x equals width and the
        // shape is flat.
        pointerPath.reset();
        pointerPath.moveTo(width, touchY - radius * 3);
        pointerPath.quadTo(width, touchY - radius * 2, (int) (width - radius * Math.cos(Math.PI / 4) * progress), (int) (touchY - radius * 2 + radius * Math.sin(Math.PI / 4f)));
        pointerPath.quadTo((int) (width - radius * 1.8f * Math.sin(Math.PI / 2f) * progress), this.touchY, (int) (width - radius * Math.cos(Math.PI / 4) * progress), (int) (touchY + radius * 2 - radius * Math.cos(Math.PI / 4f)));
        pointerPath.quadTo(width, touchY + radius * 2, this.width, touchY + radius * 2 + radius);
        pointerPath.close();
        canvas.drawPath(pointerPath, fillPaint);
    }

    private void drawBubble(Canvas canvas) {
        // Left to right, the centre moves from width + ballRadius (fully off-screen) at progress 0
        // to width - ballRadius - 2*radius at 1; e.g. radius 10 and ballRadius 30 give width - 50.
        // Right to left mirrors this from the left edge.
        bubbleX = getContext().getResources().getBoolean(R.bool.is_right_to_left) ? (-ballRadius + (radius * 2F + ballRadius * 2F) * progress) : (width + ballRadius - (radius * 2F + ballRadius * 2F) * progress);
        // Pulls touchY in so the whole circle stays within the view's height; because this changes
        // the field, the label drawn afterwards uses the clamped y too.
        if (touchY < ((height / 2)) && touchY - ballRadius < 0) {
            this.touchY = ballRadius;
        }
        if (touchY > ((height / 2)) && height - touchY < ballRadius) {
            this.touchY = height - ballRadius;
        }
        circlePath.reset();
        circlePath.addCircle(bubbleX, touchY, ballRadius, Path.Direction.CW);
        // Cutting the pointer shape out of the circle means the area where they meet is painted
        // only once.
        circlePath.op(pointerPath, Path.Op.DIFFERENCE);
        circlePath.close();
        canvas.drawPath(circlePath, fillPaint);
    }

    private void setBubbleAndHandlePosition(float y) {
        // Centres the bubble on y but keeps it fully inside the view; e.g. with height 1000 and a
        // 100 px bubble, y = 20 gives 0 and y = 990 gives 900.
        int bubbleHeight = bubble.getHeight();
        bubble.setY(clamp(0, height - bubbleHeight, (int) (y - bubbleHeight / 2)));
    }

    private void setRecyclerViewPosition(float y) {
        if (recyclerView != null) {
            // Needs a non-null adapter that also implements LabelProvider.
            int itemCount = recyclerView.getAdapter().getItemCount();
            float proportion;
            // Snaps to the first or last item when the bubble is at the top or within 5 px of the
            // bottom; bubble.getY() still holds the previous drag position, because this runs
            // before the bubble is moved.
            if (bubble.getY() == 0) {
                proportion = 0f;
            } else if (bubble.getY() + bubble.getHeight() >= height - 5) {
                proportion = 1f;
            } else {
                proportion = y / (float) height;
            }
            // E.g. 50 items at proportion 0.5 target item 25; proportion 1 gives 50, which is
            // clamped to 49.
            int targetPos = clamp(0, itemCount - 1, (int) (proportion * (float) itemCount));
            // An offset of 1 puts the target item 1 px below the list's start edge; with other
            // layout managers the list is not scrolled, but the label still updates.
            if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 1);
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 1);
            }
            currentText = ((LabelProvider) recyclerView.getAdapter()).getLabel(targetPos);
            bubble.setText(currentText);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The pointer is rebuilt only in left-to-right layouts, and drawBubble subtracts
        // pointerPath, so the order is pointer, then circle, then label on top.
        if (!getContext().getResources().getBoolean(R.bool.is_right_to_left)) drawPointer(canvas);
        drawBubble(canvas);
        drawLabel(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.width = getMeasuredWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Together with the width from onMeasure, this height feeds every drawing and position
        // calculation.
        this.height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float y = event.getY();
        // touchIndex holds the raw y in pixels, so any vertical movement of a pixel or more counts
        // as a new selection.
        previousIndex = selectedIndex;
        touchIndex = (int) y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if (getContext().getResources().getBoolean(R.bool.is_right_to_left)) {
                    // Touches outside the bubble's side of the strip are declined, so the gesture
                    // goes to the views underneath and none of its later events arrive here.
                    if (event.getX() > bubble.getX() + bubble.getWidth()) {
                        return false;
                    }
                } else {
                    if (event.getX() < bubble.getX()) {
                        return false;
                    }
                }
                if (hideAnimator != null) {
                    hideAnimator.cancel();
                }
                bubble.removeCallbacks(deselectRunnable);
                // A selected bubble makes ScrollListener ignore the scrolls this drag causes, so
                // it does not move the bubble back.
                bubble.setSelected(true);
                touchY = (int) y;
                // There is no break, so a press falls through to the move handling and the list
                // jumps to the pressed spot at once.
                animateProgress(progress, 1f);

            case MotionEvent.ACTION_MOVE:
                setRecyclerViewPosition(y);
                setBubbleAndHandlePosition(y);

                touchY = (int) y;
                if (previousIndex != touchIndex) {
                    if (touchIndex >= 0) {
                        selectedIndex = touchIndex;
                    }
                }

                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Hides the drawn shapes and label; the bubble stays selected until
                // deselectRunnable runs on a later pass of the message loop.
                animateProgress(progress, 0f);
                selectedIndex = -1;
                post(deselectRunnable);

                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Registers the listener that keeps the bubble in step with scrolls not caused by
        // dragging.
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While dragging, the touch handler owns the bubble position.
            if (bubble.isSelected()) {
                return;
            }
            float proportion = 0;

            View firstVisibleView = FastScrollerSong.this.recyclerView.getChildAt(0);
            int firstVisiblePosition = FastScrollerSong.this.recyclerView.getChildLayoutPosition(firstVisibleView);

            final int visibleItemCount = FastScrollerSong.this.recyclerView.getChildCount();
            final int lastPosition = firstVisiblePosition + visibleItemCount;
            int itemCount = FastScrollerSong.this.recyclerView.getAdapter().getItemCount();

            int scrollPosition;
            // Top and bottom are pinned exactly; otherwise the first visible position is scaled
            // over the range it can take. E.g. 100 items, 10 visible, first 45: 45/90 = 0.5,
            // giving position 50 and a bubble centred at half the height.
            if (firstVisiblePosition == 0) {
                scrollPosition = 0;
            } else if (lastPosition == (itemCount)) {
                scrollPosition = itemCount;
            } else {
                proportion = (float) firstVisiblePosition / (float) (itemCount - visibleItemCount);
                scrollPosition = (int) (proportion * (float) itemCount);
            }
            proportion = (float) scrollPosition / (float) itemCount;

            setBubbleAndHandlePosition(FastScrollerSong.this.height * proportion);

            // At the end scrollPosition is itemCount, which places the bubble at the bottom; the
            // label is the last item's.
            String text = ((LabelProvider) FastScrollerSong.this.recyclerView.getAdapter()).getLabel(Math.min(scrollPosition, itemCount - 1));
            if (FastScrollerSong.this.currentText == null || !FastScrollerSong.this.currentText.equalsIgnoreCase(text)) {
                FastScrollerSong.this.currentText = text;
            }
            bubble.setText(text);
        }
    }
}
