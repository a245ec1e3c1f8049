// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook.login;

/** The result of a successful login. No login succeeds here, so none is ever made. */
public class LoginResult {

    private LoginResult() {
    }
}
