package fi.bralanor.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.domain.EyeFiStorage;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.media.ImageTrack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    public static final String TAG = "ImageUtils";

    private static Object dcrawLock = new Object();

    public static final float fourByThree = (float)4 / 3;

    public static BitmapFactory.Options getBitmapFactoryOptions() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inScaled = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bounds.inDither = false;
        bounds.inJustDecodeBounds = false;

        bounds.inPurgeable = true;
        bounds.inInputShareable = true;
        bounds.inTempStorage = new byte[16 * 1024];

        return bounds;
    }

    public static final Bitmap fitImageToView(Bitmap bm, int dstWidth, int dstHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();

        // resize the bit map to fill disp
        if (width > height) {
            float scaleH = (float)dstHeight / height;
            matrix.postScale(scaleH, scaleH);
            return ImageUtils.centerCrop(TAG, bm, height, height, matrix);

        } else {
            float scaleW = (float)dstWidth / width;
            matrix.postScale(scaleW, scaleW);

            return ImageUtils.centerCrop(TAG, bm, width, width, matrix);
        }
    }

    public static Bitmap rotateImage(Bitmap bm, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(1, 1);
        matrix.postRotate(degrees);

        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        if (newbm != null && newbm != bm) {
            bm.recycle();
            bm = newbm;
        } else {
            Log.e(TAG, "Rotation failed");
        }

        String msg = "thumb rotated(" + degrees + ") to: " + bm.getWidth() + " x " + bm.getHeight();

        return bm;
    }

    public static Bitmap getThumbnailBitmapFromOrig(String imgPath, int dstWidth, int dstHeight, boolean rotateImage) {
        Bitmap bm = null;
        BitmapFactory.Options options = ImageUtils.getBitmapFactoryOptions();

        File imageFile = new File(imgPath);
        if (imageFile.exists()) {

            BufferedInputStream bis = null;
            try {
                ImageUtils.getImageBounds(imgPath, options);

                bis = new BufferedInputStream(new FileInputStream(imageFile), 32 * 1024);
                ImageUtils.setMaximumSampleSize(options, dstWidth, dstHeight, true);
                bm = BitmapFactory.decodeStream(bis, null, options);

                if (bm != null) {
                    String msg = imgPath + ": bm=" + bm.getWidth() + " x " + bm.getHeight() + " smpl " + options.inSampleSize;

                    if (rotateImage) {
                        ExifInterface ei = new ExifInterface(imgPath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
                        int degrees = ExifUtils.exifDecodeOrientationToDegrees(orientation);
                        bm = ImageUtils.rotateImage(bm, degrees);
                    }

                    bm = ImageUtils.scaleToFit(TAG, bm, dstWidth, dstHeight, 0f);
                    msg = "scale thumb to: " + bm.getWidth() + " x " + bm.getHeight();

                    bm = ImageUtils.centerCrop(TAG, bm, dstWidth, dstHeight);
                    msg = "crop thumb to: " + bm.getWidth() + " x " + bm.getHeight();
                }
            } catch (IOException e) {
                Log.e(TAG, "decode stream failed for image " + imgPath);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "decode stream failed for image " + imgPath);
                System.gc();
                System.gc();
            }
            finally {
                if (bis != null) {
                    try { bis.close(); } catch (IOException e) { }
                }

            }
        }

        return bm;
    }

    public static Bitmap getThumbnailBitmap(String imgPath, int dstWidth, int dstHeight, boolean rotateImage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return getThumbnailBitmapFromOrig(imgPath, dstWidth, dstHeight, rotateImage);
        } else {
            return getThumbnailBitmapExif(imgPath, dstWidth, dstHeight, rotateImage);
        }
    }

    public static Bitmap getThumbnailBitmapExif(String imagePath, int width, int height, boolean rotate) {
        Bitmap thumb = null;
        BitmapFactory.Options options = null;
        int orient = 0;
        int lenDiff = 0;

        if (imagePath == null || imagePath.length() <= 0) {
            return thumb;
        }

        int flags = 0;
        // figure out the aspect ratio
        try {
            float ar;
            options = ImageUtils.getBitmapFactoryOptions();
            ImageUtils.getImageBounds(imagePath, options);
            if (options.outWidth > options.outHeight) {
                ar = (float)options.outWidth / options.outHeight;
            } else {
                ar = (float)options.outHeight / options.outWidth;
            }

            String msg = "aspect ratio: " + ar + " " + options.outWidth + " x " + options.outHeight;

            if (ar > 2) {
                return thumb;
            }

            ExifInterface ei = new ExifInterface(imagePath);

            if (ei.hasThumbnail()) {
                byte[] thumbData = ei.getThumbnail();
                thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, null);

                orient = ExifUtils.exifDecodeOrientationToDegrees(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED));
                if (thumb != null) {
                    msg = "exif thumb size: " + thumb.getWidth() + " x " + thumb.getHeight() + " => " + width + " x " + height;

                    if (rotate) {
                        if (orient != 0) {
                            thumb = ImageUtils.rotateImage(thumb, orient);
                        }

                        // the exif thumb has a different aspect ratio than the image, so
                        // it is scaled larger along one side before cropping
                        if (ar > 1.35) {
                            if (orient != 90 && orient != 270 && options.outWidth >= options.outHeight) {
                                flags = 2;
                            } else {
                                flags = 1;
                            }
                        }
                    } else {
                        if (ar > 1.35) {
                            flags = 2;
                        }
                    }

                    try {
                        if (flags != 0) {
                            float scale = Math.min((float) thumb.getWidth() / options.outWidth, (float) thumb.getHeight() / options.outHeight);
                            if (flags == 2) {
                                msg = "scale factor is " + scale + " " + thumb.getHeight() + " " + scale * options.outHeight;
                                lenDiff = (int)(thumb.getHeight() - scale * options.outHeight);

                            } else {
                                msg = "scale factor is " + scale + " " + thumb.getWidth() + " " + scale * options.outWidth;
                                lenDiff = (int)(thumb.getWidth() - scale * options.outWidth);
                            }
                            float thmScale = Math.max((float) width / thumb.getWidth(), (float) height / thumb.getHeight());
                            lenDiff = (int)(lenDiff * thmScale);
                            msg = "cropsize = " + lenDiff + " thmScale " + thmScale;

                            if (lenDiff < 0) {
                                lenDiff = 0;
                            }
                        }

                        thumb = ImageUtils.scaleToFit(TAG, thumb, width + ((flags == 1) ? lenDiff : 0),
                                height + ((flags == 2) ? lenDiff : 0), 0f, true);
                        msg = "thumb scaled to: " + thumb.getWidth() + " x " + thumb.getHeight() +
                                " sub " + flags + " cropsize " + lenDiff;
                        thumb = ImageUtils.centerCrop(TAG, thumb, width, height);
                        msg = "thumb cropped to: " + thumb.getWidth() + " x " + thumb.getHeight();

                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "Out of memory, skipping thumb generation");
                        System.gc();
                    }
                } else {
                    Log.i(TAG, "Unable to decode thumb");
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory, skipping thumb generation");
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return thumb;
    }


    public static Bitmap getThumbnailBitmap(RxUploadInfo upload) {
        String path = upload.getThumbpath();

        if (path == null) {
            path = upload.getPath();
        }
        return getThumbnailBitmapExif(path, 80, 80, true);
    }

    public static boolean getImageBounds(String path, BitmapFactory.Options options) {
        BufferedInputStream is = null;
        boolean rv = true;
        boolean saveJustDecode = options.inJustDecodeBounds;
        options.inJustDecodeBounds = true;

        try {
            is = new BufferedInputStream(new FileInputStream(path), 32 * 1024);
            BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        options.inJustDecodeBounds = saveJustDecode;

        return rv;
    }

    public static final Matrix fitMatrixToBounds(float vw, float vh, float sw, float sh,
                        Bitmap bm, Matrix matrix, int degrees) {
        return ImageUtils.fitMatrixToBounds(vw, vh, sw, sh, bm, matrix, degrees, null, null);
    }

    public static final Matrix fitMatrixToBounds(float vw, float vh, float sw, float sh,
                        Bitmap bm, Matrix matrix, int degrees, PointF zoomCenter, PointF center) {
        if (center == null) {
            center = new PointF();
        }

        float dstHeight = vh;
        if (degrees == 90 || degrees == 270) { // keep image inside boundaries
            dstHeight = vw;
        }

        float dstWidth = vw;
        if (degrees == 90 || degrees == 270) {
            dstWidth = vh;
        }

        float scaleW = dstWidth / bm.getWidth();
        float scaleH = dstHeight / bm.getHeight();

        float scaleFactor = Math.min(scaleW, scaleH);
        if (scaleFactor == 0) {
            scaleFactor = 1;
        }

        String msg = "";
        msg = "fitMatrixToBounds: scale=" + scaleFactor + " degrees=" + degrees + " bm.w=" + bm.getWidth() + " bm.h=" + bm.getHeight() +
                " bfo.w=" + (bm.getWidth() * scaleFactor) + " bfo.h=" + (bm.getHeight() * scaleFactor) +
                " sw=" + sw + " sh=" + sh;

        if (zoomCenter == null) {
            center.set(new PointF(bm.getWidth() / 2f, bm.getHeight() / 2f));
        } else {
            center.set(zoomCenter);
        }

        matrix.postScale(scaleFactor, scaleFactor, center.x, center.y);

        RectF r = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        matrix.mapRect(r);

        float dy = ((sh - r.height()) / 2f) - r.top;
        float dx = ((sw - r.width()) / 2f) - r.left;
        matrix.postTranslate(dx, dy);

        if (degrees > 0 && bm != null && (degrees == 90 || degrees == 270 || degrees == 180)) {
            matrix.postRotate(degrees, sw / 2f, sh / 2f);
        }

        return matrix;
    }
    public static final Matrix updateMatrixScale(float sw, float sh, float scaleFactor,
                            Bitmap bm, Matrix matrix, PointF zoomCenter, int degrees) {
        PointF center;
        String msg = "";
        msg = "updateMatrixScale: scale=" + scaleFactor + " bm.w=" + bm.getWidth() + " bm.h=" + bm.getHeight() +
                " sw=" + sw + " sh=" + sh + " degrees=" + degrees;

        if (zoomCenter == null) {
            center = new PointF(bm.getWidth() / 2f, bm.getHeight() / 2f);
        } else {
            center = zoomCenter;
        }

        matrix.setScale(scaleFactor, scaleFactor, center.x, center.y);
        RectF r = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        matrix.mapRect(r);

        float dy = ((sh - r.height()) / 2f) - r.top;
        float dx = ((sw - r.width()) / 2f) - r.left;
        matrix.postTranslate(dx, dy);
        if (degrees == 90 || degrees == 270 || degrees == 180) {
            matrix.postRotate(degrees, sw / 2f, sh / 2f);
        }

        return matrix;
    }


    public static final void setMaximumSampleSize(BitmapFactory.Options options, float dstWidth, float dstHeight, boolean largest) {
        if (largest) {
            options.inSampleSize = (int) Math.min(options.outWidth / dstWidth, options.outHeight / dstHeight);
        } else {
            options.inSampleSize = (int)Math.ceil(Math.max(options.outWidth / dstWidth, options.outHeight / dstHeight));
        }
        options.inSampleSize = options.inSampleSize + (largest ? -1 : 1) * (options.inSampleSize % 2);

        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1;
        }
    }

    public static final Bitmap scaleUp(String TAG, Bitmap bm, int dstWidth, int dstHeight) {
        // If the original image is smaller than the past of interest then resize it
        if (bm.getWidth() < dstWidth || bm.getHeight() < dstHeight) {
            float scaleFactor = Math.max((float) dstWidth / bm.getWidth(), (float) dstHeight / bm.getHeight());
            Bitmap scaledBm = null;
            try {
                scaledBm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth() * scaleFactor),
                    (int)(bm.getHeight() * scaleFactor), true);
            } catch (OutOfMemoryError ex) {
                System.gc();
            } catch (Exception ex) {

            }

            if (scaledBm != null) {
                if (scaledBm != bm) {
                    bm.recycle();
                }
                bm = scaledBm;
            }
        }

        return bm;
    }


    public static final Bitmap scaleToFit(String TAG, Bitmap bm, int dstWidth, int dstHeight, float fitThresh) {
        return scaleToFit(TAG, bm, dstWidth, dstHeight, fitThresh, true);
    }

    public static final Bitmap scaleToFit(String TAG, Bitmap bm, int dstWidth, int dstHeight, float fitThresh, boolean keepAspectRatio) {
        Bitmap scaledBm = null;
        float scaleW;
        float scaleH;

        float scaleFactor = Math.max((float) dstWidth / bm.getWidth(), (float) dstHeight / bm.getHeight());
        if (keepAspectRatio) {
            scaleW = scaleH = scaleFactor;
        } else {
            scaleW = (float)dstWidth / bm.getWidth();
            scaleH = (float)dstHeight / bm.getHeight();
        }

        if ((keepAspectRatio && (scaleFactor >= 1) && (scaleFactor < 1+fitThresh)) ||
                ((scaleW >= 1 && scaleH >= 1) && (scaleW < 1+fitThresh && scaleH < 1+fitThresh))) {
            // Scaling not needed
        } else {
            String msg = "scaleW = " + scaleW + " scaleH = " + scaleH + ", bm.w " + (int)(bm.getWidth() * scaleFactor) +
                    ", bm.h " + (int)(bm.getHeight() * scaleFactor);
            try {
                scaledBm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth() * scaleW),
                        (int)(bm.getHeight() * scaleH), true);
            } catch (OutOfMemoryError ex) {
                System.gc();
                Log.e(TAG + ":scaleToFit", "out of memory");
            } catch (Exception ex) {
                Log.e(TAG + ":scaleToFit", "created scaled bitmap failed");
            }

            if (scaledBm != null) {
                if (scaledBm != bm) {
                    if (bm != scaledBm) {
                        bm.recycle();
                    }

                }
                bm = scaledBm;
            }
        }

        return bm;
    }

    public static final Bitmap crop(String TAG, Bitmap bm, int dstWidth, int dstHeight) {
        Bitmap cropped = null;

        if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
            try {
                cropped = Bitmap.createBitmap(bm, 0, 0, dstWidth, dstHeight);
            } catch (OutOfMemoryError ex) {
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            if (cropped != null) {
                if (cropped != bm) {
                    bm.recycle();
                }
                bm = cropped;
            }
        }

        return bm;
    }

    public static final Bitmap centerCrop(String TAG, Bitmap bm, int dstWidth, int dstHeight) {
        Bitmap cropped = null;

        if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
            int centerX = (bm.getWidth() - dstWidth) / 2;
            int centerY = (bm.getHeight() - dstHeight) / 2;

            if (centerX < 0)
                centerX = 0;
            if (centerY < 0) {
                centerY = 0;
            }
            try {
                cropped = Bitmap.createBitmap(bm, centerX, centerY,
                        Math.min(dstWidth, bm.getWidth() - centerX),
                        Math.min(dstHeight, bm.getHeight() - centerY));
            } catch (OutOfMemoryError ex) {
                System.gc();
                Log.e(TAG, "out of mem");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (cropped != null) {
                if (cropped != bm) {
                    bm.recycle();
                }
                bm = cropped;
            }
        }

        return bm;
    }

    public static final Bitmap centerCrop(String TAG, Bitmap bm, int dstWidth, int dstHeight, Matrix matrix) {
        Bitmap cropped = null;

        if (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight) {
            int centerX = (bm.getWidth() - dstWidth) / 2;
            int centerY = (bm.getHeight() - dstHeight) / 2;

            if (centerX < 0)
                centerX = 0;
            if (centerY < 0) {
                centerY = 0;
            }
            try {
                cropped = Bitmap.createBitmap(bm, centerX, centerY,
                        Math.min(dstWidth, bm.getWidth() - centerX), Math.min(dstHeight, bm.getHeight() - centerY),
                        matrix, true);
            } catch (OutOfMemoryError ex) {
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (cropped != null) {
                if (cropped != bm) {
                    bm.recycle();
                }
                bm = cropped;
            }
        }

        return bm;
    }

    public static void addToMediaCache(long fileid, long imageid, char imageType, Bitmap bm) {
        long imgid = MimeType.encodeFileId(fileid, imageType);

        MediaCache cache = new MediaCache(EyeFiAndroid.mContext);
        cache.cacheImage(imgid, imageid, bm, true);
        cache.close();

        EyeFiAndroid.incrementCachedImageCount();
    }

    public static void addToMediaCache(long imageid, long dateModified, char providerType) {
        ImageTrack track = new ImageTrack();
        track.imageid = imageid;
        track.thumbid = 0;
        track.loaded = false;
        track.cacheOnly = true;
        track.genOnly = false;
        track.providerType = providerType;
        track.hasGeo = false;
        track.date = 0;
        track.dateModified = dateModified;

        ImageLoader.createEyeFiThumb(imageid, track);
    }

    public static int nefCacheThumb(long fileid, long imageid, String sourceFn, String targetFn) {
        int status = 0;

        PhotoConversion converter = new PhotoConversion();
        EyeFiStorage mStorage = new EyeFiStorage(EyeFiAndroid.mContext);
        String outDir = mStorage.getImageCacheDir();
        File outFile = EyeFiMediaInfo.getUniqueOutputFile(outDir, targetFn);
        targetFn = outFile.getAbsolutePath();

        if (converter.nefGetThumb(sourceFn, targetFn) < 0) {
            status = -1;
        } else {
            Bitmap bm = null;
            BitmapFactory.Options bounds;
            BufferedInputStream bis = null;
            BufferedOutputStream os = null;

            try {
                bounds = ImageUtils.getBitmapFactoryOptions();

                if (ImageUtils.getImageBounds(targetFn, bounds) == false) {
                    status = -1;
                } else {
                    ImageUtils.setMaximumSampleSize(bounds, 512, 512, true);
                    String msg = "Create standard thumb: sample size = " + bounds.inSampleSize;

                    bis = new BufferedInputStream(new FileInputStream(targetFn), 16 * 1024);
                    bm = BitmapFactory.decodeStream(bis, null, bounds);
                    bis.close();
                    bis = null;

                    if (bm == null) {
                        status = -1;
                    } else {
                        String[] parts = targetFn.split("\\.");
                        File thumbFile = new File(parts[0] + "_smthm.jpg");
                        os = new BufferedOutputStream(new FileOutputStream(thumbFile), 16 * 1024);
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, os);

                        msg = "Add thumb to media store: " + fileid + ", " + thumbFile.getAbsolutePath();


                        ImageLoader.addDefaultThumbnail(EyeFiAndroid.mContext,
                                thumbFile.getAbsolutePath(), fileid, 1, bm);

                        Bitmap bigBm = ImageLoader.fitImageToView(bm);
                        if (bm != bigBm) {
                            bm.recycle();
                        }
                        bm = bigBm;

                        ImageUtils.addToMediaCache(fileid, imageid, '\u0001', bm);

                        bigBm.recycle();
                    }
                }
            } catch (OutOfMemoryError e) {
                status = -1;
                System.gc();
            } catch (FileNotFoundException e) {
                status = -1;
            } catch (IOException e) {
                status = -1;
            } finally {
                if (bis != null) {
                    try { bis.close(); } catch (IOException e) { }
                }
                if (os != null) {
                    try { os.close(); } catch (IOException e) { }
                }
            }
        }

        return status;
    }

    public static int pdfCacheThumb(long fileid, long imageid, String sourceFn, String targetFn) {
        return -1;
    }

    public static int rawCacheThumb(long fileid, long imageid, String sourceFn, String targetFn) {
        Bitmap bm = rawCacheThumbBitmap(fileid, imageid, sourceFn, targetFn);
        int status = -1;
        if (bm != null) {
            bm.recycle();
            status = 0;
        }

        return status;
    }

    public static Bitmap rawCacheThumbBitmap(long fileid, long imageid, String sourceFn, String targetFn) {
        PhotoConversion converter = new PhotoConversion();
        Bitmap bigBm = null;
        long imgid = MimeType.encodeFileId(fileid, '\u0001');

        EyeFiStorage mStorage = new EyeFiStorage(EyeFiAndroid.mContext);
        File outDir = new File(mStorage.getImageGenDir() + Long.valueOf(imgid).toString());

        String outFn = outDir.getAbsolutePath();

        String thumbFn = outFn + "_thm.JPG";
        synchronized (dcrawLock) {
            int rv = converter.dcraw(sourceFn, "-e", thumbFn);
            if (rv != 0) {
                return bigBm;
            }
        }

        // now use android standard api for reading the image
        Bitmap bm;
        BitmapFactory.Options bounds;
        BufferedOutputStream os = null;
        BufferedInputStream bis = null;
        try {
            // determine the thumbnail bounds
            bounds = ImageUtils.getBitmapFactoryOptions();

            if (ImageUtils.getImageBounds(thumbFn, bounds) == false) {
                return bigBm;
            }

            ImageUtils.setMaximumSampleSize(bounds, 512, 512, true);
            String msg = "Create standard thumb: sample size = " + bounds.inSampleSize;

            bis = new BufferedInputStream(new FileInputStream(thumbFn), 16 * 1024);
            bm = BitmapFactory.decodeStream(bis, null, bounds);
            bis.close();
            bis = null;

            if (bm == null) {
                return bigBm;
            }

            int rotate = ExifUtils.getOrientation(EyeFiMediaInfo.getRawFullImage(imgid));

            String normalFn = outFn + "_smthm" + ".JPG";
            File normalFile = new File(normalFn);
            os = new BufferedOutputStream(new FileOutputStream(normalFile), 16 * 1024);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, os);

            msg = "Add thumb to media store: " + fileid + ", " + normalFile.getAbsolutePath();

            ImageLoader.addDefaultThumbnail(EyeFiAndroid.mContext,
                    normalFile.getAbsolutePath(), fileid, 1, bm);

            if (rotate != 0) {
                try {
                    bm = rotateImage(bm, rotate);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Out of memory, skipping thumb generation");
                    System.gc();
                }
            }

            bigBm = ImageLoader.fitImageToView(bm);
            MediaCache cache = new MediaCache(EyeFiAndroid.mContext);
            cache.cacheImage(imgid, imageid, bigBm, true);
            cache.close();
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory, skipping scale");
            bigBm = null;
            System.gc();
            System.gc();
        } catch (FileNotFoundException e) {
            bigBm = null;
        } catch (IOException e) {
            bigBm = null;
        } finally {
            if (bis != null) {
                try { bis.close(); } catch (IOException e) { }
            }
            if (os != null) {
                try { os.close(); } catch (IOException e) { }
            }
        }

        return bigBm;
    }

    public static String scaleJpeg(File infile, File outfile, int len) {
        String outfilePath = null;
        BitmapFactory.Options bounds;
        Bitmap bm = null;
        BufferedOutputStream fo = null;
        BufferedInputStream fi = null;
        try {
            bounds = ImageUtils.getBitmapFactoryOptions();

            if (ImageUtils.getImageBounds(infile.getAbsolutePath(), bounds) == false) {
                return outfilePath;
            }

            ImageUtils.setMaximumSampleSize(bounds, len, len, false);
            String msg = "Create standard thumb: sample size = " + bounds.inSampleSize;

            fi = new BufferedInputStream(new FileInputStream(infile), 16 * 1024);
            bm = BitmapFactory.decodeStream(fi, null, bounds);

            if (bm == null) {
                return outfilePath;
            }

            fi.close();
            fi = null;

            try {
                fo = new BufferedOutputStream(new FileOutputStream(outfile), 16 * 1024);
                bm.compress(Bitmap.CompressFormat.JPEG, 90, fo);
                fo.close();
                bm.recycle();
                bm = null;
                outfilePath = outfile.getAbsolutePath();

                if (outfilePath != null) {
                    msg = "Created scaled image: " + outfile;

                }
            } catch (FileNotFoundException e) {
                outfilePath = null;
            } catch (IOException e) {
                outfilePath = null;
            }
            finally {
                if (bm != null) {
                    bm.recycle();
                }
            }

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory, skipping scale");
            System.gc();
            System.gc();
        } catch (FileNotFoundException e) {
            outfilePath = null;
        } catch (IOException e) {
            outfilePath = null;
        } finally {
            if (bm != null) {
                bm.recycle();
            }
            if (fi != null) {
                try { fi.close(); } catch (IOException e) { }
            }
            if (fo != null) {
                try { fo.close(); } catch (IOException e) { }
            }

        }

        return outfilePath;
    }
}
