/*
 * Previews one theme, chosen by the id in the intent's value extra, by recolouring this screen's
 * library tiles, settings tiles and menu icons with it, and lets the user apply or discard it.
 * onCreate only stores the id and calls loadSettings; the screen is built in onSettingsLoaded,
 * which also remembers the stored saved-theme string and blanks it for the preview. Cancel, back
 * and an unknown id go through exitToThemes(true), which writes back the current theme and that
 * string. Apply marks the theme selected and saves it on a worker thread, then returns to the
 * theme list through exitToThemes(false).
 */
package com.obtetec.music;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetec.music.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

import unnamed.ActivityTransition;
import unnamed.AppLogger;
import unnamed.AppSettings;
import unnamed.Playlist2;
import unnamed.Song;
import unnamed.TaskExecutor;
import unnamed.ThemeItem;

public class SmartPreviewThemeActivity extends SmartFragmentActivity implements View.OnClickListener {

    public static final String logTag = SmartPreviewThemeActivity.class.getSimpleName();

    private ThemeItem theme;
    private TextView applyButton;
    private String savedTheme;
    private TextView songCountView;
    private TextView artistCountView;
    private TextView albumCountView;
    private TextView playlistCountView;
    private TextView favoriteCountView;
    /**
     * Theme id from the value extra: -1 when the extra is absent, and 0 when the intent itself is
     * null.
     */
    private int themeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_theme);
        final Intent incomeIntent = getIntent();
        if (incomeIntent != null) {
            themeId = incomeIntent.getIntExtra("value", -1);
        }

        currentScreen = "PreviewScreen";
        // The views are built in onSettingsLoaded, not here.
        loadSettings();
    }

    @Override
    public void onSettingsLoaded() {
        super.onSettingsLoaded();

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Keeps the current saved theme so exitToThemes(true) can put it back.
        savedTheme = AppSettings.getSavedTheme(SmartPreviewThemeActivity.this);
        theme = musicManager.findTheme(themeId);
        // An id with no matching theme sends the user straight back to the theme list with the
        // current theme written back.
        if (theme == null) {
            exitToThemes(true);
        } else {
            getSupportActionBar().setTitle(theme.getName());
            // The activity's colour fields and themeSettings take the preview theme's values
            // first, and only then are setupToolbar and initBackground called again.
            primaryDarkColor = theme.getPrimaryDarkColor();
            primaryColor = theme.getPrimaryColor();
            themeSettings = theme;
            setupToolbar();
            // The saved theme is blanked for the preview.
            AppSettings.setSavedTheme(SmartPreviewThemeActivity.this, "");
            initBackground();

            // The home indicator is the menu icon tinted with the preview's home-icon colour;
            // SRC_ATOP keeps the icon's shape and replaces its colour.
            menuIcon = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
            menuIcon.setColorFilter(theme.getHomeIconColor(), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(menuIcon);
            applyStatusBarColor();

            TextView cancelButton = (TextView) findViewById(R.id.btn_cancel);
            cancelButton.setTypeface(regularTypeface);
            cancelButton.setTextColor(theme.getButtonTextColor());
            cancelButton.setBackgroundColor(theme.getPrimaryColor());
            cancelButton.setOnClickListener(this);

            applyButton = (TextView) findViewById(R.id.btn_apply);
            applyButton.setTypeface(regularTypeface);
            applyButton.setTextColor(theme.getButtonTextColor());
            applyButton.setBackgroundColor(theme.getPrimaryColor());
            applyButton.setOnClickListener(this);
            applyButton.setText(R.string.title_apply);

            setRippleClickListener(R.id.layout_ripple_cancel, SmartPreviewThemeActivity.this);
            setRippleClickListener(R.id.layout_ripple_apply, SmartPreviewThemeActivity.this);

            AppLogger.debug(logTag, "==========>theme=" + theme.getBackgroundUrl());
            loadBackgroundImage(theme.getBackgroundUrl());
            applyThemeColors();
            applyProgressTheme();
        }
    }

    private void applyThemeColors() {
        // LIBRARY_TEXT_IDS, LIBRARY_COUNT_IDS and LIBRARY_LAYOUT_IDS are read at the same index,
        // so they must keep the same length and order, and the theme's library tile colours need
        // at least as many entries or get(i) throws IndexOutOfBoundsException.
        ArrayList<Integer> librariesColors = theme.getLibraryTileColors();
        int libraryComponentsLength = LIBRARY_TEXT_IDS.length;
        for (int i = 0; i < libraryComponentsLength; i++) {
            TextView menuItemText = (TextView) findViewById(LIBRARY_TEXT_IDS[i]);
            menuItemText.setTypeface(boldTypeface);
            menuItemText.setSelected(true);
            menuItemText.setTextColor(theme.getTextColor());

            TextView libraryCount = (TextView) findViewById(LIBRARY_COUNT_IDS[i]);
            libraryCount.setTypeface(regularTypeface);
            libraryCount.setSelected(true);
            libraryCount.setTextColor(theme.getSecondaryTextColor());

            findViewById(LIBRARY_LAYOUT_IDS[i]).setBackgroundColor(librariesColors.get(i));
        }

        // Apply color of settings items
        int componentsLength = SETTINGS_TEXT_IDS.length;
        // The same rule holds here: SETTINGS_LAYOUT_IDS and the settings tile colours must cover
        // every index of SETTINGS_TEXT_IDS.
        ArrayList<Integer> settingsComponentsColors = theme.getSettingsTileColors();
        for (int i = 0; i < componentsLength; i++) {
            TextView menuItemText = (TextView) findViewById(SETTINGS_TEXT_IDS[i]);
            menuItemText.setTypeface(regularTypeface);
            menuItemText.setSelected(true);
            menuItemText.setTextColor(theme.getTextColor());
            findViewById(SETTINGS_LAYOUT_IDS[i]).setBackgroundColor(settingsComponentsColors.get(i));
        }

        int actionIconsLength = MENU_ICON_IDS.length;
        for (int i = 0; i < actionIconsLength; i++) {
            View currentView = findViewById(MENU_ICON_IDS[i]);
            // Each view is handled by its type: an ImageView is tinted using MENU_ICON_DRAWABLES
            // at the same index, a MaterialDesignIconView gets the colour as its text colour, and
            // any other view is left unchanged.
            if (currentView instanceof ImageView) {
                setIconTintById(MENU_ICON_IDS[i], theme.getIconColor(), MENU_ICON_DRAWABLES[i], false);
            } else if (currentView instanceof MaterialDesignIconView) {
                ((MaterialDesignIconView) currentView).setTextColor(theme.getIconColor());
            }
        }

        songCountView = (TextView) findViewById(R.id.tv_number_song);
        artistCountView = (TextView) findViewById(R.id.tv_number_artist);
        albumCountView = (TextView) findViewById(R.id.tv_number_album);
        playlistCountView = (TextView) findViewById(R.id.tv_number_playlist);
        favoriteCountView = (TextView) findViewById(R.id.tv_number_favorite);
        // The count views are found before onPlaylistChanged runs, since that method does nothing
        // while songCountView is still null.
        onPlaylistChanged();
    }

    @Override
    public void onPlaylistChanged() {
        // The null check makes playlist-change calls that arrive before applyThemeColors has run
        // do nothing.
        if (songCountView != null) {
            ArrayList<Song> songs = musicManager.getAllTracks();
            // Each count falls back to 0 when the manager returns null; setCountText gets a
            // singular and a plural format plus that number. Favourites reuse the song formats.
            setCountText(R.string.format_number_music, R.string.format_number_musics, songs != null ? songs.size() : 0,
                    songCountView);
            ArrayList artists = musicManager.getGroupsByType(4);
            setCountText(R.string.format_artist, R.string.format_artists, artists != null ? artists.size() : 0,
                    artistCountView);
            ArrayList albums = musicManager.getGroupsByType(3);
            setCountText(R.string.format_album, R.string.format_albums, albums != null ? albums.size() : 0,
                    albumCountView);
            ArrayList<Playlist2> folders = musicManager.getPlaylists();
            AppLogger.debug(logTag, "===========>mListPlaylist=" + (folders != null ? folders.size() : 0));
            setCountText(R.string.format_playlist, R.string.format_playlists, folders != null ? folders.size() : 0,
                    playlistCountView);
            ArrayList<Song> favorites = musicManager.getTracksByType(1);
            setCountText(R.string.format_number_music, R.string.format_number_musics, favorites != null ? favorites.size()
                    : 0, favoriteCountView);
        }
    }

    private void exitToThemes(final boolean cancel) {
        // On cancel, the theme from getCurrentTheme is saved again with false as the flag, where
        // apply passes true, and the saved-theme string blanked in onSettingsLoaded is put back.
        // Without cancel the stored settings stay as apply left them; either way the theme list
        // opens with the left-slide animation.
        if (cancel) {
            AppSettings.saveTheme(SmartPreviewThemeActivity.this,
                    musicManager.getCurrentTheme(SmartPreviewThemeActivity.this), false);
            AppSettings.setSavedTheme(SmartPreviewThemeActivity.this, savedTheme);
        }
        ActivityTransition.start(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true,
                new Intent(this, SmartThemeActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back counts as cancel, so the preview is discarded and the key is consumed.
            exitToThemes(true);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                exitToThemes(true);
                break;
            case R.id.btn_apply:
                saveSelectedTheme();
                break;
        }
    }

    private void saveSelectedTheme() {
        // The loading view stays up while the worker saves; hideLoading and the exit are posted to
        // the UI thread because views may only be touched there.
        showLoading();
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                // Every theme is unmarked first, so this one is the only theme left marked as
                // selected.
                for (ThemeItem itemData : musicManager.getThemes()) {
                    itemData.setSelected(false);
                }

                theme.setSelected(true);
                // All settings are written before reloadTheme is called, and the saved-theme
                // string stays blank, so exitToThemes(false) has nothing to restore.
                AppSettings.setSavedTheme(SmartPreviewThemeActivity.this, "");
                AppSettings.setThemeId(SmartPreviewThemeActivity.this, theme.getId());
                AppSettings.saveTheme(SmartPreviewThemeActivity.this, theme, true);
                musicManager.reloadTheme(SmartPreviewThemeActivity.this);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideLoading();
                        exitToThemes(false);
                    }

                });
            }

        });
    }
}
