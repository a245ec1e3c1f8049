/*
 * Typed getters and setters over the app's default SharedPreferences, with one string key per
 * setting. Every setter edits and applies at once, so later reads in the process see the new value
 * while the disk write finishes in the background. Each getter supplies its own default for a
 * missing key: "" for text, false for flags, and 0 or -1 for numbers. -1 marks "none chosen" for
 * the theme, the last track, the video sort and the equalizer preset.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class AppSettings {
    /**
     * These names are the keys in the stored file. Renaming one makes its getter fall back to the
     * default and loses the value saved under the old name.
     */
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_HELP_SHOWN = "help_shown";
    private static final String KEY_MAIN_SCREEN_OPENED = "main_screen_opened";
    private static final String KEY_PLAYER_STARTED = "player_started";
    private static final String KEY_SAVED_THEME = "saved_theme";
    private static final String KEY_THEME_ID = "theme_id";
    private static final String KEY_CUSTOM_BACKGROUND = "custom_background";
    private static final String KEY_SLEEP_MINUTES = "sleep_minutes";
    private static final String KEY_SHUFFLE = "shuffle";
    private static final String KEY_REPEAT_MODE = "repeat_mode";
    private static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
    private static final String KEY_LAST_TRACK_ID = "last_track_id";
    private static final String KEY_VIDEO_SORT_TYPE = "video_sort_type";
    private static final String KEY_RATED = "rated";
    private static final String KEY_FACEBOOK_ID = "facebook_id";
    private static final String KEY_FACEBOOK_NAME = "facebook_name";
    private static final String KEY_FACEBOOK_EMAIL = "facebook_email";
    private static final String KEY_EQUALIZER_PRESET = "equalizer_preset";
    private static final String KEY_CLOUD_MUSIC_URL = "cloud_music_url";

    /**
     * Looked up on each call rather than cached, so these static methods need only a Context and
     * keep no state of their own.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The language code in use, "" until one is chosen.
     */
    public static String getLanguage(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, "");
    }

    public static void setLanguage(Context context, String language) {
        prefs(context).edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static void setHelpShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_HELP_SHOWN, shown).apply();
    }

    public static boolean isHelpShown(Context context) {
        return prefs(context).getBoolean(KEY_HELP_SHOWN, false);
    }

    public static void setMainScreenOpened(Context context, boolean opened) {
        prefs(context).edit().putBoolean(KEY_MAIN_SCREEN_OPENED, opened).apply();
    }

    /**
     * True once the main screen has been opened (setMainScreenOpened).
     */
    public static boolean isSetupDone(Context context) {
        // Reads the flag that setMainScreenOpened writes; there is no separate setup key.
        return prefs(context).getBoolean(KEY_MAIN_SCREEN_OPENED, false);
    }

    public static void setPlayerStarted(Context context, boolean started) {
        prefs(context).edit().putBoolean(KEY_PLAYER_STARTED, started).apply();
    }

    /**
     * Keeps the theme as a Gson JSON string (getSavedTheme); a null theme keeps "". With inUse the
     * theme also becomes the theme in use, as setThemeId does.
     */
    public static void saveTheme(Context context, ThemeItem theme, boolean inUse) {
        // Gson turns the theme's fields into JSON, which a later Gson read can turn back into a
        // ThemeItem.
        setSavedTheme(context, theme != null ? new Gson().toJson(theme) : "");
        // Both conditions are needed. Without inUse only the saved JSON changes and the theme in
        // use stays as it was, and a null theme never touches the id.
        if (inUse && theme != null) {
            setThemeId(context, theme.getId());
        }
    }

    /**
     * The saved theme's JSON (a ThemeItem for Gson), "" when none.
     */
    public static String getSavedTheme(Context context) {
        return prefs(context).getString(KEY_SAVED_THEME, "");
    }

    public static void setSavedTheme(Context context, String theme) {
        prefs(context).edit().putString(KEY_SAVED_THEME, theme).apply();
    }

    /**
     * The id of the theme in use, -1 until one is chosen (MusicManager then uses the first theme).
     */
    public static int getThemeId(Context context) {
        return prefs(context).getInt(KEY_THEME_ID, -1);
    }

    public static void setThemeId(Context context, int themeId) {
        prefs(context).edit().putInt(KEY_THEME_ID, themeId).apply();
    }

    /**
     * The custom background (a file path or an image URI), "" when none.
     */
    public static String getCustomBackground(Context context) {
        return prefs(context).getString(KEY_CUSTOM_BACKGROUND, "");
    }

    /**
     * Sets the custom background; "" removes it.
     */
    public static void setCustomBackground(Context context, String background) {
        prefs(context).edit().putString(KEY_CUSTOM_BACKGROUND, background).apply();
    }

    /**
     * Sleep timer minutes, 0 when off.
     */
    public static int getSleepMinutes(Context context) {
        // A value above 0 is the timer length in minutes; the setter stores any int as given.
        return prefs(context).getInt(KEY_SLEEP_MINUTES, 0);
    }

    public static void setSleepMinutes(Context context, int minutes) {
        prefs(context).edit().putInt(KEY_SLEEP_MINUTES, minutes).apply();
    }

    public static boolean isShuffleOn(Context context) {
        // False by default, so playback starts in list order until shuffle is turned on.
        return prefs(context).getBoolean(KEY_SHUFFLE, false);
    }

    public static void setShuffleOn(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_SHUFFLE, on).apply();
    }

    /**
     * 0 off, 1 repeat one, 2 repeat all.
     */
    public static int getRepeatMode(Context context) {
        return prefs(context).getInt(KEY_REPEAT_MODE, 0);
    }

    public static void setRepeatMode(Context context, int mode) {
        // Stored as given, and the getter returns whatever int was last set.
        prefs(context).edit().putInt(KEY_REPEAT_MODE, mode).apply();
    }

    public static void setKeepScreenOn(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_KEEP_SCREEN_ON, on).apply();
    }

    /**
     * The id of the song played last, -1 when none.
     */
    public static long getLastTrackId(Context context) {
        // Read with getLong, so the value must have been written as a long, as setLastTrackId
        // does. A value of another type under this key makes SharedPreferences throw
        // ClassCastException.
        return prefs(context).getLong(KEY_LAST_TRACK_ID, -1);
    }

    public static void setLastTrackId(Context context, long id) {
        prefs(context).edit().putLong(KEY_LAST_TRACK_ID, id).apply();
    }

    /**
     * The list_sort index chosen for the videos, -1 for MediaStore's order.
     */
    public static int getVideoSortType(Context context) {
        // The default of -1 makes MusicManager.sortVideos reject the index, so loadVideos keeps
        // MediaStore's order.
        return prefs(context).getInt(KEY_VIDEO_SORT_TYPE, -1);
    }

    public static void setVideoSortType(Context context, int sortType) {
        prefs(context).edit().putInt(KEY_VIDEO_SORT_TYPE, sortType).apply();
    }

    public static boolean isRated(Context context) {
        return prefs(context).getBoolean(KEY_RATED, false);
    }

    public static void setRated(Context context, boolean rated) {
        prefs(context).edit().putBoolean(KEY_RATED, rated).apply();
    }

    public static String getFacebookId(Context context) {
        return prefs(context).getString(KEY_FACEBOOK_ID, "");
    }

    public static void setFacebookId(Context context, String id) {
        prefs(context).edit().putString(KEY_FACEBOOK_ID, id).apply();
    }

    public static String getFacebookName(Context context) {
        return prefs(context).getString(KEY_FACEBOOK_NAME, "");
    }

    public static void setFacebookName(Context context, String name) {
        prefs(context).edit().putString(KEY_FACEBOOK_NAME, name).apply();
    }

    public static void setFacebookEmail(Context context, String email) {
        prefs(context).edit().putString(KEY_FACEBOOK_EMAIL, email).apply();
    }

    /**
     * The equalizer preset chosen, -1 when none.
     */
    public static int getEqualizerPreset(Context context) {
        return prefs(context).getInt(KEY_EQUALIZER_PRESET, -1);
    }

    public static void setEqualizerPreset(Context context, int preset) {
        prefs(context).edit().putInt(KEY_EQUALIZER_PRESET, preset).apply();
    }

    /**
     * The base URL of the hot-music server.
     */
    public static String getCloudMusicUrl(Context context) {
        // The built-in default applies only until setCloudMusicUrl stores another URL.
        return prefs(context).getString(KEY_CLOUD_MUSIC_URL, "http://127.0.0.1:8765");
    }

    public static void setCloudMusicUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_CLOUD_MUSIC_URL, url).apply();
    }
}
