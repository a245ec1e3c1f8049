/*
 * Static helpers for blank and digit checks and for turning a path or URI into a display name.
 */
package unnamed;

import android.net.Uri;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * True for null, "" and blank text.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * True when the text is only digits.
     */
    public static boolean isNumber(String text) {
        // matches needs the whole string to be digits, so "12a", "-3" and "" are all false.
        return text != null && text.matches("\\d+");
    }

    /**
     * The last segment of a URI or path, decoded, e.g. "a b.mp3" for "file:///sdcard/a%20b.mp3".
     */
    public static String getFileName(String uriOrPath) {
        return Uri.parse(uriOrPath).getLastPathSegment();
    }

    /**
     * The file name without its extension, e.g. "song" for "song.mp3".
     */
    public static String toDisplayName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot whole, e.g. ".nomedia"; a name with
        // no dot comes back unchanged.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
