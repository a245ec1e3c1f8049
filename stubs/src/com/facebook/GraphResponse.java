// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook;

/** The response to a GraphRequest. */
public class GraphResponse {

    GraphResponse() {
    }
}
