/*
 * Loads a photo, shows it fitted in the view with everything outside a centred frame shaded, and
 * saves the framed part. Loading and saving each run on a new thread and report back through
 * mainHandler, so setBitmap and the callbacks always run on the UI thread. frameIn applies the
 * same geometry to the on-screen image rectangle when drawing and to the bitmap's pixel bounds
 * when saving, so the saved region matches what the frame shows. bitmap holds the current upright
 * image; rotateImage replaces it and startCrop reads it.
 */
package com.obtetec.music.theme.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.LoadCallback;
import unnamed.SaveCallback;

/**
 * Shows a photo with a centred crop frame of a fixed aspect ratio (the crop mode). The frame is the
 * largest one of that ratio that fits the image; startCrop saves what lies inside it.
 */
public class CropImageView extends ImageView {

    /**
     * Aspect ratio (width:height) of the crop frame.
     */
    public enum CropMode {
        /**
         * frameIn reads these ratios for both drawing and saving, so a mode change affects both.
         */
        RATIO_16_9(16, 9), RATIO_9_16(9, 16), RATIO_4_3(4, 3), RATIO_3_4(3, 4), SQUARE(1, 1);

        final int ratioW, ratioH;

        CropMode(int ratioW, int ratioH) {
            this.ratioW = ratioW;
            this.ratioH = ratioH;
        }
    }

    /**
     * Clockwise turn applied by rotateImage.
     */
    public enum RotateDegrees {
        ROTATE_90D(90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    /**
     * Posts worker results back to the UI thread, where the view and the bitmap field are changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final RectF imageRect = new RectF();
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * MAX_VALUE means no limit until setOutputMaxSize is called.
     */
    private int outputMaxWidth = Integer.MAX_VALUE, outputMaxHeight = Integer.MAX_VALUE;
    private CropMode cropMode = CropMode.SQUARE;
    /**
     * The image last passed to setBitmap; null until a load succeeds, and while null, startCrop
     * reports an error.
     */
    private Bitmap bitmap;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER places the image by the image matrix, which onDraw maps to find the image on
        // screen.
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x80000000);
    }

    public void setCompressFormat(Bitmap.CompressFormat format) {
        compressFormat = format;
    }

    /**
     * The saved image is scaled down to fit width x height when the crop is larger.
     */
    public void setOutputMaxSize(int width, int height) {
        outputMaxWidth = width;
        outputMaxHeight = height;
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    /**
     * Decodes the image at uri on a worker thread, sampled down to about the screen size and
     * turned upright by its EXIF orientation, then shows it. The callback runs on the UI thread.
     */
    public void startLoad(final Uri uri, final LoadCallback callback) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The longer screen side, in pixels, caps the decoded size.
        final int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // decode returns null on any failure, and that null becomes callback.onError.
                final Bitmap decoded = decode(uri, maxSide);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (decoded == null) {
                            callback.onError();
                        } else {
                            setBitmap(decoded);
                            callback.onSuccess();
                        }
                    }
                });
            }
        }).start();
    }

    private Bitmap decode(Uri uri, int maxSide) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions without allocating pixels; a fresh stream
            // is opened for the real decode.
            options.inJustDecodeBounds = true;
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            int sample = 1;
            // Doubles the sample while halving once more would still leave a side of at least
            // maxSide. Example: 4000x3000 with maxSide 1920 becomes 2 (2000 >= 1920), then 1000
            // and 750 stop the loop, so the decode is 2000x1500. An unreadable image reports -1
            // sizes, skips the loop, and fails in the decode.
            while (options.outWidth / (sample * 2) >= maxSide || options.outHeight / (sample * 2) >= maxSide) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            in = getContext().getContentResolver().openInputStream(uri);
            Bitmap decoded;
            try {
                decoded = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            // EXIF is read by file path, so only file: URIs are turned upright; other schemes keep
            // their stored orientation.
            if (decoded != null && "file".equals(uri.getScheme())) {
                decoded = rotate(decoded, exifDegrees(uri.getPath()));
            }
            return decoded;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int exifDegrees(String path) throws IOException {
        // Flipped and transposed orientations fall through to 0 and are left as stored.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Bitmap rotate(Bitmap source, int degrees) {
        if (degrees == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the turned pixels; a 90 or 270 degree turn swaps width and height.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void setBitmap(Bitmap value) {
        bitmap = value;
        setImageBitmap(value);
    }

    /**
     * Turns the loaded image clockwise. The turn is applied at once; durationMs is accepted for
     * the callers' animated form and not used.
     */
    public void rotateImage(RotateDegrees degrees, int durationMs) {
        if (bitmap != null) {
            // Turning the held bitmap, not just the view, means the frame and later crops use the
            // turned image.
            setBitmap(rotate(bitmap, degrees.degrees));
        }
    }

    /**
     * Crops the frame out of the loaded image, scales it to fit the output maximum size and
     * writes it to saveUri in the compress format, on a worker thread. The callback runs on the UI
     * thread. cropCallback is not used (callers pass null).
     */
    public void startCrop(final Uri saveUri, Object cropCallback, final SaveCallback callback) {
        // Captured on the UI thread, so a later load or rotation does not change what this crop
        // saves.
        final Bitmap source = bitmap;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no image loaded, the crop fails without opening saveUri.
                final boolean saved = source != null && save(source, saveUri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            callback.onSuccess(saveUri);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        }).start();
    }

    private boolean save(Bitmap source, Uri saveUri) {
        try {
            // The frame is computed in bitmap pixels, with the same ratio and centring as the
            // frame drawn on screen.
            RectF frame = frameIn(0, 0, source.getWidth(), source.getHeight());
            // Example: in RATIO_4_3 mode on a 1000x1000 image, the frame is 1000x750 at (0, 125).
            int x = Math.round(frame.left), y = Math.round(frame.top);
            // rounding may not reach past the image's edge
            Bitmap cropped = Bitmap.createBitmap(source, x, y, Math.min(Math.round(frame.width()), source.getWidth() - x),
                    Math.min(Math.round(frame.height()), source.getHeight() - y));
            // The scale is never above 1, so small crops are not enlarged. Example: a 2000x1500
            // crop with a 1000x1000 limit scales by 0.5 to 1000x750.
            float scale = Math.min(1f, Math.min((float) outputMaxWidth / cropped.getWidth(), (float) outputMaxHeight / cropped.getHeight()));
            if (scale < 1f) {
                // Math.max keeps each side at least 1 pixel after rounding.
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                        Math.max(1, Math.round(cropped.getHeight() * scale)), true);
            }
            OutputStream out = getContext().getContentResolver().openOutputStream(saveUri);
            try {
                // Quality 100 is passed for every format; PNG ignores the quality value.
                return cropped.compress(compressFormat, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    // the largest rectangle of the crop mode's ratio centred in the given one
    private RectF frameIn(float left, float top, float right, float bottom) {
        float width = right - left, height = bottom - top;
        // Tries the full width first and falls back to the full height when that frame would be
        // too tall. Example: 16:9 in 900x1600 fits at 900x506.25 with y 546.875; 9:16 in 1600x900
        // is too tall, so it becomes 506.25x900.
        float frameW = width, frameH = width * cropMode.ratioH / cropMode.ratioW;
        if (frameH > height) {
            frameH = height;
            frameW = height * cropMode.ratioW / cropMode.ratioH;
        }
        float x = left + (width - frameW) / 2f, y = top + (height - frameH) / 2f;
        return new RectF(x, y, x + frameW, y + frameH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // where the image lies on screen
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // mapRect applies the FIT_CENTER scale and offset; padding is added because the image
        // matrix works in content coordinates.
        getImageMatrix().mapRect(imageRect);
        imageRect.offset(getPaddingLeft(), getPaddingTop());
        RectF frame = frameIn(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        // shade the parts of the image outside the frame, then outline the frame
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        // Insetting by half the stroke keeps the whole outline inside the frame instead of over
        // the shaded area.
        float inset = framePaint.getStrokeWidth() / 2f;
        frame.inset(inset, inset);
        canvas.drawRect(frame, framePaint);
    }
}
