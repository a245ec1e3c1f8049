// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written from this app's
// callers (DBFragment, SmartFragmentActivity, FragmentMusicListenMusicMusi). No ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. No ad ever fills: each load ends, on the main thread, in
 * onAdFailedToLoad(ERROR_CODE_NO_FILL), and {@link #isLoaded()} stays false.
 */
public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Nothing is checked here, unlike the real SDK, which throws IllegalStateException when no ad
     * unit id was set before loading.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Whether an ad is ready to show: never. */
    public boolean isLoaded() {
        return false;
    }

    /** Would show the loaded ad; as none ever loads there is nothing to show. */
    public void show() {
    }
}
