/*
 * Stores bitmaps as JPEG files named by numeric id under a cache directory, and reads images by
 * file name from a second directory. Both directory prefixes come from EyeFiStorage when the
 * object is built. All reads go through the protected findImage(File), which returns null if the
 * file is missing or cannot be decoded. Writes go through the synchronized cacheImage, which can
 * replace an existing entry before saveBitmap compresses the bitmap to disk.
 */
package fi.bralanor.android.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import fi.bralanor.android.dao.IMediaCacheDao;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.utils.MimeType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Caches images on disk, one file per id in the image cache directory.
 */

public class MediaCache {

    public static final String TAG = "MediaCache";

    /**
     * Prefix for id-keyed entries. The id is appended with no separator, so files land inside the
     * directory only if this value ends with one.
     */
    protected String cacheDir;

    /**
     * Prefix for images looked up by name through findImage(String). This class only reads from
     * it.
     */
    protected String imageGen;

    protected IMediaCacheDao cacheDao;

    protected Context context;

    /**
     * Both prefixes are fixed here from EyeFiStorage. Only cacheDir can be changed later, through
     * setCacheDir.
     */
    public MediaCache(Context ctx) {
        super();
        context = ctx;
        EyeFiStorage estore = new EyeFiStorage(context);
        cacheDir = estore.getImageCacheDir();
        imageGen = estore.getImageGenDir();
    }

    /**
     * Affects every later id-based lookup, write and delete, because each of them rebuilds its
     * path from this field.
     */
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Folds the four 16-bit chunks of a 64-bit value into one 16-bit sum and drops any carry. For
     * example, 0x0001000200030004 gives 4+3+2+1 = 10, and four chunks of 0xFFFF sum to 0x3FFFC,
     * which masks down to 0xFFFC.
     */
    final public static int getKey(long a) {
        long key = (a & 0xFFFF) + (a >>> 16 & 0xFFFF) + (a >>> 32 & 0xFFFF) + (a >>> 48 & 0xFFFF);
        return (int) (key & 0xFFFF);
    }

    final public String getGenFilepath(String filename) {
        return imageGen + filename;
    }

    /**
     * For example, id 42 maps to cacheDir + "42".
     */
    final public String getCacheFilepath(long id) {
        return cacheDir + id;
    }

    final public File getCacheFile(long id) {
        return new File(getCacheFilepath(id));
    }

    public String getImageCacheDir() {
        return cacheDir;
    }

    public boolean imageExists(long fileId) {
        return getCacheFile(fileId).exists();
    }

    /**
     * Returns true when there is no file to delete. Returns false only when a delete was attempted
     * and failed.
     */
    public boolean deleteImage(long fileId) {
        boolean result = true;
        File entryFile = getCacheFile(fileId);
        if (entryFile.exists()) {
            result = entryFile.delete();
            if (!result) {
                Log.e(TAG, "Unable to delete entry: "
                        + getCacheFilepath(fileId));
            }
        }
        return result;
    }

    /**
     * Combines the id with the provider type through MimeType.encodeFileId, then deletes the entry
     * under that encoded id.
     */
    final public boolean deleteImage(long fileId, char providerType) {
        return deleteImage(MimeType.encodeFileId(fileId, providerType));
    }

    /**
     * Returns null when the file does not exist, when opening it fails, or when decoding runs out
     * of memory. Callers must handle null.
     */
    protected Bitmap findImage(File imageFile) {
        Bitmap image = null;
        if (imageFile.exists()) {
            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(
                        new FileInputStream(imageFile), 16384);
                // BitmapFactory returns null rather than throwing when the stream holds no
                // decodable image. In that case null passes straight back to the caller.
                image = BitmapFactory.decodeStream(is, null, null);
            } catch (IOException e) {
                Log.e(TAG, "decode stream failed for image " + imageFile.getAbsolutePath());
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "save failed - out of memory" + imageFile.getAbsolutePath());
                // On OutOfMemoryError, empties the in-memory image cache and requests garbage
                // collection, then falls through so the method returns null instead of crashing.
                ImageLoader.flushCache();
                System.gc();
                System.gc();
            } finally {
                // The stream is closed in every path, including after an out-of-memory failure. A
                // failed close is ignored because the result is already decided.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore error
                    }
                }
            }
        }
        return image;
    }

    /**
     * Looks in the generated-image directory, not the id-keyed cache.
     */
    public Bitmap findImage(String genFilename) {
        String path = getGenFilepath(genFilename);
        File imageFile = new File(path);
        return findImage(imageFile);
    }

    /**
     * Only fileId selects the file that is read.
     */
    public Bitmap findImage(long fileId, long cacheKey) {
        getKey(cacheKey);
        String path = getCacheFilepath(fileId);
        File imageFile = new File(path);
        return findImage(imageFile);
    }

    /*
     * Writes the bitmap to the file as a JPEG of the given quality.
     */
    private static boolean saveBitmap(long key, Bitmap bitmap,
            File imageFile, int quality) {
        boolean result = true;
        BufferedOutputStream bos = null;
        try {
            // Creating the FileOutputStream truncates any file already at this path.
            bos = new BufferedOutputStream(new FileOutputStream(imageFile),
                    16384);
            // Quality runs from 0 to 100. The public overloads default it to 70.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Unable to compress image: " + ise);
        } catch (IOException e) {
            Log.e(TAG, "save failed for image " + key + " " + e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "save failed - out of memory" + key);
            ImageLoader.flushCache();
            System.gc();
            System.gc();
        } finally {
            // Flushes the buffer explicitly before closing so buffered bytes reach the file.
            // Errors from both flush and close are swallowed.
            if (bos != null) {
                try {
                    bos.flush();
                } catch (IOException e) {
                    // ignore error
                }
                try {
                    bos.close();
                } catch (IOException e) {
                    // ignore error
                }
            }
        }
        return result;
    }

    /**
     * Synchronized, so the existence check, delete and write for one instance do not interleave
     * across threads.
     */
    public final synchronized boolean cacheImage(long key, long cacheKey,
            Bitmap bitmap, boolean overwrite, int quality) {
        boolean result = true;
        getKey(cacheKey);
        File imageFile = getCacheFile(key);
        boolean saveFile = true;
        // If the entry exists and overwrite is false, nothing is written and true is returned. The
        // file already on disk is kept.
        if (imageFile.exists()) {
            if (overwrite) {
                Log.i(TAG, "deleting old cached image - " + key);
                // Even if this delete fails, saveFile stays true, so saveBitmap still opens and
                // truncates the same path.
                if (!imageFile.delete()) {
                    Log.e(TAG, "Unable to delete entry: "
                            + getCacheFilepath(key));
                }
            } else {
                saveFile = false;
            }
        }
        if (saveFile) {
            result = saveBitmap(key, bitmap, imageFile, quality);
        }

        return result;
    }

    final public boolean cacheImage(long key, long cacheKey, Bitmap bitmap,
            boolean overwrite) {
        // Uses JPEG quality 70.
        return cacheImage(key, cacheKey, bitmap, overwrite, 70);
    }

    public boolean cacheImage(long key, long cacheKey, Bitmap bitmap) {
        // Never replaces an existing entry.
        return cacheImage(key, cacheKey, bitmap, false);
    }

    /**
     * Does nothing. It holds no open resources between calls.
     */
    public void close() {
    }
}
