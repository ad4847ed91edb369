package fi.bralanor.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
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

public class BitmapGenerator implements IBitmapGenerator {
    Context context;
    MediaManager mediaManager;
    BufferedInputStream inputStream;
    MediaItem mediaItem;

    PointF midPoint;
    String path;
    String tag;
    float screenWidth;
    float screenHeight;

    volatile boolean cancelled = false;

    public BitmapGenerator(Context ctx, String tag, MediaItem media, String path, float w, float h) {
        this.context = ctx;
        this.mediaManager = EyeFiAndroid.getMediaManager();
        this.mediaItem = media;
        this.path = path;
        this.tag = tag;
        screenWidth = w;
        screenHeight = h;
    }

    @Override
    public PointF getMidPoint() {
        return midPoint;
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        if (inputStream != null)
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    @Override
    public synchronized BufferedInputStream setupInputStream(final String path) {
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(path), 16384);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        this.inputStream = is;
        return is;
    }

    @Override
    public Bitmap createOrGetBitmap(View v, boolean thumbnail, BitmapFactory.Options opt, int tries, float fitW, float fitH) {
        Bitmap bitmap = null;
        if (thumbnail) {
            bitmap = ImageLoader.findThumbBitmap(context, '\u0001', mediaItem.id,
                    1, mediaItem.thumbid, null, null, true);
        }
        else {
            try {
                if (opt.outWidth == 0 || opt.inSampleSize == 0 || opt.outHeight == 0) {
                    if (!ImageUtils.getImageBounds(path, opt)) {
                        return BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_image);
                    }
                }

                if (cancelled)
                    return null;
                long imgSize = opt.outWidth*opt.outHeight*4;

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ImageUtils.setMaximumSampleSize(opt, Math.min(fitW, 2048), Math.min(fitH, 2048), (EyeFiAndroid.vmSize > 128)?true:false);
                } else
                    ImageUtils.setMaximumSampleSize(opt, Math.min(fitW, 2048), Math.min(fitH, 2048), false);
                if (tries > 0)
                    opt.inSampleSize += (1<<tries);

                Log.i(tag,"ImageSize="+imgSize+", sample="+opt.inSampleSize +", tries=" + tries);
                String msg = String.format("width=%d, height=%d, scale=%2.1f, sample %d", opt.outWidth, opt.outHeight, EyeFiAndroid.SCALE, opt.inSampleSize);

                setupInputStream(path);

                if (inputStream == null)
                    return null;

                if (!cancelled)
                    bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
            }
            catch (java.lang.OutOfMemoryError e)
            {
                System.gc();
            } catch (Exception e) {
                Log.e(tag, "Failed to decode image: " + path, e);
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

    @Override
    public Bitmap getBitmap(View v, ImageView view, MediaItem media, Matrix matrix, boolean firstTime) {

        BitmapFactory.Options opt = ImageUtils.getBitmapFactoryOptions();
        if (opt.inSampleSize <= 0)
            opt.inSampleSize = 1;

        Bitmap bitmap = null;
        long timeTaken = media.dateTaken;


        v.setTag(media);
        float fitH = screenHeight;
        float fitW = screenWidth;

        String msg = "screenheight=" + fitH + ", screenWidth=" + fitW;

        int maxTries = 3;
        for (int tries = 0; tries < maxTries && bitmap == null && !cancelled; tries++) {
            path = media.path;

            short magicMtype = (short)(media.mtype&0x7FFF);

            msg = "setupView: mediaType = " + magicMtype;
            // BITMAP SLICER
            switch (magicMtype) {
                case 4:
                {
                    String rawPath = null;
                    if ((media.mtype&~0x7FFF) == 0) {
                        bitmap = ImageLoader.findThumbBitmap(context, (char)media.providerType, media.id, 1, media.thumbid, null, null, false, true);
                        if (bitmap == null && path != null) {
                            rawPath = EyeFiMediaInfo.getRawFullImage(MimeType.encodeFileId(media.id, (char)media.providerType));
                            if (rawPath != null && !new File(rawPath).exists()) {
                                rawPath = null;
                            } else {
                                Log.i(tag, "grabbing file: " + rawPath);
                                path = rawPath;
                            }
                        }
                    }
                    if (bitmap == null && rawPath == null)
                        bitmap = MediaManager.graybox;
                    if (rawPath == null) {
                        // center the thumbnail or placeholder on screen
                        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        matrix.mapRect(r);
                        float deltaHeight = (fitH - r.height())/2 - r.top;
                        matrix.postTranslate((fitW - r.width())/2 - r.left, deltaHeight);
                        break;
                    }
                }
                // a raw full image was found: decode it like a regular image
                case 1:
                case 8:
                case 16:
                    try {
                        if (path != null) {
                            int orient = ExifUtils.getOrientation(path);
                            float fw = fitW, fh = fitH;
                            if (orient == 90 || orient == 270) {
                                fw = fitH; fh = fitW;
                            }

                            ImageUtils.getImageBounds(path, opt);
                            ImageUtils.setMaximumSampleSize(opt, Math.min(fw, 2048), Math.min(fh, 2048), false);

                            if (cancelled)
                                return null;
                            // Check whether we should use a thumbnail instead
                            if (firstTime || fitW < 480 && fitH < 480) {
                                bitmap = createOrGetBitmap(v, true, opt, tries, fw, fh);
                            }
                            else {
                                bitmap = createOrGetBitmap(v, false, opt, tries, fw, fh);
                            }

                            if (cancelled) {
                                if (bitmap != null)
                                    bitmap.recycle();
                                return null;
                            }
                            if (bitmap == null && tries < maxTries - 1) {
                                msg = "Out of memory, reduce further: " + tries;
                            } else {
                                if (bitmap == null)
                                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_image);

                                ImageUtils.fitMatrixToBounds(fitW, fitH, screenWidth, screenHeight, bitmap, matrix, orient, null, midPoint);
                            }
                        }
                    } catch (java.lang.OutOfMemoryError e) {
                        System.gc();
                    }
                    break;
                case 2:
                    if ((media.mtype&~0x7FFF) == 0)
                        bitmap = ImageLoader.findThumbBitmap(context, '\u0002', media.id, 1, media.thumbid, null, null, true);
                    if (bitmap == null)
                        bitmap = mediaManager.filmstrip;

                    // Scale factor for video thumbnail
                    float scale = Math.min(fitW/bitmap.getWidth(), fitH/bitmap.getHeight());
                    if (scale == 0) {
                        scale = 1.f;
                    }
                    msg = "Video scale=" + scale + " bm.w=" + bitmap.getWidth() + " bm.h=" + bitmap.getHeight() + " fitW=" + bitmap.getWidth()*scale + " fitH=" + bitmap.getHeight()*scale + " sw=" + fitW + " sh=" + fitH; 
                    matrix.postScale(scale, scale, bitmap.getWidth()/2f, bitmap.getHeight()/2f);
                    RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    matrix.mapRect(r);

                    float height = fitH;
                    float heightLeft = height -r.height();
                    float deltaHeight = heightLeft/2 - r.top;
                    float widthLeft = fitW - r.width();
                    float deltaWidth = widthLeft/2 - r.left;

                    matrix.postTranslate(deltaWidth, deltaHeight);
                    break;
                default:
                    break;
            }	// SWITCH
        }

        return bitmap;
    }



}
