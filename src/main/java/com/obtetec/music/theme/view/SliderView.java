/*
 * Keeps one integer value and derives everything drawn from it and the view width. The thumb's x
 * is the value's fraction of the distance between trackStart and trackEnd, and moveTo turns a
 * touch x back into a value. While dragging is true, the thumb is larger and setValue is ignored.
 * Only ACTION_UP calls the listener, so callers get one value per gesture, and outside updates
 * resume after it.
 */
package com.obtetec.music.theme.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider with values 0..100: a track in the background colour, the part up to the
 * value in the process colour, and a round thumb. The user sets the value by tapping or dragging;
 * the listener hears of it when the finger lifts.
 */
public class SliderView extends View {

    /**
     * Receives the value the user chose, 0..100.
     */
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private static final int MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint processPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Always within 0 to MAX, because setValue clamps the value and moveTo clamps the fraction.
     */
    private int value;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragging;
    private OnValueChangedListener listener;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        processPaint.setColor(Color.DKGRAY);
        processPaint.setStrokeWidth(3 * density);
    }

    public void setProcessColor(int color) {
        processPaint.setColor(color);
        invalidate();
    }

    /**
     * Colours the track; the view itself stays transparent.
     */
    @Override
    public void setBackgroundColor(int color) {
        trackPaint.setColor(color);
        invalidate();
    }

    /**
     * Moves the slider to value (clamped to 0..100) without telling the listener. Ignored while
     * the user is dragging, so playback updates do not pull the thumb from under the finger.
     */
    public void setValue(int value) {
        if (!dragging) {
            this.value = Math.max(0, Math.min(MAX, value));
            invalidate();
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        // The thumb is 9dp while touched and 6dp otherwise.
        return (dragging ? 9 : 6) * density;
    }

    // the track runs between the thumb's centre at 0 and at 100
    private float trackStart() {
        // The 9dp inset equals the radius of the dragged thumb, so the larger thumb still fits
        // inside the padding at either end.
        return getPaddingLeft() + 9 * density;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - 9 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (24 * density) + getPaddingTop() + getPaddingBottom();
        // The width comes from the parent, since getDefaultSize takes the spec size for both
        // AT_MOST and EXACTLY; the height is 24dp plus padding.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = trackStart(), end = trackEnd();
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Example: with start 18 and end 218, value 25 puts the thumb at 18 + 200 * 25 / 100 = 68.
        float x = start + (end - start) * value / MAX;
        canvas.drawLine(start, y, end, y, trackPaint);
        canvas.drawLine(start, y, x, y, processPaint);
        canvas.drawCircle(x, y, thumbRadius(), processPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled slider consumes no touches, so they go to its parent.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // keep a scrolling parent from taking the drag
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveTo(event.getX());
                // Returning true for DOWN is what makes the view receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                // The reported value is where the finger lifted, not where it last moved.
                moveTo(event.getX());
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.onValueChanged(value);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the value moveTo last set but does not call the
                // listener.
                dragging = false;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        float start = trackStart(), end = trackEnd();
        // When the track has no length, every touch maps to 0.
        float fraction = end > start ? (x - start) / (end - start) : 0f;
        // Example: with start 18 and end 218, x 120 gives a fraction of 0.51 and a value of 51; an
        // x beyond either end clamps to 0 or 100.
        value = Math.round(Math.max(0f, Math.min(1f, fraction)) * MAX);
        invalidate();
    }
}
