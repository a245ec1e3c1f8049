/*
 * Constant tables of resource ids, numeric codes and locale codes for the menu, library and
 * settings screens. Interface fields are implicitly public static final, including those written
 * without public. Several groups of tables have matching lengths and the same ordering of entries.
 */
package unnamed;

import com.obtetec.music.R;

public interface MenuConfig {


    /**
     * MENU_TITLES, MENU_TYPES, MENU_BADGES and MENU_ICONS hold four entries each, with titles and
     * icons in the order home, all songs, history, folder; final fixes only the array references,
     * so writing into an element changes it for every reader.
     */
    static final int[] MENU_TITLES = new int[]{
            R.string.title_home,
            R.string.title_all_songs,
            R.string.title_history,
            R.string.title_folder
    };

    static final int[] MENU_TYPES = new int[]{
            1,
            2,
            8,
            7
    };

    static final int[] MENU_BADGES = new int[]{
            0,
            0,
            0,
            0
    };

    static final int[] MENU_ICONS = new int[]{
            R.string.icon_home,
            R.string.icon_music_lib,
            R.string.icon_history,
            R.string.icon_folder
    };

    /**
     * Seven short values that form a permutation of 0 to 6.
     */
    static final short[] SORT_ORDER = new short[]{
            0,
            5,
            3,
            4,
            2,
            6,
            1,
    };

    /**
     * COUNTRY_CODES and LANGUAGE_CODES have twelve entries each and line up by position; for
     * example, index 3 is BR in one and pt-BR in the other.
     */
    public static final String[] COUNTRY_CODES = new String[]{
            "US", "FR", "ES", "BR", "VN", "CN", "KR", "JP", "RU", "DE", "IN", "UA"};

    public static final String[] LANGUAGE_CODES = new String[]{
            "EN", "FR", "ES", "pt-BR", "VI", "ZH", "KO", "JA", "RU", "DE", "HI", "UK"

    };

    public static final int[] SETTINGS_TEXT_IDS = new int[]{
            R.id.tv_video,
            R.id.tv_equalizer,
            R.id.tv_theme,
            R.id.tv_share
    };

    /**
     * Six entries, in the same order as LIBRARY_COUNT_IDS and LIBRARY_LAYOUT_IDS: all songs, hot,
     * artist, album, favorite, playlist.
     */
    public static final int[] LIBRARY_TEXT_IDS = new int[]{
            R.id.tv_all_song,
            R.id.tv_hot,
            R.id.tv_artist,
            R.id.tv_album,
            R.id.tv_favorite,
            R.id.tv_playlist
    };

    public static final int[] LIBRARY_COUNT_IDS = new int[]{
            R.id.tv_number_song,
            R.id.tv_hot,
            R.id.tv_number_artist,
            R.id.tv_number_album,
            R.id.tv_number_favorite,
            R.id.tv_number_playlist
    };

    public static final int[] LIBRARY_LAYOUT_IDS = new int[]{
            R.id.layout_all_songs,
            R.id.layout_hot, R.id.layout_all_artist,
            R.id.layout_all_album,
            R.id.layout_all_favorite,
            R.id.layout_all_playlist
    };

    /**
     * Four entries, in the same order as SETTINGS_TEXT_IDS: video, equalizer, theme, share.
     */
    public static final int[] SETTINGS_LAYOUT_IDS = new int[]{
            R.id.layout_videos,
            R.id.layout_equalizer,
            R.id.layout_theme,
            R.id.layout_share
    };
    static final int[] NAV_ORDER = new int[]{
            2,
            19,
            4,
            5,
            3,
            6
    };

    public static final int[] PANEL_TYPES = new int[]{
            18,
            11,
            13,
            14,
    };

    /**
     * Nine view ids, matched by position with the nine entries of MENU_ICON_DRAWABLES.
     */
    public static final int[] MENU_ICON_IDS = new int[]{
            R.id.icon_play,
            R.id.icon_artist,
            R.id.icon_album,
            R.id.icon_recent_play,
            R.id.icon_playlist,
            R.id.icon_video,
            R.id.icon_equalizer,
            R.id.icon_theme,
            R.id.icon_share
    };

    /**
     * -1 fills each position that names no drawable; only index 4 (playlist) and index 6
     * (equalizer) hold drawables.
     */
    public static final int[] MENU_ICON_DRAWABLES = new int[]{
            -1,
            -1,
            -1,
            -1,
            R.drawable.ic_playlist_white_48dp,
            -1,
            R.drawable.ic_equalizer_grey_36dp,
            -1,
            -1
    };

    /**
     * The order is not numeric: help6 comes third, between help2 and help3.
     */
    public static final int[] HELP_DRAWABLES = new int[]{
            R.drawable.help1,
            R.drawable.help2,
            R.drawable.help6,
            R.drawable.help3,
            R.drawable.help4,
            R.drawable.help5
    };

}
