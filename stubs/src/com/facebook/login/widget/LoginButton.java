// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/** The Facebook login button. Its caller starts the login from its own click listener. */
public class LoginButton extends Button {

    /**
     * Clicking does nothing here; the SDK's button starts a login itself.
     */
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in");
    }

    /** Registers the callback that hears how logins end. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}
