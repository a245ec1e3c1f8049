// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written from this app's
// callers (DBFragment, SmartFragmentActivity, FragmentMusicListenMusicMusi). No ad ever fills.
package com.google.android.gms.ads;

/** A request for an ad. */
public final class AdRequest {

    /** The request was fine but no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
