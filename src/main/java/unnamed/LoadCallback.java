/*
 * Callback with two outcomes, reporting whether an image load finished or failed.
 */
package unnamed;

/**
 * Result of CropImageView.startLoad.
 */
public interface LoadCallback {
    void onSuccess();

    void onError();
}
