/*
 * Builds the common lifecycle for the app's pages. onCreateView gets the root from the subclass's
 * createView, stores it, then runs readArguments and initViews in that order, so both hooks can
 * use rootView. The remaining hooks are empty here for subclasses to override, and onShow simply
 * routes to loadData. The two boolean flags are only stored and read back; nothing in this class
 * acts on them. loadAd depends on rootView, so it works only after the view has been created.
 */
package com.obtetec.music.theme.abtractclass.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obtetec.music.R;

/**
 * Base of the app's fragments. onCreateView inflates through createView, keeps the result in
 * rootView, then calls readArguments and initViews. A page marked visible by its parent loads in
 * initViews; the others load when onShow is called as they become visible.
 */
public abstract class DBFragment extends Fragment {
    /**
     * Assigned in onCreateView before readArguments and initViews run, and null until then, so
     * loadAd and any subclass code reading it need the view to exist first.
     */
    protected View rootView;
    /** The ad container of the page, filled by loadAd when an ad loads. */
    public ViewGroup adLayout;
    /**
     * Only stored and returned here, through setVisibleToUser and isVisibleToUser.
     */
    private boolean visibleToUser;
    /**
     * Only stored here. Because onShow calls loadData on every show, a subclass can use this flag
     * to avoid loading twice.
     */
    private boolean dataLoaded;

    /**
     * The returned view is kept in rootView and is also what onCreateView returns to the
     * framework.
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void initViews();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(inflater, container, savedInstanceState);
        // Runs after rootView is set and before initViews, so initViews sees the parsed arguments.
        readArguments();
        initViews();
        return rootView;
    }

    /** Reads getArguments() before initViews. */
    public void readArguments() {
    }

    /** The page or tab became visible; loads its data. */
    public void onShow() {
        // This runs on every call, with no check of dataLoaded here.
        loadData();
    }

    public void loadData() {
    }

    /** The data changed; the host calls this on every DBFragment. */
    public void refreshData() {
    }

    public void refreshAd() {
    }

    /**
     * Called from both ad callbacks after the ad container changes, so a subclass can lay itself
     * out again around the ad.
     */
    public void updateVisibility() {
    }

    public void showDisk() {
    }

    /** The parent marks its start page, which then loads in initViews. */
    public void setVisibleToUser(boolean visibleToUser) {
        this.visibleToUser = visibleToUser;
    }

    public boolean isVisibleToUser() {
        return visibleToUser;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    /**
     * Requests a banner for the page's layout_ad container. The banner is added only when an ad
     * fills; otherwise the container stays empty and hidden.
     */
    public void loadAd(Activity activity, AdSize adSize) {
        // The inflated view must contain a layout_ad child, because both callbacks below write to
        // adLayout.
        adLayout = (ViewGroup) rootView.findViewById(R.id.layout_ad);
        final AdView adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Clears any earlier banner so that a repeated load leaves only one banner in the
                // container.
                adLayout.removeAllViews();
                adLayout.addView(adView);
                updateVisibility();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLayout.removeAllViews();
                adLayout.setVisibility(View.GONE);
                updateVisibility();
            }
        });
        // The request is asynchronous; its result arrives later through the listener set above.
        adView.loadAd(new AdRequest.Builder().build());
    }
}
