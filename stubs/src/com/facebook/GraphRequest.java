// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * A request to the Graph API. The Graph API cannot be reached here, so a request completes on the
 * main thread with an empty object: no profile fields.
 */
public class GraphRequest {

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /** A request for the signed-in user's own profile. */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always an empty object with no request sent; the SDK fetches the profile over
                // the network.
                callback.onCompleted(new JSONObject(), new GraphResponse());
            }
        });
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
