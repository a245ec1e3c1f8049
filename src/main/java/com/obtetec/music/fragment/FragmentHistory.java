/*
 * Hosts three swipeable pages under icon tabs: favorites, recently played (FragmentNewTracks with
 * type 3) and recently added (FragmentNewTracks with type 2). readArguments stores the starting
 * type, initViews styles the tab bar from the theme, and setupTabs builds tabs, pages and titles
 * in the same order. The page shown first depends on that type. onFavoriteAction passes favorite
 * changes to the favorites page and tells both track pages to update.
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

import unnamed.MenuConfig;

public class FragmentHistory extends DBTabFragment implements MenuConfig {

    public static final String TAG = FragmentHistory.class.getSimpleName();

    private SmartMainActivity activity;
    private Typeface iconTypeface;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabFragmentAdapter pagerAdapter;

    private Fragment recentAddedFragment;
    private Fragment recentPlayedFragment;
    private Fragment favoriteFragment;
    /**
     * Bundle.getInt gives 0 when "type" is missing, which opens the recently played page.
     */
    private int initialType;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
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
        // The tab labels below are icon strings, so this icon font is applied to the tabs to draw
        // them.
        iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialDesignIcons.ttf");

        if (activity.themeSettings != null) {
            tabLayout.setTabTextColors(activity.themeSettings.getTabTextColor(), activity.accentColor);
            tabLayout.setBackgroundColor(activity.primaryColor);
            tabLayout.setSelectedTabIndicatorColor(activity.accentColor);
        }

        // Setup tabs
        setupTabs();
    }

    public void setupTabs() {
        // Tab order must match the order of fragments and titles below, because tab selection
        // indexes both lists by position.
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_heart))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_play_circle))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_add_circle))));

        // Runs after all three tabs exist so each of them gets the icon font.
        activity.applyTabTypeface(tabLayout, iconTypeface);

        Bundle args = new Bundle();

        // Add Favorite tab
        favoriteFragment = Fragment.instantiate(activity, FragmentFavorite.class.getName(), args);
        // fragments and titles are not declared here; they come from the parent tab fragment
        // class.
        fragments.add(favoriteFragment);
        titles.add(getString(R.string.title_favorite));

        // Add recently played tab
        args = new Bundle();
        args.putInt("type", 3);
        recentPlayedFragment = Fragment.instantiate(activity, FragmentNewTracks.class.getName(), args);
        fragments.add(recentPlayedFragment);
        titles.add(getString(R.string.title_recently_played));

        // Add recently add tab
        args = new Bundle();
        args.putInt("type", 2);
        recentAddedFragment = Fragment.instantiate(activity, FragmentNewTracks.class.getName(), args);
        fragments.add(recentAddedFragment);
        titles.add(getString(R.string.title_recently_add));

        pagerAdapter = new TabFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 covers all other pages, so none of the three is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        // Swiping the pager selects the matching tab, and the tab listener below moves the pager,
        // so the two stay in sync.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // display the title
                viewPager.setCurrentItem(tab.getPosition());
                activity.setActionBarTitle(titles.get(tab.getPosition()));

                // Every page is cast to DBFragment; onShow lets a page load its data the first
                // time it is shown.
                DBFragment fragment = (DBFragment)fragments.get(tab.getPosition());
                fragment.onShow();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Marking the starting page visible lets its own initViews call onShow, as
        // FragmentFavorite's initViews does; type 6 starts on favorites, any other type on
        // recently played.
        if (initialType == 6) {
            viewPager.setCurrentItem(0, false);
            ((DBFragment) favoriteFragment).setVisibleToUser(true);
        } else {
            viewPager.setCurrentItem(1, false);
            ((DBFragment) recentPlayedFragment).setVisibleToUser(true);
        }
    }

    public void selectPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex, false);
    }

    /**
     * The add action makes favorites append new songs; any other action removes trackID from the
     * list. Both new-track pages are notified either way.
     */
    public void onFavoriteAction(String action, String trackID) {
        // Reload tracks in tab
        if (favoriteFragment != null) {
            if (action.equalsIgnoreCase(".action.ACTION_ADD_FAVORITE")) {
                ((FragmentFavorite) favoriteFragment).refreshData();
            } else {
                ((FragmentFavorite) favoriteFragment).deleteSongFromFavorite(trackID);
            }
        }

        if (recentAddedFragment != null) {
            ((FragmentNewTracks) recentAddedFragment).notifyTracksChanged();
        }

        if (recentPlayedFragment != null) {
            ((FragmentNewTracks) recentPlayedFragment).notifyTracksChanged();
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // Get arguments from bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            initialType = bundle.getInt("type");
        }
    }
}
