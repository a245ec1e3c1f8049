/*
 * Launches an intent with a custom animation pair and can close the screen that launched it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts activities with enter and exit animations.
 */
public class ActivityTransition {

    /**
     * Starts the intent from the activity with the two animations, then finishes the activity
     * when finishCurrent is set.
     */
    public static void start(Activity from, int enterAnim, int exitAnim, boolean finishCurrent, Intent intent) {
        from.startActivity(intent);
        // overridePendingTransition has to follow startActivity so that the pair applies to this
        // launch.
        from.overridePendingTransition(enterAnim, exitAnim);
        if (finishCurrent) {
            from.finish();
        }
    }
}
