/*
 * Thin wrappers that start the system's view and send-to intents.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web pages and the mail app.
 */
public class BrowserUtils {

    public static void openUrl(Context context, String url) {
        // startActivity throws ActivityNotFoundException when no app handles the URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a mail to the address with the subject and body (either may be null).
     */
    public static void sendEmail(Context context, String to, String subject, String body) {
        // The mailto scheme limits the choice to mail apps. The address goes in the URI, and the
        // subject and body go in extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }
}
