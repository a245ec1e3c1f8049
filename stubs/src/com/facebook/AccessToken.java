// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook;

/** A signed-in user's token. Nobody ever signs in here. */
public final class AccessToken {

    private AccessToken() {
    }

    /** The signed-in user's token: always null, since no login succeeds here. */
    public static AccessToken getCurrentAccessToken() {
        // Always null, unlike the SDK's saved token.
        return null;
    }
}
