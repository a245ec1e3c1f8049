/*
 * Draws one fixed-width line per adapter page, reading the count from the bound pager at every
 * measure and draw instead of storing it. setViewPager registers this view as the pager's listener
 * and records the start page; onPageSelected then moves the highlight. All three pager callbacks
 * are relayed to the optional outer listener, so callers set their listener here rather than
 * adding their own to the pager. Until a pager with an adapter is bound, the count is zero and
 * nothing is drawn.
 */
package com.obtetec.music.theme.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one short line per page of a ViewPager, the current page's line in the selected colour.
 * It listens to the pager and passes the page events on to its own listener.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Lines are 16dp long with 6dp gaps, fixed at construction.
     */
    private final float lineWidth, gapWidth;
    /**
     * null until setViewPager is called; pageCount treats that as zero pages.
     */
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Index of the highlighted line, set by setViewPager and by onPageSelected.
     */
    private int currentPage;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        lineWidth = 16 * density;
        gapWidth = 6 * density;
        unselectedPaint.setStrokeWidth(3 * density);
        unselectedPaint.setColor(Color.LTGRAY);
        selectedPaint.setStrokeWidth(3 * density);
        selectedPaint.setColor(Color.DKGRAY);
    }

    public void setUnselectedColor(int color) {
        unselectedPaint.setColor(color);
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedPaint.setColor(color);
        invalidate();
    }

    /**
     * Follows the given pager and moves it to initialPosition.
     */
    public void setViewPager(ViewPager pager, int initialPosition) {
        if (viewPager != null) {
            // Removes the old registration so a rebound indicator does not receive events from two
            // pagers.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        // pager must not be null.
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(initialPosition);
        // Set directly as well, because a pager already on initialPosition sends no selection
        // event.
        currentPage = initialPosition;
        // the page count sets the width
        requestLayout();
        invalidate();
    }

    /**
     * The listener that receives the pager's events through this indicator.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        // Example at density 2: 4 pages give 4 * 32 + 3 * 12 = 164 px plus padding; zero pages
        // give just the padding.
        int width = (int) (count * lineWidth + Math.max(0, count - 1) * gapWidth) + getPaddingLeft() + getPaddingRight();
        // The height is one stroke width, 3dp, plus padding.
        int height = (int) selectedPaint.getStrokeWidth() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float total = count * lineWidth + (count - 1) * gapWidth;
        // Centres the row in the content area; if the area is narrower than the row, left falls
        // inside the padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Each line starts one line-plus-gap after the previous one.
            float x = left + i * (lineWidth + gapWidth);
            // The paint keeps the default butt cap, so each line spans exactly lineWidth.
            canvas.drawLine(x, y, x + lineWidth, y, i == currentPage ? selectedPaint : unselectedPaint);
        }
    }

    private int pageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll offsets pass straight through; the highlight changes only on selection, not while
        // a page is being dragged.
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
