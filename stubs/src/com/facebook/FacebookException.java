// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook;

/** A Facebook operation failed. */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
