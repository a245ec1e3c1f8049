/*
 * Stand-in for the device the app runs on, under Robolectric: mounted external storage, the
 * permissions a user grants (storage and camera) and a media library (MediaStoreProvider).
 */
package com.obtetec.music.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public final class Device {

    private Device() {
    }

    /** Mounts the storage, grants the permissions and installs the media library. */
    public static MediaStoreProvider setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These are granted with no prompt, unlike a real device, which asks the user at run time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        return MediaStoreProvider.install();
    }
}
