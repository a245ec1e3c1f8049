/*
 * Shows a grid of selectable themes, plus a floating menu for changing, adding or removing the
 * background image. View setup waits until onSettingsLoaded, because it colors everything from
 * themeSettings. It then shows the theme list that musicManager already holds, or loads it on a
 * background executor first. Picking a theme stores its index in musicManager and opens the
 * preview screen. Back or home resets that index to the current theme and returns to the settings
 * or main screen, depending on the startFrom extra. The menu moves between two saved layouts as
 * the ad container is shown or hidden, and regaining connectivity reloads the banner.
 */
package com.obtetec.music;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

import unnamed.ActivityTransition;
import unnamed.AppSettings;
import unnamed.PermissionUtil;
import unnamed.StringUtils;
import unnamed.TaskExecutor;
import unnamed.ThemeAdapter;
import unnamed.ThemeItem;

public class SmartThemeActivity extends SmartFragmentActivity implements SmartFragmentActivity.ConnectivityListener {

    public static final String TAG = SmartThemeActivity.class.getSimpleName();
    private ArrayList<ThemeItem> themes;
    private ThemeAdapter adapter;
    private GridView gridView;
    private TextView noResultView;
    /**
     * Stays -1 unless the launching intent carries startFrom. The value 17 sends goBack to the
     * settings screen, and any other value sends it to the main screen.
     */
    private int startFrom = -1;
    private FloatingActionMenu moreMenu;
    private RelativeLayout.LayoutParams bottomRightParams;
    private RelativeLayout.LayoutParams originalMenuParams;
    private FloatingActionButton removeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        Intent i = getIntent();
        if (i != null) {
            startFrom = i.getIntExtra("startFrom", -1);
        }
        currentScreen = "ThemeScreen";
        // Nothing else is built here: views, menu and themes are all set up in onSettingsLoaded,
        // which needs themeSettings and the theme colors.
        loadSettings();
    }

    @Override
    public void onSettingsLoaded() {
        super.onSettingsLoaded();

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setActionBarTitleRes(R.string.title_skin);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        initBackground();

        gridView = (GridView) findViewById(R.id.grid_theme);
        // The two true flags pause image loading while the grid scrolls and while it flings, and
        // resume it when scrolling stops.
        final PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
        gridView.setOnScrollListener(pauseOnScrollListener);
        noResultView = (TextView) findViewById(R.id.tv_no_result);
        noResultView.setTypeface(regularTypeface);
        noResultView.setTextColor(textHeadlineColor);
        TextView info_preview = (TextView) findViewById(R.id.tv_info_preview);
        info_preview.setTypeface(regularTypeface);
        info_preview.setSelected(true);
        info_preview.setTextColor(themeSettings.getInfoTextColor());
        info_preview.setBackgroundColor(themeSettings.getInfoBackgroundColor());
        moreMenu = (FloatingActionMenu) findViewById(R.id.btn_more);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_more_horiz_white_36dp);
        drawable.setColorFilter(themeSettings.getIconColor(), PorterDuff.Mode.SRC_ATOP);
        moreMenu.getMenuIconView().setImageDrawable(drawable);
        moreMenu.setMenuButtonColorNormal(accentColor);
        moreMenu.setMenuButtonColorPressed(accentColor);
        moreMenu.setMenuButtonColorRipple(getResources().getColor(R.color.db_ripple_material_dark));
        addMenuButtons();
        // The inflated layout params are kept for when ads are visible. The new params use rules
        // 12 and 11, RelativeLayout.ALIGN_PARENT_BOTTOM and ALIGN_PARENT_RIGHT, to pin the menu to
        // the bottom-right corner with dialog_margin insets while the ad container is hidden.
        originalMenuParams = (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();
        bottomRightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomRightParams.addRule(12);
        bottomRightParams.addRule(11);
        bottomRightParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
        bottomRightParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
        loadThemes();
        // Registers this activity as a ConnectivityListener so that onConnectivityChanged receives
        // network changes.
        registerNetworkListener(this);
        loadFacebookBanner();
    }

    @Override
    public void showAdContainer() {
        super.showAdContainer();
        // Restores the inflated layout position while the ad container is visible.
        moreMenu.setLayoutParams(originalMenuParams);
    }

    @Override
    public void hideAdContainer() {
        super.hideAdContainer();
        moreMenu.setLayoutParams(bottomRightParams);
    }

    /**
     * Builds the mini buttons in menu order: change background, add your own background, and
     * remove background only when a custom background is saved. Each icon is tinted with the theme
     * icon color through SRC_ATOP, and each button takes the accent color.
     */
    private void addMenuButtons() {
        FloatingActionButton actionButton = new FloatingActionButton(this);
        actionButton.setColorNormal(accentColor);
        actionButton.setColorPressed(getResources().getColor(R.color.db_ripple_material_dark));
        actionButton.setButtonSize(FloatingActionButton.SIZE_MINI);
        actionButton.setLabelText(getString(R.string.title_change_background));
        Drawable drawable = getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp);
        drawable.setColorFilter(themeSettings.getIconColor(), PorterDuff.Mode.SRC_ATOP);
        actionButton.setImageDrawable(drawable);
        moreMenu.addMenuButton(actionButton);
        actionButton.setLabelColors(accentColor, accentColor, getResources().getColor(R.color.db_ripple_material_dark));
        actionButton.setLabelTextColor(themeSettings.getIconColor());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                openBackgroundScreen();
            }
        });

        actionButton = new FloatingActionButton(this);
        actionButton.setColorNormal(accentColor);
        actionButton.setColorPressed(getResources().getColor(R.color.db_ripple_material_dark));
        actionButton.setButtonSize(FloatingActionButton.SIZE_MINI);
        actionButton.setLabelText(getString(R.string.title_add_your_background));
        drawable = getResources().getDrawable(R.drawable.ic_photo_library_white_24dp);
        drawable.setColorFilter(themeSettings.getIconColor(), PorterDuff.Mode.SRC_ATOP);
        actionButton.setImageDrawable(drawable);
        moreMenu.addMenuButton(actionButton);
        actionButton.setLabelColors(accentColor, accentColor, getResources().getColor(R.color.db_ripple_material_dark));
        actionButton.setLabelTextColor(themeSettings.getIconColor());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                // When PermissionUtil.checkPermission returns false the gallery opens directly
                // with request code 10. Otherwise the photo options are shown with the same code.
                if (!PermissionUtil.checkPermission(SmartThemeActivity.this)) {
                    openGallery(10);
                    return;
                }
                showPhotoOptions(10);
            }
        });

        // The remove option only exists while a custom background is set
        if (!StringUtils.isEmpty(AppSettings.getCustomBackground(this))) {
            removeButton = new FloatingActionButton(this);
            removeButton.setColorNormal(accentColor);
            removeButton.setColorPressed(getResources().getColor(R.color.db_ripple_material_dark));
            removeButton.setButtonSize(FloatingActionButton.SIZE_MINI);
            removeButton.setLabelText(getString(R.string.title_remove_background));
            drawable = getResources().getDrawable(R.drawable.ic_delete_white_24dp);
            drawable.setColorFilter(themeSettings.getIconColor(), PorterDuff.Mode.SRC_ATOP);
            removeButton.setImageDrawable(drawable);
            moreMenu.addMenuButton(removeButton);
            removeButton.setLabelColors(accentColor, accentColor, getResources().getColor(R.color.db_ripple_material_dark));
            removeButton.setLabelTextColor(themeSettings.getIconColor());
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the photo, clears the saved path, then removes this button from the
                    // menu so it is not offered again, and finally reloads the background. The
                    // button reappears only when addMenuButtons runs again with a custom
                    // background set.
                    closeMenu();
                    musicManager.deleteBackgroundPhoto();
                    AppSettings.setCustomBackground(SmartThemeActivity.this, "");
                    moreMenu.removeMenuButton(removeButton);
                    loadBackground();
                }
            });
        }
    }

    private void openBackgroundScreen() {
        ActivityTransition.start(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, new Intent(this, SmartBackgroundActivity.class));
    }

    private void closeMenu() {
        if (moreMenu.isOpened()) {
            // Passing false closes the menu without animation, because these callers open another
            // screen right away.
            moreMenu.close(false);
        }
    }

    private void loadThemes() {
        // A non-null list held by musicManager is shown at once. Only a null list triggers a
        // background load, with the loading indicator shown until it finishes.
        final ArrayList<ThemeItem> themeList = musicManager.getThemes();
        if (themeList != null) {
            showThemes(themeList);
        } else {
            showLoading();
            TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    musicManager.loadThemes(SmartThemeActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            // getThemes() may still return null here, and showThemes then shows the
                            // no-result view.
                            showThemes(musicManager.getThemes());
                        }
                    });
                }
            });
        }
    }

    public void showThemes(final ArrayList<ThemeItem> themeList) {
        // Stored even when null or empty, and goBack checks it before using it.
        themes = themeList;
        if (themeList == null || themeList.size() <= 0) {
            noResultView.setVisibility(View.VISIBLE);
            return;
        }
        noResultView.setVisibility(View.GONE);
        adapter = new ThemeAdapter(this, themeList, regularTypeface, imageOptions);
        gridView.setAdapter(adapter);
        adapter.setListener(new ThemeAdapter.ThemeListener() {
            @Override
            public void onThemeClick(final ThemeItem item) {
                closeMenu();
                // Stores the tapped item's position in this list, which the delayed setSelection
                // below reads back when the grid is shown again.
                musicManager.setSelectedThemeIndex(themeList.indexOf(item));
                Intent intent = new Intent(SmartThemeActivity.this, SmartPreviewThemeActivity.class);
                intent.putExtra("value", item.getId());
                ActivityTransition.start(SmartThemeActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, intent);
            }
        });
        // Posted 100 ms later on the grid's queue, so scrolling to the saved index happens after
        // the new adapter has been set.
        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                gridView.setSelection(musicManager.getSelectedThemeIndex());
            }
        }, 100);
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

    private void goBack() {
        // Resets the saved index to the position of the current theme. indexOf matches by equals
        // and gives -1 when no item matches.
        if (themes != null && themes.size() > 0) {
            musicManager.setSelectedThemeIndex(themes.indexOf(musicManager.getCurrentTheme(this)));
        }
        ActivityTransition.start(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true, startFrom == 17 ? new Intent(this, SmartSettingActivity.class) : new Intent(this, SmartMainActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same route as the toolbar home button, and returning true stops
        // the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Only reconnection reloads the banner; a lost connection is ignored here.
        if (isConnected) {
            loadFacebookBanner();
        }
    }
}
