/*
 * A SurfaceView that shows a Camera preview and saves pictures. The order of setup matters:
 * construct it with the camera and the FrameLayout that holds it, set the screen size, ratio and
 * picture size, then call setCamera, which reads those values to pick the orientation and sizes.
 * startPreview only works once the surface exists; otherwise surfaceCreated starts the preview.
 * onMeasure sizes the view to screenWidth by frameHeight, which gives the frame the requested
 * ratio. takePicture hands the JPEG bytes to a worker thread for the file write and reports
 * through mainHandler on the main thread.
 */
package com.obtetec.music.media.activity;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Live preview of a camera, sized to the screen width at the requested aspect ratio, that takes a
 * picture and saves it as a JPEG file in a given directory.
 */
public class DBCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Progress of takePicture; every call comes on the main thread.
     */
    public interface CameraCaptureListener {
        void onCaptureStart();

        void onCaptureFailed();

        void onCaptureFinish(String path);
    }

    // the activity sets this to null when it releases the camera
    public Camera camera;

    private final FrameLayout container;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These stay 0 until setScreenSize is called; while screenWidth is 0, onMeasure falls back to
     * normal measuring.
     */
    private int screenWidth, screenHeight;
    /**
     * The default 1:1 gives a square frame. ratioW must not be 0, because frameHeight divides by
     * it.
     */
    private int ratioW = 1, ratioH = 1;
    /**
     * A 0 here means no wish: nearestSize returns null and the camera keeps its own picture size.
     */
    private int pictureWidth, pictureHeight;
    private String dirStoreImg;
    private CameraCaptureListener listener;
    /**
     * True only between surfaceCreated and surfaceDestroyed; startPreview depends on it.
     */
    private boolean surfaceReady;

    public DBCameraPreview(Context context, Camera camera, FrameLayout container) {
        super(context);
        this.camera = camera;
        this.container = container;
        // The surface callbacks below start and stop the preview. The constructor does not
        // configure the camera; setCamera does that.
        getHolder().addCallback(this);
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Requests a new layout so that onMeasure applies the new size.
        requestLayout();
    }

    /**
     * Aspect ratio (width:height) of the preview frame.
     */
    public void setRatio(int width, int height) {
        ratioW = width;
        ratioH = height;
        requestLayout();
    }

    /**
     * The wanted picture size; setCamera picks the camera's supported size nearest to it.
     */
    public void setPictureSize(int width, int height) {
        pictureWidth = width;
        pictureHeight = height;
    }

    public void setDirStoreImg(String dirPath) {
        dirStoreImg = dirPath;
    }

    public void setOnCameraListener(CameraCaptureListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the camera and sets it up: orientation, picture and preview sizes, and continuous
     * focus when the camera has it.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        // camera sizes are landscape; a portrait screen shows and saves them turned a quarter
        boolean portrait = screenHeight > screenWidth;
        camera.setDisplayOrientation(portrait ? 90 : 0);
        Camera.Parameters params = camera.getParameters();
        params.setRotation(portrait ? 90 : 0);
        // Null when no picture size was set or the camera lists no sizes; the camera's current
        // size then stays.
        Camera.Size picture = nearestSize(params.getSupportedPictureSizes(), pictureWidth, pictureHeight);
        if (picture != null) {
            params.setPictureSize(picture.width, picture.height);
        }
        // The preview size is matched to the frame on screen: the screen width by the frame
        // height.
        Camera.Size preview = nearestSize(params.getSupportedPreviewSizes(), screenWidth, frameHeight());
        if (preview != null) {
            params.setPreviewSize(preview.width, preview.height);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // All the changes above are applied together in this single setParameters call.
        camera.setParameters(params);
    }

    // the supported size closest to width x height in shape first, then in size (null: none listed)
    private static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || width <= 0 || height <= 0) {
            return null;
        }
        // Compares the long side with the long side, because camera sizes are listed in landscape;
        // 720x1280 and 1280x720 are treated the same.
        int w = Math.max(width, height), h = Math.min(width, height);
        Camera.Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Example: for a wish of 1280x720 (ratio 1.78), 1920x1080 scores 10*0 + 640/1280 = 0.5
            // and 1280x960 scores 10*0.44 + 0 = 4.4, so 1920x1080 wins. The factor 10 makes shape
            // count more than size.
            double score = 10 * Math.abs((double) size.width / size.height - (double) w / h)
                    + Math.abs(size.width - w) / (double) w;
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }
        return best;
    }

    private int frameHeight() {
        // Example: a 1080-wide, 1920-tall screen at 4:3 gives 1080*3/4 = 810, and at 9:16 it gives
        // 1920. Multiplying before dividing keeps the integer result exact, and the frame is never
        // taller than the screen.
        return Math.min(screenHeight, screenWidth * ratioH / ratioW);
    }

    /**
     * Starts the preview on this view's surface; before the surface exists, surfaceCreated
     * starts it.
     */
    public void startPreview() {
        if (!surfaceReady) {
            return;
        }
        try {
            // If setPreviewDisplay throws IOException, the error is logged and the preview does
            // not start.
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the flash on or off for pictures. Returns true when the camera took the mode, false
     * when it has no camera or does not support the mode.
     */
    public boolean setFlash(boolean on) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        // Null when the camera has no flash, and then false is returned.
        List<String> modes = params.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        params.setFlashMode(mode);
        camera.setParameters(params);
        return true;
    }

    /**
     * Moves the preview down inside its container, e.g. below a header.
     */
    public void setTopMargin(int margin) {
        // The cast requires that this view was added to a FrameLayout, which is the container
        // given to the constructor.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.topMargin = margin;
        container.updateViewLayout(this, params);
    }

    /**
     * Takes a picture and writes its JPEG to a new file in the store directory on a worker
     * thread, then reports onCaptureFinish(path), or onCaptureFailed.
     */
    public void takePicture() {
        // With no listener, no picture is taken.
        if (listener == null) {
            return;
        }
        if (camera == null) {
            listener.onCaptureFailed();
            return;
        }
        // onCaptureStart is reported before the shutter fires; a failure below still follows it
        // with onCaptureFailed.
        listener.onCaptureStart();
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera cam) {
                    // The file write runs on a new thread so that the camera callback is not held
                    // up.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String path = save(data);
                            // The result is posted to the main looper, so the listener always runs
                            // on the main thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (path != null) {
                                        listener.onCaptureFinish(path);
                                    } else {
                                        listener.onCaptureFailed();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
        } catch (RuntimeException e) {
            // Camera.takePicture throws a RuntimeException when it cannot take a picture, for
            // example when no preview is running; that case is reported as a failure.
            e.printStackTrace();
            listener.onCaptureFailed();
        }
    }

    // writes the JPEG to IMG_<millis>.jpg in the store directory; null on failure
    private String save(byte[] data) {
        if (data == null) {
            return null;
        }
        // dirStoreImg must be set to a directory that exists; otherwise FileOutputStream throws an
        // IOException and null is returned.
        File file = new File(dirStoreImg, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                // The stream is closed even when the write fails.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before setScreenSize has been called, the view measures like a normal SurfaceView.
        if (screenWidth > 0) {
            setMeasuredDimension(screenWidth, frameHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before startPreview is called, because startPreview returns early while this is
        // false.
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // restart so the preview follows the new surface
        if (camera != null) {
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so any startPreview call after this point returns without touching the
        // surface that is going away.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
