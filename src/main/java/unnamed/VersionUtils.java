package unnamed;

import android.os.Build;

/**
 * Platform version checks.
 */
public class VersionUtils {

    // e(): true on Android 6.0 (API 23) and later, where permissions are asked at run time
    public static boolean e() {
        return Build.VERSION.SDK_INT >= 23;
    }
}
