/*
 * Shows the backgrounds from musicManager.getBackgrounds in a grid, with the custom background
 * currently in use marked as selected. The screen builds itself in onSettingsLoaded, after
 * loadSettings has the theme. A tap saves the image URL as the custom background, redraws this
 * window and starts the theme screen again. The up button and the back key also return to the
 * theme screen rather than just closing.
 */
package com.obtetec.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

import unnamed.ActivityTransition;
import unnamed.AlbumGridAdapter;
import unnamed.AlbumItem;
import unnamed.AppSettings;
import unnamed.StringUtils;

/**
 * Background picker ("change background" of the theme screen): a grid of the backgrounds that ship
 * with the app, the one in use marked. Choosing one makes it the custom background of every screen
 * and returns to the theme screen.
 */
public class SmartBackgroundActivity extends SmartFragmentActivity {

    public static final String TAG = SmartBackgroundActivity.class.getSimpleName();

    private GridView gridView;
    private AlbumGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background);
        // Set before loadSettings, which builds the views.
        currentScreen = "BackgroundScreen";
        // The views are set up in onSettingsLoaded, because the grid reads the theme colours.
        loadSettings();
    }

    @Override
    public void onSettingsLoaded() {
        super.onSettingsLoaded();

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setActionBarTitleRes(R.string.title_change_background);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        initBackground();

        gridView = (GridView) findViewById(R.id.grid_background);
        // Image loading pauses while the grid scrolls or flings, so fast scrolling does not start
        // a download for every cell that passes.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        // Called after initBackground, so the window background is already requested when the grid
        // fills.
        showBackgrounds(musicManager.getBackgrounds(this));
    }

    private void showBackgrounds(ArrayList<AlbumItem> backgrounds) {
        if (backgrounds == null) {
            // With no list there is no adapter, and taps do nothing.
            return;
        }
        // The custom background in use ("" when none) is the one marked.
        String current = AppSettings.getCustomBackground(this);
        for (AlbumItem item : backgrounds) {
            // With no custom background, no item is marked, even when the theme's own background
            // is among them.
            item.setSelected(!StringUtils.isEmpty(current) && current.equals(item.getImageUrl()));
        }
        adapter = new AlbumGridAdapter(this, backgrounds, imageOptions);
        gridView.setAdapter(adapter);
        adapter.setListener(new AlbumGridAdapter.AlbumClickListener() {
            @Override
            public void onAlbumClick(AlbumItem album) {
                // The item's image URL is what gets saved, and it is later compared in
                // showBackgrounds.
                setCustomBackground(album.getImageUrl());
            }
        });
    }

    /**
     * Saves the chosen background as the custom one, draws it, and goes back to the theme screen.
     */
    private void setCustomBackground(String url) {
        // the photo of the background it replaces is deleted
        musicManager.deleteBackgroundPhoto();
        // Saved before loadBackground, because loadBackground reads the custom background from
        // AppSettings.
        AppSettings.setCustomBackground(this, url);
        loadBackground();
        // The theme screen is started after the redraw, so it opens with the new background saved.
        goBack();
    }

    /**
     * The theme screen finished when it opened this one, so it is started again.
     */
    private void goBack() {
        // Slides the theme screen in from the left while this one leaves to the right.
        ActivityTransition.start(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true,
                new Intent(this, SmartThemeActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the system never just finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
