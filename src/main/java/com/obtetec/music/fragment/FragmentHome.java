package com.obtetec.music.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetec.music.R;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

import unnamed.MenuConfig;
import unnamed.Playlist;
import unnamed.Playlist2;
import unnamed.Song;

/**
 * Library tiles show counts and open drawer items by NAV_ORDER; settings tiles open drawer items
 * by PANEL_TYPES.
 */
public class FragmentHome extends DBFragment implements MenuConfig {

    public static final String TAG = FragmentHome.class.getSimpleName();

    private SmartMainActivity activity;
    /**
     * Set on pause so the next resume recolors the tile icons.
     */
    private boolean needsRefresh;
    private TextView songCountView;
    private TextView artistCountView;
    private TextView albumCountView;
    private TextView playlistCountView;
    private TextView favoriteCountView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void initViews() {
        activity = (SmartMainActivity) getActivity();

        songCountView = (TextView) rootView.findViewById(R.id.tv_number_song);
        artistCountView = (TextView) rootView.findViewById(R.id.tv_number_artist);
        albumCountView = (TextView) rootView.findViewById(R.id.tv_number_album);
        playlistCountView = (TextView) rootView.findViewById(R.id.tv_number_playlist);
        favoriteCountView = (TextView) rootView.findViewById(R.id.tv_number_favorite);

        setupTiles();
    }

    public void setupTiles() {
        // Without theme settings nothing is styled, wired or counted here.
        if (activity == null || activity.themeSettings == null) {
            return;
        }
        int number;
        ArrayList<Integer> colorsList;
        TextView countView, titleView;
        View view;

        // Setup Library tiles
        colorsList = activity.themeSettings.getLibraryTileColors();
        // LIBRARY_COUNT_IDS, LIBRARY_LAYOUT_IDS, NAV_ORDER and the library color list need at
        // least LIBRARY_TEXT_IDS.length entries.
        number = LIBRARY_TEXT_IDS.length;
        for (int i = 0; i < number; i++) {
            countView = (TextView) rootView.findViewById(LIBRARY_COUNT_IDS[i]);
            countView.setTypeface(activity.regularTypeface);
            countView.setSelected(true);
            countView.setTextColor(activity.themeSettings.getSecondaryTextColor());

            titleView = (TextView) rootView.findViewById(LIBRARY_TEXT_IDS[i]);
            titleView.setTypeface(activity.boldTypeface);
            titleView.setSelected(true);
            titleView.setTextColor(activity.themeSettings.getTextColor());

            view = rootView.findViewById(LIBRARY_LAYOUT_IDS[i]);
            view.setBackgroundColor(colorsList.get(i));
            // Each tile keeps its own index, so tile i opens drawer item NAV_ORDER[i].
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.selectDrawerItem(NAV_ORDER[position]);
                }
            });
        }

        // Setup Settings tiles
        number = SETTINGS_TEXT_IDS.length;
        // SETTINGS_LAYOUT_IDS, PANEL_TYPES and this color list need at least
        // SETTINGS_TEXT_IDS.length entries.
        colorsList = activity.themeSettings.getSettingsTileColors();
        for (int i = 0; i < number; i++) {
            titleView = (TextView) rootView.findViewById(SETTINGS_TEXT_IDS[i]);
            titleView.setTypeface(activity.regularTypeface);
            titleView.setSelected(true);
            titleView.setTextColor(activity.themeSettings.getTextColor());

            view = rootView.findViewById(SETTINGS_LAYOUT_IDS[i]);
            view.setBackgroundColor(colorsList.get(i));
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.selectDrawerItem(PANEL_TYPES[position]);
                }
            });
        }

        refreshIconColors();
        refreshData();
    }

    @Override
    public void refreshData() {
        // songCountView is set in initViews, so before that this does nothing.
        if (songCountView != null) {
            ArrayList<Song> allTracks = activity.musicManager.getAllTracks();
            // A null list counts as 0, for this and each count below.
            activity.setCountText(R.string.format_number_music, R.string.format_number_musics, allTracks != null ? allTracks.size() : 0, songCountView);

            ArrayList<Playlist> artists = activity.musicManager.getGroupsByType(4);
            activity.setCountText(R.string.format_artist, R.string.format_artists, artists != null ? artists.size() : 0, artistCountView);

            ArrayList<Playlist> albums = activity.musicManager.getGroupsByType(3);
            activity.setCountText(R.string.format_album, R.string.format_albums, albums != null ? albums.size() : 0, albumCountView);

            ArrayList<Playlist2> playlists = activity.musicManager.getPlaylists();
            activity.setCountText(R.string.format_playlist, R.string.format_playlists, playlists != null ? playlists.size() : 0, playlistCountView);

            // Favorites are the type 1 tracks, the same type FragmentFavorite lists.
            ArrayList<Song> favorites = activity.musicManager.getTracksByType(1);
            activity.setCountText(R.string.format_number_music, R.string.format_number_musics, favorites != null ? favorites.size() : 0, favoriteCountView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume uses this flag to recolor icons after any pause.
        needsRefresh = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh tile icon colors when coming back after a pause
        if (needsRefresh) {
            needsRefresh = false;
            refreshIconColors();
        }
    }

    /**
     * Each id in MENU_ICON_IDS is tinted by its view kind: an ImageView gets the drawable at the
     * same index in MENU_ICON_DRAWABLES, a MaterialDesignIconView gets a text color, and any other
     * view is left unchanged.
     */
    private void refreshIconColors() {
        if (activity.themeSettings == null) {
            return;
        }
        int iconColor = activity.themeSettings.getIconColor();
        int length = MENU_ICON_IDS.length;
        for (int i = 0; i < length; i++) {
            View view = rootView.findViewById(MENU_ICON_IDS[i]);
            if (view instanceof ImageView) {
                activity.setIconTintById(MENU_ICON_IDS[i], iconColor, MENU_ICON_DRAWABLES[i], false);
            } else if (view instanceof MaterialDesignIconView) {
                ((MaterialDesignIconView)view).setTextColor(iconColor);
            }
        }
    }
}
