/*
 * Lays out and creates the directories for received media and app data on external storage. Paths
 * derive from three roots. rootDir is the external storage directory, and appStorage is a fixed
 * app folder under it. mediaRoot is read from the "receivedMediaPath" preference and defaults to
 * rootDir. The main media getters all resolve to mediaRoot + "/Eye-Fi", with caches and temp
 * folders as hidden subfolders. Changing the receive folder rewrites the preference and reruns
 * initAppStorage, while the file-name helpers build non-colliding paths and setupNewBaseDirectory
 * tests whether a new location is writable.
 */
package fi.bralanor.android.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import fi.bralanor.android.utils.EyeFiAndroidUtils;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.security.AccessController;
import java.util.Random;

/**
 * Operates with SD card storage.
 * 
 */
public class EyeFiStorage {
    public static final String TAG = "EyeFiStorage";
    
    /**
     * External storage root, fixed at construction.
     */
    String rootDir;    
    /**
     * Root for received media; only changeMediaReceiveFolder and checkLocationSuitability change
     * it after construction.
     */
    String mediaRoot; 
    /**
     * App data folder built from rootDir.
     */
    String appStorage; 
    Context context;

    public EyeFiStorage(Context ctx) {
        context = ctx;

        rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        appStorage = rootDir + "/Android/data/fi.bralanor.android/files"; 

        SharedPreferences pref = ctx.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
        mediaRoot = pref.getString("receivedMediaPath", rootDir);
    }

    /**
     * Creates the temp, media, cache and event-log directories and marks the temp, cache and
     * generated-image folders so the media scanner skips them. Several getters return the same
     * folder, so some makeDir calls repeat, and makeDir results are not checked.
     */
    public void initAppStorage() {
        Log.i(TAG, "appStorage=" + appStorage);
        Log.i(TAG, "rxMediaStorage=" + mediaRoot);

        EyeFiAndroidUtils.makeDir(appStorage + "/temp/");
        EyeFiAndroidUtils.addNoMediaScanFlag(appStorage + "/temp/");

        EyeFiAndroidUtils.makeDir(getDefaultMediaDir());
        EyeFiAndroidUtils.makeDir(getMediaDir());
        EyeFiAndroidUtils.makeDir(getImageDir());
        EyeFiAndroidUtils.makeDir(getVideoDir());
        EyeFiAndroidUtils.makeDir(getRawDir());

        EyeFiAndroidUtils.makeDir(getImageCacheDir());
        EyeFiAndroidUtils.addNoMediaScanFlag(getImageCacheDir());

        EyeFiAndroidUtils.makeDir(getImageGenDir());
        EyeFiAndroidUtils.addNoMediaScanFlag(getImageGenDir());

        EyeFiAndroidUtils.makeDir(getTempImageDir());
        EyeFiAndroidUtils.addNoMediaScanFlag(getTempImageDir());

        EyeFiAndroidUtils.makeDir(getViewCacheDir());
        EyeFiAndroidUtils.addNoMediaScanFlag(getViewCacheDir());

        // The media temp folder lies under the media folder created above.
        EyeFiAndroidUtils.makeDir(getMediaTempDir());
        EyeFiAndroidUtils.addNoMediaScanFlag(getMediaTempDir());

        final String elogPath = getEventLogDir();
        Log.i(TAG, "elog path =" + elogPath);
        EyeFiAndroidUtils.makeDir(elogPath);
    }

    /**
     * Rejects only null or empty input. Otherwise it stores loc in preferences before updating
     * mediaRoot and recreating the directories, and it returns true whether or not those
     * directories could be made.
     */
    public boolean changeMediaReceiveFolder(final String loc) {
        boolean ok = true;
        
        if (loc == null || loc.length() == 0) {
            Log.e(TAG, "Invalid location");
            ok = false;
        } else {
            SharedPreferences pref = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
            SharedPreferences.Editor pe = pref.edit();
            pe.putString("receivedMediaPath", loc);
            pe.commit();

            mediaRoot = loc;
            
            Log.i(TAG, "New media destination directory: " + loc);

            initAppStorage();
        }
        return ok;
    }

    /**
     * Takes the same steps as changeMediaReceiveFolder apart from the log line: any non-empty loc
     * is stored and becomes the media root.
     */
    public boolean checkLocationSuitability(final String loc) {
        boolean ok = true;
        
        if (loc == null || loc.length() == 0) {
            Log.e(TAG, "Invalid location");
            ok = false;
        } else {
            // Store the location in shared pref and set up the directories there
            SharedPreferences pref = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
            SharedPreferences.Editor pe = pref.edit();
            pe.putString("receivedMediaPath", loc);
            pe.commit();

            mediaRoot = loc;
            
            initAppStorage();
        }        
        return ok;
    }
    
    public final String getDefaultMediaDir() {
        return mediaRoot + "/Eye-Fi";
    }
    
    public final String getBaseMediaStorage() {
        return mediaRoot;
    }
    
    public final String getDefaultFS() {
        return rootDir;
    }
    
    /**
     * getMediaDir, getImageDir, getVideoDir and getRawDir return the same folder, so images,
     * videos and raw files share it.
     */
    public final String getMediaDir() {
        return mediaRoot + "/Eye-Fi"; 
    }

    public final String getImageDir() {
        return mediaRoot + "/Eye-Fi"; 
    }

    public final String getVideoDir() {
        return mediaRoot + "/Eye-Fi"; 
    }

    public final String getRawDir() {
        return mediaRoot + "/Eye-Fi"; 
    }

    public final String getMediaTempDir() { 
        // Ends with a slash, so callers that append "/" produce a doubled separator.
        return getMediaDir() + "/.temp/";
    }

    public final String getImageCacheDir() {
        // Yields paths such as mediaRoot + "/Eye-Fi//.icache/"; java.io.File collapses the
        // repeated separator.
        return getDefaultMediaDir() + "//.icache/"; 
    }

    public final String getViewCacheDir() {
        return getDefaultMediaDir() + "//.vcache/"; 
    }

    public final String getEventLogDir() { return appStorage + "/elogs/"; }
    
    public final String getImageGenDir() {  return getImageDir() + "/.gen/"; }

    public final String getTempDir() { return appStorage + "/temp/"; }    
        
    /**
     * Temporary images share the media temp folder.
     */
    public final String getTempImageDir() { return getMediaTempDir(); }        
            
    public final String getSpoolDir() { return appStorage + "/spool/"; }    

    /**
     * Inserts a random hex tag of up to four digits before the extension and retries until no such
     * file exists in dir: "img.jpg" with 0x1a2b becomes "img1a2b.jpg". Names without a dot, or any
     * exception, give null.
     */
    public final String getUniqueFile(final String dir, final String fileName) {
        String nf = null;

        getTempImageDir(); 
        // Seeded from the clock, so calls in the same millisecond draw the same tags.
        Random rand = new Random(System.currentTimeMillis());
        int extIdx = fileName.lastIndexOf(".");
        String file = null;
        if (extIdx != -1) {
            String fi = fileName.substring(0 , extIdx);
            String ext = fileName.substring(extIdx);
            boolean exists = false;
            do {
                try {
                    int r1 = rand.nextInt(65535);
                    String rnd = Integer.toHexString(r1);
    
                    file = fi + rnd + ext;
                    nf = dir + "/" + file; 
                    File nff = new File(nf);
                    exists = nff.exists();
                    if (!exists) {
                        nf = nff.getAbsolutePath();
                    }
                } catch (Exception e) { 
                    // Null ends the loop and becomes the result.
                    nf = null;
                    Log.e(TAG, "Unable to create file: " + file);
                }
            } while (exists && (nf != null));
        }
        return nf;
    }

    /**
     * Picks a unique name inside the temp image folder.
     */
    public final String getUniqueFile(final String fileName) {
        getTempImageDir(); 
        return getUniqueFile(getTempImageDir(), fileName);
    }
    
    /**
     * Returns fully qualified location where file specified can be stored.
     *   If addSuffix is set, a running number suffix (starting from 1) is
     *   added and increased until the file does not exist yet.
     * @param dir directory name
     * @param fileName file to be stored
     * @param addSuffix if set, files are changed with number suffix
     * @return location where file can be stored
     */
    public final String getNewFile(final String dir, final String fileName, final boolean addSuffix) {
        // Without addSuffix the plain name is returned even if that file exists. A name without a
        // dot gets its suffix at the end, so "notes" becomes notes_1.
        String nf = null;

        int extIdx = fileName.lastIndexOf(".");
        
        String fi = null, ext = null;
        
        if (extIdx == -1) {
            fi = fileName;
            ext = "";
        } else {
            fi = fileName.substring(0 , extIdx);
            ext = fileName.substring(extIdx);
        }
        
        boolean exists = false;
        File nff = null;
        int fileCount = 1;
        String xfile = null;
        
        do {
            try {
                if (!addSuffix) {
                    xfile = fi + ext;
                } else {
                    xfile = fi + "_" + fileCount + ext;
                }
                fileCount++;
                nf = dir + "/" + xfile;
                nff = new File(nf);
                if (!addSuffix) {
                    exists = false;
                } else {
                    exists = nff.exists();
                }
                if (!exists) {
                    nf = nff.getAbsolutePath();
                    break;
                }
            } catch (Exception e) { 
                Log.e(TAG, "Unable to create file: " + xfile);
                // An exception while building the path returns null instead of a path.
                return null;
            }
        } while (exists && (nf != null));
        
        // nff is set on every route that reaches here, so the result is an absolute path.
        if (nff != null) {
            nf = nff.getAbsolutePath();
        }
        
        return nf;
    }

    /**
     * Returns true only when newMediaDir differs from baseDir, an Eye-Fi folder can be made in it,
     * a probe file can be created and deleted there, and the read/write FilePermission check
     * passes.
     */
    public boolean setupNewBaseDirectory(final File baseDir, final File newMediaDir) {
        boolean ok = false;
        
        if (!newMediaDir.getAbsolutePath().equals(baseDir.getAbsolutePath())) {
            boolean createOk = false;

            try {
                File fc = new File(newMediaDir.getAbsolutePath() + "/Eye-Fi");
                EyeFiAndroidUtils.makeDir(fc.getAbsolutePath());
                
                if (fc.exists()) {
                    File probeFile = new File(fc.getAbsolutePath() + "/bogus");
                    
                    try {
                        // createNewFile returns false when "bogus" already exists, and that also
                        // counts as not writable.
                        createOk = probeFile.createNewFile();                        
                    } catch (SecurityException se) {
                        createOk = false;
                    } catch (final IOException ie) {
                        createOk = false;                        
                    }
                    if (createOk) {
                        probeFile.delete();
                    }

                    boolean permissionOk = false;

                    try {
                        // checkPermission signals denial by throwing an AccessControlException,
                        // which is a SecurityException.
                        AccessController.checkPermission(new FilePermission(fc.getAbsolutePath() + "/*", "read,write"));
                        permissionOk = true;
                    } catch (SecurityException se) {
                        permissionOk = false;
                    }
                    ok = createOk && permissionOk;
                }                
            } catch (Throwable t) {
                // failures before the probe file was created only mean the location is unusable
                if (createOk) {
                    throw t;
                }
            }
        }        
        return ok;
    }
    
}
