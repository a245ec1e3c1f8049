/*
 * Sets up a TextView to show icon glyphs. The icon typeface is loaded once from the app's assets
 * and shared by every instance, and text is centred. If loading fails, the view keeps its default
 * typeface.
 */
package com.obtetec.music.theme.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView that shows icon glyphs from assets/fonts/MaterialDesignIcons.ttf, centred.
 */
public class MaterialDesignIconView extends TextView {

    private static final String FONT_PATH = "fonts/MaterialDesignIcons.ttf";

    // Loaded once per process; stays null (default typeface) when the asset is missing.
    private static Typeface iconTypeface;
    /**
     * Set before the first load attempt, so a failed load is not retried for later views.
     */
    private static boolean typefaceLoaded;

    public MaterialDesignIconView(Context context) {
        super(context);
        init(context);
    }

    public MaterialDesignIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Typeface typeface = getIconTypeface(context);
        if (typeface != null) {
            setTypeface(typeface);
        }
        setGravity(Gravity.CENTER);
    }

    /**
     * synchronized so that views created on different threads share one load attempt.
     */
    private static synchronized Typeface getIconTypeface(Context context) {
        if (!typefaceLoaded) {
            typefaceLoaded = true;
            try {
                // Uses the application context, so the shared static typeface holds no reference
                // to an activity.
                iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
            } catch (RuntimeException e) {
                // no font asset: the default typeface stays
                iconTypeface = null;
            }
        }
        return iconTypeface;
    }
}
