/*
 * Forwards refreshData to every page in fragments, so a single call from the host reaches all
 * tabs.
 */
package com.obtetec.music.theme.abtractclass.fragment;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * A DBFragment whose content is a set of tabs: the pages and their titles, index-aligned.
 */
public abstract class DBTabFragment extends DBFragment {
    protected ArrayList<Fragment> fragments = new ArrayList<>();
    protected ArrayList<String> titles = new ArrayList<>();

    /** Refreshes every page. */
    @Override
    public void refreshData() {
        for (Fragment fragment : fragments) {
            // Pages that are not DBFragments have no refreshData and are skipped.
            if (fragment instanceof DBFragment) {
                ((DBFragment) fragment).refreshData();
            }
        }
    }
}
