/*
 * Builds a three-page pager of video pages in the main activity and routes toolbar search and back
 * presses to those pages. initViews styles the tab bar, then setupTabs creates the tabs, the page
 * fragments and the titles at matching indexes and links TabLayout and ViewPager in both
 * directions. Selecting a tab sets the action bar title from titles and calls onShow on that page,
 * so the page loads if it needs to. searchResultShown links showVideos and handleBackPressed:
 * showing results sets it, and the next back press clears it and reloads the whole list.
 */
package com.obtetec.music.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtetec.music.R;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.abtractclass.fragment.DBTabFragment;
import com.obtetec.music.theme.abtractclass.fragment.TabFragmentAdapter;

import java.util.ArrayList;

import unnamed.MenuConfig;

/**
 * Hosts three tabs: all videos (with the sort menu), favourite videos and video folders. The tab
 * order, the fragments list and the titles list stay aligned. Search results of the toolbar are
 * shown in the all-videos page. refreshData (inherited) refreshes every page.
 */
public class FragmentAllVideoData extends DBTabFragment implements MenuConfig {

    public static final String TAG = FragmentAllVideoData.class.getSimpleName();

    /**
     * Set in initViews; the public methods below depend on it and on viewPager being set.
     */
    private SmartMainActivity activity;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabFragmentAdapter tabAdapter;

    // fragment
    private Fragment videosFragment;
    private Fragment favoriteFragment;
    private Fragment folderFragment;

    private Typeface iconTypeface;

    /**
     * True while the all-videos page shows search results instead of the whole list.
     */
    private boolean searchResultShown;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_layout, container, false);
    }

    @Override
    public void initViews() {
        activity = (SmartMainActivity) getActivity();
        activity.removeActionBarElevation();

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The tab labels are icon glyphs from string resources, so they need this icon font from
        // the assets.
        iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialDesignIcons.ttf");

        // Without theme settings, the tab bar keeps its default colours.
        if (activity.themeSettings != null) {
            tabLayout.setTabTextColors(activity.themeSettings.getTabTextColor(), activity.accentColor);
            tabLayout.setBackgroundColor(activity.primaryColor);
            tabLayout.setSelectedTabIndicatorColor(activity.accentColor);
        }

        setupTabs();
    }

    /**
     * Appends to the inherited fragments and titles lists, so it runs once, from initViews.
     */
    private void setupTabs() {
        // Tabs must be added in the same order as the fragments and titles below, because the
        // listener indexes both lists by tab position.
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_play_circle))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_heart))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_folder))));
        // Applied after all three tabs exist, so every label gets the icon font.
        activity.applyTabTypeface(tabLayout, iconTypeface);

        // 7 is the whole list with the sort menu, 8 the favourites (FragmentAbstractVideo).
        Bundle bundle = new Bundle();
        bundle.putInt("type", 7);
        videosFragment = Fragment.instantiate(activity, FragmentAbstractVideo.class.getName(), bundle);
        fragments.add(videosFragment);
        titles.add(getString(R.string.title_video));

        bundle = new Bundle();
        bundle.putInt("type", 8);
        favoriteFragment = Fragment.instantiate(activity, FragmentAbstractVideo.class.getName(), bundle);
        fragments.add(favoriteFragment);
        titles.add(getString(R.string.title_favorite));

        // The folder page gets an empty bundle, because it takes no type.
        folderFragment = Fragment.instantiate(activity, FragmentVideoAlbum.class.getName(), new Bundle());
        fragments.add(folderFragment);
        titles.add(getString(R.string.title_folder));

        // The adapter shares the fragments list, so page i is always fragments.get(i).
        tabAdapter = new TabFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(tabAdapter);
        // Every page stays alive, so a favourite marked in one page can refresh the others.
        viewPager.setOffscreenPageLimit(3);

        // Swiping the pager selects the matching tab, and the tab listener below moves the pager,
        // so both stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Index 0 is all videos, 1 favourites, 2 folders.
                activity.setActionBarTitle(titles.get(tab.getPosition()));

                // load into view if needed
                DBFragment fragment = (DBFragment) fragments.get(tab.getPosition());
                // The cast requires that every page is a DBFragment.
                fragment.onShow();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The all-videos page is the start page and loads on its own; the others load when shown.
        viewPager.setCurrentItem(0, false);
        ((DBFragment) videosFragment).setVisibleToUser(true);
    }

    /**
     * Back first leaves shown search results (the whole list comes back), then an open folder's
     * list (back to the folder grid). Returns false when there was nothing to go back from.
     */
    public boolean handleBackPressed() {
        if (searchResultShown) {
            // Cleared first, so a second back press goes on to the folder or returns false.
            searchResultShown = false;
            // Index 0 is the all-videos title.
            activity.setActionBarTitle(titles.get(0));
            ((FragmentAbstractVideo) videosFragment).reload();
            return true;
        }
        // Page 2 is the folder page; its own back handling decides the result, e.g. false when the
        // folder grid is already showing.
        if (viewPager != null && viewPager.getCurrentItem() == 2) {
            return ((FragmentVideoAlbum) folderFragment).handleBackPress();
        }
        // Also returned before initViews, while viewPager is still null.
        return false;
    }

    /**
     * Search mode begins: the results will show in the all-videos page, so it is selected.
     */
    public void startSearch() {
        if (viewPager != null) {
            // false switches pages without the scroll animation; before initViews there is no
            // pager and nothing happens.
            viewPager.setCurrentItem(0, false);
        }
    }

    /**
     * Shows search results (a list of Video) in the all-videos page.
     */
    @SuppressWarnings("unchecked")
    public void showVideos(ArrayList videos) {
        // Before setupTabs has run, the results are dropped and searchResultShown stays false.
        if (videosFragment != null) {
            searchResultShown = true;
            ((FragmentAbstractVideo) videosFragment).showVideos(videos);
        }
    }
}
