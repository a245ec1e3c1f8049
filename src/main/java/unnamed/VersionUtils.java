/*
 * Tells whether the running platform is at least API 23, read from Build.VERSION.SDK_INT.
 */
package unnamed;

import android.os.Build;

/**
 * Platform version checks.
 */
public class VersionUtils {

    /**
     * True on Android 6.0 (API 23) and later, where permissions are asked at run time.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
