// Stand-in for Google Play services (base), written from its one caller, SmartSplashActivity.
// Play services are taken to be present and up to date.
package com.google.android.gms.common;

/** Result codes of the Play services check. */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private ConnectionResult() {
    }
}
