// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook;

/** Result of a Facebook operation such as a login. */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
