// Stand-in for Google Play services (base), written from its one caller, SmartSplashActivity.
// Play services are taken to be present and up to date.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/** Checks that Play services are available on the device. */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Always {@link ConnectionResult#SUCCESS}: the services are taken to be present. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Whether the user can fix the error by installing, updating or enabling the services. */
    public boolean isUserResolvableError(int errorCode) {
        // The real library also counts SERVICE_INVALID (code 9) as resolvable, but that code gives
        // false here.
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * Would show a dialog that helps the user fix the error. There is no store to install the
     * services from here, so no dialog is shown and this returns false.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }

    /** The name of a result code. */
    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED:
                return "SERVICE_DISABLED";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
