// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written from this app's
// callers (DBFragment, SmartFragmentActivity, FragmentMusicListenMusicMusi). No ad ever fills.
package com.google.android.gms.ads;

/** Hears how an ad request ends. Each method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
