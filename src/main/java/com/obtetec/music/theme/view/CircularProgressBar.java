/*
 * Draws a spinning arc without keeping any animation state. Each frame reads the uptime clock,
 * derives the start angle and sweep from it, draws the arc, and schedules the next frame only
 * while the view is shown. The arc has round caps and sits in a square centred inside the padding.
 */
package com.obtetec.music.theme.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate progress indicator: an arc that spins while the view is shown.
 */
public class CircularProgressBar extends View {

    // one full turn per second; the arc grows and shrinks over two seconds
    private static final long TURN_MS = 1000L;
    private static final long SWEEP_MS = 2000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float density;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // density converts dp to pixels: the stroke is 3dp and the preferred size is 40dp.
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.GRAY);
    }

    /**
     * Sets the colour of the arc.
     */
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 40dp square; resolveSize lets an exact or smaller size from the parent win.
        int size = (int) (40 * density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = paint.getStrokeWidth();
        // Subtracting the stroke keeps its outer half inside the content area. When the content
        // area is no larger than the stroke, the method returns here before posting the next
        // frame, so the spinning stops until something else invalidates the view.
        float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        if (side <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2f;
        bounds.set(left, top, left + side, top + side);

        long now = SystemClock.uptimeMillis();
        // Example: at uptime 12345 ms the turn is 345 ms in, giving a start angle of 360 * 345 /
        // 1000 = 124.2 degrees.
        float start = 360f * (now % TURN_MS) / TURN_MS;
        // the sweep goes 30..270..30 degrees
        float phase = (float) (now % SWEEP_MS) / SWEEP_MS;
        // Example: at phase 0.25 the sweep is 30 + 240 * 0.5 = 150 degrees; at phase 0.5 it peaks
        // at 270 degrees.
        float sweep = 30f + 240f * (phase < 0.5f ? phase * 2f : (1f - phase) * 2f);
        // useCenter is false, so only the curve is stroked and no wedge is drawn to the centre.
        canvas.drawArc(bounds, start, sweep, false, paint);

        // keep spinning only while on screen; drawing stops when hidden or detached
        if (isShown()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
