/*
 * Reads device and app state through Android system services: whether the active network is
 * connected, the app's version name, and digests of its signing certificates. Each static method
 * takes a Context and returns a fallback (false or an empty string) instead of throwing when a
 * service or package lookup fails.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * Network and package information.
 */
public class NetworkUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, so a missing manager counts as offline, as does a null
        // active network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package gives an empty name, never null.
            return "";
        }
    }

    /**
     * The Base64 SHA-1 hash of the app's signing certificates (for the log); "" when unknown.
     */
    public static String getSignatureHash(Context context) {
        StringBuilder hash = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // One digest per certificate, appended with no separator, so two signers give
                    // two Base64 strings back to back; NO_WRAP keeps line breaks out of each.
                    MessageDigest digest = MessageDigest.getInstance("SHA");
                    digest.update(signature.toByteArray());
                    hash.append(Base64.encodeToString(digest.digest(), Base64.NO_WRAP));
                }
            }
        } catch (Exception e) {
            // Any failure stops the loop, and the digests already appended are still returned.
            e.printStackTrace();
        }
        return hash.toString();
    }
}
