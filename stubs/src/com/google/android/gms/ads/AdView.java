// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written from this app's
// callers (DBFragment, SmartFragmentActivity, FragmentMusicListenMusicMusi). No ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner. No ad ever fills: each load ends, on the main thread, in
 * onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No check is made that the ad size and unit id were set, unlike the real SDK, which throws
     * IllegalStateException without them.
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

    /** Ends the banner: its listener hears nothing more. */
    public void destroy() {
        adListener = null;
    }
}
