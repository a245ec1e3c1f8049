/*
 * Extends Universal Image Loader's downloader so that video-scheme URIs become thumbnails. The
 * path after the prefix goes to ThumbnailUtils, and the bitmap is re-encoded as JPEG in memory and
 * served as a stream. Any other scheme the base class does not know falls through to its default
 * handling.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImageLoader downloader that also serves "video://&lt;path&gt;" URIs with the video's thumbnail. A
 * video without a thumbnail fails to load, so the view keeps its default image.
 */
public class MediaImageDownloader extends BaseImageDownloader {
    public static final String SCHEME_VIDEO = "video://";

    public MediaImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (imageUri.startsWith(SCHEME_VIDEO)) {
            String path = imageUri.substring(SCHEME_VIDEO.length());
            // MINI_KIND asks for the smaller of the platform's two thumbnail sizes.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumb == null) {
                throw new IOException("No thumbnail for " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The bitmap is recycled once its bytes are copied, because only the encoded stream is
            // returned.
            thumb.recycle();
            return new ByteArrayInputStream(out.toByteArray());
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }
}
