/*
 * Hosts four tabs in a view pager: all songs, then artist, album and folder. The last three are
 * FragmentGroup pages told apart by a "type" argument of 4, 3 and 2. initViews styles the tab bar
 * and calls setupTabs. setupTabs adds icon tabs, builds the child fragments and their titles in
 * the same order, and links tabs and pages both ways. This fragment's own "type" argument picks
 * the starting page with the same codes, and selectTab and refreshSongs let callers switch pages
 * or update the song list.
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

public class FragmentAll extends DBTabFragment implements MenuConfig {

    public static final String TAG = FragmentAll.class.getSimpleName();

    private SmartMainActivity activity;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabFragmentAdapter tabAdapter;

    // fragment
    private Fragment songsFragment;
    private Fragment artistFragment;
    private Fragment albumFragment;
    private Fragment folderFragment;

    private Typeface iconTypeface;

    // params
    private int type;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_layout, container, false);
    }

    @Override
    public void initViews() {
        // Kept for the tab listener, which also uses it to set the action bar title.
        activity = ((SmartMainActivity) getActivity());
        // remove action bar elevation
        activity.removeActionBarElevation();

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        // get tab layout
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // Fixed mode with fill gravity spreads the four tabs evenly across the full width instead
        // of making them scroll.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // create font
        iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialDesignIcons.ttf");

        // Tab colors and background follow the theme only when theme settings exist. Otherwise the
        // layout defaults stay.
        if (activity.themeSettings != null) {
            tabLayout.setTabTextColors(activity.themeSettings.getTabTextColor(), activity.accentColor);
            tabLayout.setBackgroundColor(activity.primaryColor);
            tabLayout.setSelectedTabIndicatorColor(activity.accentColor);
        }

        setupTabs();
    }

    public void setupTabs() {
        // add tab
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_music_lib))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_account))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_album))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_folder))));
        // Tab texts are icon glyphs from string resources, parsed as HTML and drawn in the icon
        // font. Their order must match the order in which fragments are added below.
        activity.applyTabTypeface(tabLayout, iconTypeface);

        // add fragments
        Bundle bundle = new Bundle();
        // The fragments and titles lists come from DBTabFragment. Index i in each list belongs to
        // tab i, and the tab listener relies on that.
        songsFragment = Fragment.instantiate(activity, FragmentAllSong.class.getName(), bundle);
        fragments.add(songsFragment);
        titles.add(getString(R.string.title_all_songs));

        bundle = new Bundle();
        bundle.putInt("type", 4);
        artistFragment = Fragment.instantiate(activity, FragmentGroup.class.getName(), bundle);
        fragments.add(artistFragment);
        titles.add(getString(R.string.title_artist));

        bundle = new Bundle();
        bundle.putInt("type", 3);
        albumFragment = Fragment.instantiate(activity, FragmentGroup.class.getName(), bundle);
        fragments.add(albumFragment);
        titles.add(getString(R.string.title_album));

        bundle = new Bundle();
        bundle.putInt("type", 2);
        folderFragment = Fragment.instantiate(activity, FragmentGroup.class.getName(), bundle);
        fragments.add(folderFragment);
        titles.add(getString(R.string.title_folder));

        tabAdapter = new TabFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(tabAdapter);
        // A limit of 4 is more than the other three pages, so the pager keeps every page alive and
        // each list keeps its loaded state across tab switches.
        viewPager.setOffscreenPageLimit(4);

        // update view pager
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // update tab layout
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager and sets the title at the same index. Swipes are
                // copied back onto the tabs by the page change listener above.
                viewPager.setCurrentItem(tab.getPosition());
                activity.setActionBarTitle(titles.get(tab.getPosition()));

                // load into view if needed
                DBFragment fragment = (DBFragment) fragments.get(tab.getPosition());
                // onShow runs on every selection. Children such as FragmentAbstractVideo load only
                // on their first call.
                fragment.onShow();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Each type code opens the page built with the same code: 3 opens album (page 2), 4 artist
        // (page 1) and 2 folder (page 3). Any other value, including 0 with no argument, opens
        // songs (page 0). The chosen child is also marked visible so it can load as soon as its
        // views exist.
        if (type == 3) {
            viewPager.setCurrentItem(2, false);
            // load into view if needed
            ((DBFragment) albumFragment).setVisibleToUser(true);
        } else if (type == 4) {
            viewPager.setCurrentItem(1, false);
            // load into view if needed
            ((DBFragment) artistFragment).setVisibleToUser(true);
        } else if (type == 2) {
            viewPager.setCurrentItem(3, false);
            // load into view if needed
            ((DBFragment) folderFragment).setVisibleToUser(true);
        } else {
            viewPager.setCurrentItem(0, false);
            // load into view if needed
            ((DBFragment) songsFragment).setVisibleToUser(true);
        }
    }

    public void selectTab(int index) {
        // Switches pages without animation. The index follows the tab order built in setupTabs.
        viewPager.setCurrentItem(index, false);
    }

    @Override
    public void readArguments() {
        super.readArguments();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stays 0 without arguments, which setupTabs treats as the songs page.
            type = bundle.getInt("type");
        }
    }

    /**
     * Does nothing before setupTabs has built the songs page.
     */
    public void refreshSongs() {
        if (songsFragment != null) {
            ((FragmentAllSong) songsFragment).updateSongs();
        }
    }
}
