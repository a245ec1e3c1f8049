// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

/** The app invite dialog, which cannot be shown here. */
public final class AppInviteDialog {

    private AppInviteDialog() {
    }

    /** Whether the dialog can be shown: never, here. */
    public static boolean canShow() {
        // Always false; the SDK checks the device.
        return false;
    }

    /** Would show the invite; since {@link #canShow()} is false there is nothing to show. */
    public static void show(Activity activity, AppInviteContent content) {
    }
}
