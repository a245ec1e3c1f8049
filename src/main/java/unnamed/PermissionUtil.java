/*
 * Answers camera questions from the package manager's feature flags and the legacy Camera API:
 * whether a camera exists, which camera index faces front or back, and whether a flash is
 * declared. Both facing lookups share findCamera, which scans the cameras in index order.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Camera availability.
 */
public class PermissionUtil {

    /**
     * True when the device has a camera to take a photo with.
     */
    public static boolean checkPermission(Activity activity) {
        // Either signal is enough, so a device whose feature list lacks the camera flag still
        // passes when the Camera API counts at least one camera.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || Camera.getNumberOfCameras() > 0;
    }

    public static int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first match wins, so with two front cameras the lower index is returned; -1 means
        // none, including a device with no cameras, and callers must check it before opening.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
