package com.obtetec.music.theme.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout around one child that draws a ripple over it while the child is pressed. The
 * layout itself takes no clicks: listeners go on the child, whose pressed state it follows.
 */
public class MaterialRippleLayout extends FrameLayout {

    private static final int DEFAULT_RIPPLE_COLOR = 0x33000000;

    public MaterialRippleLayout(Context context) {
        this(context, null);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the child's pressed state becomes this layout's, so the foreground reacts to it
        setAddStatesFromChildren(true);
        setRippleColor(DEFAULT_RIPPLE_COLOR);
    }

    /**
     * Sets the colour shown over the child while it is pressed.
     */
    public void setRippleColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setForeground(new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(Color.WHITE)));
        } else {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
            states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            setForeground(states);
        }
    }
}
