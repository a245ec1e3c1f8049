/*
 * Adapts a shared list of fragments to a ViewPager. Each position returns the fragment stored at
 * that index, and the page count is the list size at the time of asking.
 */
package com.obtetec.music.theme.abtractclass.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages a list of fragments. The list is kept by reference, so later additions show up after
 * notifyDataSetChanged.
 */
public class TabFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Shared with the caller and never copied; an empty list gives zero pages.
     */
    private final ArrayList<Fragment> fragments;

    public TabFragmentAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // position must be below getCount, or ArrayList.get throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
