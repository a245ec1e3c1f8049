/*
 * Reports a crop save's outcome: the saved image's Uri, or failure.
 */
package unnamed;

import android.net.Uri;

/**
 * Result of CropImageView.startCrop.
 */
public interface SaveCallback {
    void onSuccess(Uri savedUri);

    void onError();
}
