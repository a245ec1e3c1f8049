// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to the Facebook callbacks. No Facebook screen is ever started here, so
 * no result is ever one of its own.
 */
public class CallbackManager {

    private CallbackManager() {
    }

    /** Returns whether the result belonged to a Facebook screen: never, here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false; the SDK returns true for its own request codes.
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
