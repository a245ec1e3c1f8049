/*
 * Wrapper for debug logging with one global switch that gates every call.
 */
package unnamed;

import android.util.Log;

/**
 * Debug logging that can be switched off.
 */
public class AppLogger {
    /**
     * Shared by every caller and on by default.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
