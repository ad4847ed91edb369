package fi.bralanor.android.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.ImageUtils;
import fi.bralanor.android.utils.MimeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Attempts to create Bitmap objects from a given file on the SD-card.
 *
 * 
 */
public class BitmapGenerator {
    private BufferedInputStream inputStream;
    private Context context;
    private MediaManager mediaManager;
    private MediaItem mediaItem;
    private String path;
    private float viewWidth, viewHeight;
    private String logTag;
    private boolean cancelled = false;

    public BitmapGenerator(Context context, String logTag,
            MediaItem mediaItem, String path, float viewWidth, float viewHeight) {
        this.context = context;
        mediaManager = EyeFiAndroid.getMediaManager();
        this.mediaItem = mediaItem;
        this.path = path;
        this.logTag = logTag;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized BufferedInputStream setupInputStream(String path) {
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(path), 16384);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            is = null;
        }
        this.inputStream = is;
        return is;
    }

    /**
     * Creates a bitmap either from the media item's thumbnail or by decoding
     * the file at the current path with the sample size adjusted to the
     * available VM memory and the number of previous attempts.
     */
    public Bitmap createOrGetBitmap(View view, boolean hasThumb,
            BitmapFactory.Options options, int recursive, float degrees,
            float viewWidth) {
        Bitmap bitmap = null;
        if (hasThumb) {
            // Bitmap will be read using MINI_KIND
            bitmap = ImageLoader.findThumbBitmap(context,
                    '\u0001', mediaItem.id,
                    MediaStore.Images.Thumbnails.MINI_KIND, mediaItem.thumbid,
                    null, null, true);
        } else {
            try {
                if (!ImageUtils.getImageBounds(path, options)) {
                    return BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.broken_image);
                }
                if (cancelled)
                    return null;
                long imageSize = options.outWidth * options.outHeight * 4;
                // If VM is large enough (128MB or more), don't sample down
                if (EyeFiAndroid.vmSize >= 128L) {
                    options.inSampleSize = 1;
                } else {
                    // Large images (VM is below 128MB)
                    boolean isLarge = (EyeFiAndroid.vmSize >= 32L);
                    ImageUtils.setMaximumSampleSize(options, degrees,
                            viewWidth, isLarge);
                }
                if (recursive > 0)
                    options.inSampleSize += (1 << recursive);
                Log.i(logTag, "ImageSize=" + imageSize + ", sample="
                        + options.inSampleSize + ", tries=" + recursive);
                String s = String
                        .format(
                                "width=%d, height=%d, scale=%2.1f, sample %d",
                                options.outWidth, options.outHeight,
                                EyeFiAndroid.SCALE, options.inSampleSize);

                bitmap = null;
                setupInputStream(path);
                if (inputStream == null)
                    return null;
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (OutOfMemoryError e) {
                Log.w(logTag, "Out of memory while decoding " + path, e);
                System.gc();
            } catch (Exception e){ //May produce NPE if context is not valid anymore
                Log.w(logTag, "Failed to decode " + path, e);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
                inputStream = null;
            }
        }
        return bitmap;
    }

    public Bitmap getBitmap(View view, ImageView imageView, MediaItem mediaItem,
            Matrix bitmapMatrix, boolean thumbnailOnly) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        float sw = viewWidth;
        float sh = viewHeight;
        Bitmap bitmap = null;
        view.setTag(mediaItem);
        /*
         * Loop until a bitmap is found or three attempts have been made; each
         * further attempt samples the image down more. In Android, almost always
         * you can expect image's width and height to be swapped when
         * ORIENT_PORTRAIT is used.
         */
        for (int recursive = 0; recursive < 3 && bitmap == null; recursive++) {
            int degrees;
            path = mediaItem.path;
            // The lower 15 bits hold the media type, the top bit the display mode
            short itemt = (short) (mediaItem.mtype & 0x7fff);
            // now we can check the bitmap format
            switch (itemt) {
                case 4:
                    {
                        String filepath = null;

                        if ((mediaItem.mtype & ~0x7fff) == 0) {
                            // Aren't there any thumbnails?
                            bitmap = ImageLoader.findThumbBitmap(context,
                                    (char) mediaItem.providerType, mediaItem.id,
                                    MediaStore.Images.Thumbnails.MINI_KIND,
                                    mediaItem.thumbid, null, null, false, true);
                            if (bitmap == null) {
                                if (path != null) {
                                    // Fallback, grab and generate from original file
                                    filepath = EyeFiMediaInfo.getRawFullImage(MimeType.encodeFileId(
                                            mediaItem.id,
                                            (char) mediaItem.providerType));
                                    if ((filepath != null)
                                            && !new File(filepath).exists()) {
                                        filepath = null;
                                    } else {
                                        Log.i(logTag, "grabbing file: "
                                                + filepath);
                                        path = filepath;
                                    }
                                }
                            }
                        }
                        if (bitmap == null && filepath == null) {
                            /* We don't know what else we can fake */
                            bitmap = mediaManager.graybox;
                        }
                        // bitmap will have MediaStore.Images.Thumbnails.MINI_KIND
                        // format
                        if (filepath == null) {
                            RectF bounds = new RectF(0, 0, bitmap.getWidth(),
                                    bitmap.getHeight());
                            bitmapMatrix.mapRect(bounds);
                            float ty = ((sh - bounds.height()) / 2) - bounds.top;
                            float tx = ((sw - bounds.width()) / 2)
                                    - bounds.left;
                            bitmapMatrix.postTranslate(tx, ty);
                            break;
                        }
                        // Otherwise decode the original file like an image
                    }
                case 1:
                case 8:
                case 16:
                    try {
                        if (path != null) {
                            degrees = ExifUtils.getOrientation(path);

                            // Effective drawable height and width; when
                            // degrees tell us orientation is sideways, the
                            // view dimensions are swapped.
                            float effectiveHeight = (degrees == 90) || (degrees == 270) ? sw : sh;
                            float effectiveWidth = (degrees == 90) || (degrees == 270) ? sh : sw;
                            if (cancelled)
                                return null;
                            // Small views only need the thumbnail
                            if (thumbnailOnly
                                    || ((sw < 480.0f) && (sh < 480.0f))) {
                                bitmap = createOrGetBitmap(view, true, options,
                                        recursive, effectiveWidth, effectiveHeight);
                            } else {
                                bitmap = createOrGetBitmap(view, false, options,
                                        recursive, effectiveWidth, effectiveHeight);
                            }
                            if (cancelled)
                                return null;

                            // Out of ImageMemory, reduce further on the next attempt
                            if (bitmap == null && recursive < 2) {
                                break;
                            }

                            if (bitmap == null) {
                                // Return a dummy image instead
                                bitmap = BitmapFactory.decodeResource(
                                        context.getResources(),
                                        R.drawable.broken_image);
                            }

                            float scale = Math.min(effectiveWidth
                                    / (float) bitmap.getWidth(), effectiveHeight
                                    / (float) bitmap.getHeight());
                            scale = (scale == 0) ? 1 : scale;
                            bitmapMatrix.postScale(scale, scale, bitmap
                                    .getWidth()
                                    / (float) 2, bitmap.getHeight()
                                    / (float) 2);

                            RectF bounds = new RectF(0, 0, bitmap.getWidth(),
                                    bitmap.getHeight());
                            bitmapMatrix.mapRect(bounds);
                            float ty = ((sh - bounds.height()) / 2) - bounds.top;
                            float tx = ((sw - bounds.width()) / 2)
                                    - bounds.left;
                            bitmapMatrix.postTranslate(tx, ty);

                            if (degrees > 0 && bitmap != null
                                    && degrees != 0)
                                bitmapMatrix.postRotate(degrees, sw / 2, sh / 2);
                        }

                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                    break;
                case 2:
                    if ((mediaItem.mtype & ~0x7fff) == 0) {
                        // Aren't there any thumbnails?
                        bitmap = ImageLoader.findThumbBitmap(context,
                                '\u0002', mediaItem.id,
                                MediaStore.Images.Thumbnails.MINI_KIND,
                                mediaItem.thumbid, null, null, true);
                    }
                    if (bitmap == null) {
                        /* We don't know what else we can fake */
                        bitmap = mediaManager.filmstrip;
                    }
                    // bitmap will have MediaStore.Images.Thumbnails.MINI_KIND
                    // format
                    RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap
                            .getHeight());
                    bitmapMatrix.mapRect(bounds);
                    float ty = ((sh - bounds.height()) / 2) - bounds.top;
                    float tx = ((sw - bounds.width()) / 2) - bounds.left;
                    bitmapMatrix.postTranslate(tx, ty);
                    break;
            }
        }
        return bitmap;
    }
}
