// Stand-in for the qklabs CounterView, written from its one caller, SmartSleepModeActivity.
package com.qklabs.counter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows a count. Each touch moves the count one step in the current direction,
 * kept between 0 and the maximum.
 */
public class CounterView extends TextView {

    /** Which way a touch moves the count. */
    public enum Direction {
        UP, DOWN
    }

    private static final long PULSE_MS = 120;

    private int count;
    private int maxCount = Integer.MAX_VALUE;
    private int stepCount = 1;
    private Direction direction = Direction.UP;

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(String.valueOf(count));
    }

    /** Shows the count; with animate the number pulses briefly as it changes. */
    public void setCount(int count, boolean animate) {
        this.count = count;
        setText(String.valueOf(count));
        if (animate) {
            animate().scaleX(1.2f).scaleY(1.2f).setDuration(PULSE_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    animate().scaleX(1f).scaleY(1f).setDuration(PULSE_MS);
                }
            });
        }
    }

    public int getCount() {
        return count;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /** Moves the count one step in the current direction, kept between 0 and the maximum. */
    public void handleTouch(boolean animate) {
        int next = count + (direction == Direction.UP ? stepCount : -stepCount);
        setCount(Math.max(0, Math.min(maxCount, next)), animate);
    }
}
