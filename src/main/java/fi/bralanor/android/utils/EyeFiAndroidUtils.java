package fi.bralanor.android.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.activities.AddDeviceActivity;
import fi.bralanor.android.activities.BaseActivity;
import fi.bralanor.android.activities.CreateAccountActivity;
import fi.bralanor.android.activities.HelpActivity;
import fi.bralanor.android.activities.SettingsActivity;
import fi.bralanor.android.activities.UploadActivity;
import fi.bralanor.android.dao.IDao;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlDeviceUploadDao;
import fi.bralanor.android.dao.sql.SqlProfileDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;
import fi.bralanor.android.domain.MobiActivation;
import fi.bralanor.android.domain.MobiDecoderRing;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.net.APConnect;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IUserService;
import fi.bralanor.api.util.EyeFiApiConstants;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EyeFiAndroidUtils {
    public static final String TAG = "EyeFiAndroidUtils";

    /**
     * Downloads image from URL and converts it to Bitmap
     * 
     * @param url address of image
     * @return bitmap, or null if loading fails
     */
    public static Bitmap urlToBitmap(String url) {
        HttpURLConnection connection = null;
        InputStream stream = null;

        Bitmap bitmap = null;
        try {
            URL urlConnect = new URL(url);
            connection = (HttpURLConnection) urlConnect.openConnection();
            connection.setDoInput(true);
            connection.connect();
            stream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * Get the unique device ID based on Android ID.
     */
    public static String getDeviceIdentifier(Context c) {
        String identifier = null;
        String deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId != null) {
            identifier = "Android: " + deviceId;
        } else {
            identifier = "Android";
        }
        return identifier;
    }

    public static int compareDates(Calendar c, Calendar c1) {
        if (c.get(Calendar.YEAR) < c1.get(Calendar.YEAR)) {
            return -1;
        }
        if (c.get(Calendar.YEAR) > c1.get(Calendar.YEAR)) {
            return 1;
        }

        if (c.get(Calendar.DAY_OF_YEAR) < c1.get(Calendar.DAY_OF_YEAR)) {
            return -1;
        }
        if (c.get(Calendar.DAY_OF_YEAR) > c1.get(Calendar.DAY_OF_YEAR)) {
            return 1;
        }

        // equal dates
        return 0;
    }

    public static long getStartOfMonth(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int day = 1;
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long getEndOfMonth(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int endDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, endDay);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    public static long getStartOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // set hh:mm:ss to zero
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long getEndOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // set hh:mm:ss to 23,59,59
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    private static String cachedMacAddress;

    private static String getWlan0MacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return null;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        }
        catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Get the identifier (MAC address) of this Android device.
     * Returned data is never null, but may be empty string
     */
    public static String getMacAddressOfAndroidDevice(Context context) {
        String storedMac;
        String macStr = "";

        if (cachedMacAddress != null) {
            macStr = cachedMacAddress;
        }
        else {
            SharedPreferences prefs = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
            storedMac = prefs.getString("storedMac", "");
            if (storedMac.equals("")) {
                storedMac = getDeviceIdentifierFromWifiManager(context);
            }
            if (storedMac == null) {
                macStr = "";
            }
            else {
                // store intermediate results
                storedMac = storedMac.toLowerCase();
                cachedMacAddress = storedMac;
                macStr = storedMac;
            }
        }
        return macStr;
    }

    /**
     * Return true if Wifi state is enabled on this device
     * 
     * @return true if Wifi is enabled
     */
    public static boolean isWifiEnabled(Context c) {
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Get the identifier managed by the WifiManager.
     */
    public static String getDeviceIdentifierFromWifiManager(Context c) {
        String macStr = null;
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macStr = getWlan0MacAddress();
        }
        else {
            boolean wifiEnabledHere = false;
            try {
                boolean wifiEnabled = wifiManager.isWifiEnabled();
                if (!wifiEnabled) {
                    wifiManager.setWifiEnabled(true);
                    wifiEnabledHere = true;
                    Log.i(TAG, "Enable wifi momentarily to get mac");
                    try {
                        Thread.sleep(30); // try to sync wifi state
                    }
                    catch (InterruptedException ignored) {
                    }
                    int state = wifiManager.getWifiState();
                    if (state != WifiManager.WIFI_STATE_ENABLED) {
                        Log.e(TAG, "Unable to turn on wifi");
                    }
                }
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                macStr = connectionInfo.getMacAddress();
                if (macStr != null) {
                    macStr = macStr.replaceAll(":", "-").toLowerCase();
                    macStr = macStr.replaceAll("\\.", "-");
                    String str = "Retrieved mac: " + macStr;
                }

                if (wifiEnabledHere) {
                    wifiManager.setWifiEnabled(false);
                    Log.i(TAG, "Return wifi to disabled state");
                }
            }
            catch (Throwable t) {
                Log.e(TAG, "Unable to work with wifi manager: " + t.getMessage());
            }
        }
        return macStr;
    }

    public static void openMaps(Context c, double lat, double lng, String nickname) {
        try {
            String uriString;

            try {
                if (nickname != null) {
                    // geo:0,0?q=lat,lng (label)
                    uriString = String.format("geo:0,0?q=%s,%s (%s)", lat, lng, nickname);
                }
                else {
                    uriString = String.format("geo:0,0?q=%s,%s", lat, lng);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
                c.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Use fallback if no activity handles geo uris
                uriString = String.format("http://maps.google.com/maps?f=q&q=(%s,%s)", lat, lng);
                ComponentName mapActivity = new ComponentName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
                intent.setComponent(mapActivity);
                c.startActivity(intent);
            }
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(c, c.getString(R.string.mapnotinstalled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wrapper to make absolute directory
     * 
     * @param dirName absolute path of directory to create, not File object
     * @return true if directory created
     */
    public static boolean makeDir(String dirName) {
        File dir = new File(dirName);
        boolean created = false;
        if (!dir.exists()) {
            try {
                created = dir.mkdirs();
                if (created) {
                    String dirLog = "Made " + dir.getName() + " directory";
                }
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        return created;
    }

    /**
     * To disable Media Library scanning of a specific folder, place empty file
     * named .nomedia at the root of folder to ignore.
     * 
     * Function relies on external storage to be mounted
     * 
     * @param path path of folder to ignore
     */
    public static void addNoMediaScanFlag(String path) {
        File noMedia = new File(path + "/.nomedia");
        String nomedia = "Adding " + noMedia.getPath();

        try {
            noMedia.createNewFile();
        }
        catch (IOException e) {
        }
    }

    public static String getBaseStoragePath(boolean privat) {
        // use external storage
        String basePath = null;
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (externalStorageMounted) {
            File file;
            if (privat) {
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/fi.bralanor.android/files");
            }
            else {
                file = Environment.getExternalStorageDirectory();
            }
            basePath = file.getAbsolutePath();
        }
        return basePath;
    }

    /**
     * Get the root directory to upload's Eye-Fi cached images
     * 
     * @return Example: /mnt/sdcard/Eye-Fi
     */
    public static String getEyeFiBaseDirectory() {
        String basePath = getBaseStoragePath(false);

        if (basePath == null)
            return null;

        return basePath + "/Eye-Fi";
    }

    /**
     * Return the absolute path of configuration folder where specific
     * configuration information is stored for the card.
     * 
     * @param config configuration kind (1, 2, 4, 8 or 16)
     * @return absolute path of folder, validate existence with File.exists()
     */
    public static String getEyeFiDirectory(int config) {
        String cachePath = null;
        String basePath = getBaseStoragePath(false); // non-private

        if (basePath == null)
            return null;

        switch (config) {
            case 1:
                cachePath = basePath + "/Eye-Fi";
                break;
            case 2:
                cachePath = basePath + "/Eye-Fi";
                break;
            case 4:
                cachePath = basePath + "/Eye-Fi";
                break;
            case 8:
                cachePath = basePath + "/Eye-Fi";
                break;
            case 16:
                cachePath = basePath + "/Eye-Fi";
                break;
        }

        return cachePath;
    }

    /**
     * Check for space on SDCard
     * 
     * @return available bytes of the external storage
     */
    public static long getExternalDirectoryAvailableBytes() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long bytesAvailable = availableBlocks * blockSize;

        return bytesAvailable;
    }

    /**
     * @param content unused
     * @return true if there are more than 20megs available on SDCard
     */
    public static boolean isExternalStorageFull(int content) {
        long bytesAvailable = EyeFiAndroidUtils.getExternalDirectoryAvailableBytes();

        return bytesAvailable > (1 * 1024 * 1024 * 20);
    }

    public static boolean compareFilenames(String path1, String path2) {
        if (path1 == null || path2 == null) {
            return false;
        }

        File f1 = new File(path1);
        File f2 = new File(path2);

        return f1.getName().equals(f2.getName());
    }

    public static boolean handleOptionsItemSelected(Context context, long opt) {
        if (R.id.menuitem_home == opt) {
            goHome(context);
        }
        else if (R.id.menuitem_settings == opt) {
            goSettings(context);
        }
        else if (R.id.menuitem_help == opt) {
            goHelp(context);
        }
        else {
            return false;
        }

        return true;
    }

    public static void goHelp(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    public static void goSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    public static void goHome(Context context) {
        Intent intent = new Intent(context, UploadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void goHome(Context context, int flags) {
        Intent intent = new Intent(context, UploadActivity.class);
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Returns the approximate space left to write. Exception is thrown if this
     * is not available
     * 
     * @return free bytes on external storage
     * @throws IllegalArgumentException
     */
    public static long getFreeSpace() throws IllegalArgumentException {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double sdAvailSize = (double) stat.getAvailableBlocks() * stat.getBlockSize();
        return (long) sdAvailSize;
    }

    /**
     * Figure out if enough space is available on external storage.
     * 
     * @param length requested size in bytes
     * @return >0 space available, 0 space not available, and -1 disk error
     */
    public static int isStorageSpaceAvailable(final long length) {
        // check available SD card space

        int space = -1;
        try {
            long freeSpace = getFreeSpace();

            long allocPercentage = EyeFiAndroid.minSpacePercentage();
            double allocRatio = 1 - ((double) allocPercentage / 100);
            freeSpace *= allocRatio;

            if (length < freeSpace) {
                // data fits into given volume space
                space = 1;
            }
            else {
                space = 0;
            }
        }
        catch (IllegalArgumentException e) {
        }

        return space;
    }

    public final static String translateStatusCode(int endCode) {
        String endReason = "";
        switch (endCode) {
            case EyeFiAndroidConstants.EYEFI_ERROR_IO_ERROR:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyLocalIOError);
                break;
            case EyeFiAndroidConstants.EYEFI_ERROR_APP:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyAppError);
                break;
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_NO_NETWORK:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyNetworkUnavailable);
                break;
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_MEDIA_OFFLINE:
                endReason = EyeFiAndroid.mContext.getString(R.string.statusMediaUnavailable);
                break;
            case EyeFiAndroidConstants.EYEFI_ERROR_INSUFFICIENT_STORAGE:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyStorageFull);
                break;
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_DIRECTMODE:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyDirectMode);
                break;
            case EyeFiAndroidConstants.EYEFI_ERROR_VALIDATION:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyFailedVerification);
                break;
            case EyeFiAndroidConstants.EYEFI_ERROR_DOWNSYNC_MARK:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyMarkFailed);
                break;
            case EyeFiAndroidConstants.EYEFI_ERROR_INTERRUPTED:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyInterrupted);
                break;
            case EyeFiAndroidConstants.EYEFI_USER_STOP:
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_OFF:
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_USERPREF:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyUserStop);
                break;
            case -100:
                endReason = EyeFiAndroid.mContext.getString(R.string.notifyConnectionInterrupted);
                break;
        }

        return endReason;
    }

    /**
     * Move the media files matched by the selection to another directory and
     * update their paths in the MediaStore.
     */
    public static final boolean moveMediaTo(Context c, String path, String selection, Uri uri) {

        ContentResolver resolver = c.getContentResolver();

        String[] projection = new String[] {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
        };

        Cursor cursor = resolver.query(uri, projection, selection, null,
                new StringBuilder(200).append(MediaStore.MediaColumns.DATA)
                        .append(" ASC").toString());

        if (cursor == null) {
            Log.e(TAG, "Query Image failure");
            return false;
        }
        else {
            Log.i(TAG, "Moving " + cursor.getCount() + " files");
        }

        while (cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

            String[] parts = data.split("/");
            File source = new File(data);

            String root = getBaseStoragePath(false);

            String targetFile = moveFile(data, path + "/" + source.getName());
            if (targetFile == null) {
                Log.e(TAG, "Unable to move file: " + data);
                continue;
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, targetFile);

            int update = resolver.update(uri, values, MediaStore.MediaColumns._ID + "=?",
                    new String[] {
                        String.valueOf(id),
                    });

            if (update == 1) {
                // ok
                resolver.notifyChange(uri, null);
            }

        }

        if (cursor != null)
            cursor.close();

        return true;
    }

    public static final float getScreenHeight(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        // Displays the current screen, not factoring in pending orientation
        // changes if any
        return wm.getDefaultDisplay().getHeight();
    }

    public static final float getScreenWidth(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Parse the name=value pairs of a query string (or of the part after '?').
     * 
     * @param urlString url or query string
     * @return decoded pairs
     */
    public static final Map<String, String> parseQueryValuePairs(String urlString) {
        String[] pairs;
        Map<String, String> map = new HashMap<String, String>();

        String dataSet = urlString;

        if (urlString.indexOf("?") != -1) {
            int dataOffset = urlString.indexOf("?") + 1;
            dataSet = urlString.substring(dataOffset);
        }

        pairs = dataSet.split("&");

        boolean invalidData = false;
        for (int i = 0; i < pairs.length; ++i) {
            String pair = pairs[i];
            String[] elems = pair.split("=");

            if (elems.length < 2) {
                invalidData = true;
                break;
            }

            elems[1] = URLDecoder.decode(elems[1]);

            String str = elems[0] + "=" + elems[1];
            map.put(elems[0], elems[1]);
        }

        if (invalidData) {
            Log.e("parseQueryValuePairs", "encoding error");
        }

        return map;
    }

    public static synchronized void setSavedMediaStoreDate(long dateUnix) {
        if (dateUnix > Integer.MAX_VALUE) {
            // ignore dates that do not fit in an int
            return;
        }

        if (EyeFiAndroid.savedMediaStoreDate != dateUnix) {
            long maxId = MediaManager.queryImageMaxId();

            SharedPreferences preferences = EyeFiAndroid.mContext.getSharedPreferences("eyefi",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("mediastore_date", dateUnix);
            editor.putLong("mediastore_max", maxId);
            editor.commit();
        }

        EyeFiAndroid.savedMediaStoreDate = dateUnix;
    }

    public static synchronized long getSavedMediaStoreDate() {
        // lazy load
        if (EyeFiAndroid.savedMediaStoreDate == -1) {
            SharedPreferences preferences = EyeFiAndroid.mContext.getSharedPreferences("eyefi",
                    Context.MODE_PRIVATE);
            EyeFiAndroid.savedMediaStoreDate = preferences.getLong("mediastore_date", -1);
        }
        return EyeFiAndroid.savedMediaStoreDate;
    }

    public static synchronized long getSavedMediaStoreMaxId() {
        SharedPreferences preferences = EyeFiAndroid.mContext.getSharedPreferences("eyefi",
                Context.MODE_PRIVATE);
        return preferences.getLong("mediastore_maxid", -1);
    }

    public static final String doHttpRequest(String url) {
        String body = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                body = EntityUtils.toString(entity);
            }
        }
        catch (Exception e) {
            body = null;
        }

        return body;
    }

    /**
     * Remove all user authentication preference settings once the account
     * deletion call succeeded or the access token was rejected.
     */
    public static void onDeauth(IEyeFiApiResponse response) {
        boolean showError = false;

        if (response.hasError()) {
            switch (response.getError().getErrorCode()) {
                case 6:
                    break; // ignore error
                default:
                    showError = true;
            }
        }

        if (showError) {
            Log.e(TAG, "logout API call failed " + response.getError());
        }
        else {
            BaseActivity.removeAuthParameters(EyeFiAndroid.mContext);
        }
    }

    public static class DeAuthTask extends AsyncTask<Object, Void, IEyeFiApiResponse> {
        @Override
        protected IEyeFiApiResponse doInBackground(Object... args) {
            IUserService userService = (IUserService)args[0];
            return userService.deleteUser();
        }

        @Override
        protected void onPostExecute(IEyeFiApiResponse response) {
            EyeFiAndroidUtils.onDeauth(response);
        }
    }

    /**
     * Delete the account at the server and clear all local account data.
     * 
     * @param ctx current context
     */
    public static final void removeAccount(Context ctx) {

        Log.i(TAG, "Deleting account: cleanup app vars");

        // remove from system
        {
            EyeFiAndroid app = (EyeFiAndroid) EyeFiAndroid.mContext;
            DeAuthTask deAuthTask = new DeAuthTask();
            deAuthTask.execute(app.getApiService().getUserService());
        }

        SharedPreferences preferences = ctx.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
        // ServerUpload
        IDao dao = new SqlServerUploadDao();
        dao.initialize(ctx);
        dao.clearAll();
        dao.close();
        
        // DeviceUpload
        dao = new SqlDeviceUploadDao();
        dao.initialize(ctx);
        dao.clearAll();
        dao.close();
        
        // Profile
        dao = new SqlProfileDao();
        dao.initialize(ctx);
        dao.clearAll();
        dao.close();
        
        // Device
        dao = new SqlDeviceDao();
        dao.initialize(ctx);
        dao.clearAll();
        dao.close();
        
        // Wifi
        dao = new SqlWifiDao();
        dao.initialize(ctx);
        dao.clearAll();
        dao.close();
        
        // turn everything off
        Intent stop = new Intent();
        stop.setAction("fi.bralanor.android.events.EyeFiMediaStopServices");
        ctx.sendBroadcast(stop);
    }

    /**
     * Determine if input string is a number. Used to determine if this is an
     * MFA-era or mobi activation code.
     * 
     * @param str code to check
     * @return true if the string consists of digits only
     */
    public static boolean isNumeric(String str) {
        return str.matches("\\d*");
    }

    /**
     * Validate MFA-era luhn check code.
     * 
     * @param code numeric code
     * @return true if the luhn checksum is valid
     */
    public static boolean validateActivationCode(String code) {
        boolean valid = false;
        if (code.length() != 0) {
            int digitSum = 0;
            boolean multiplyByTwo = false;
            for (int i = code.length() - 1; i >= 0; i--) {
                int c = Integer.parseInt(code.substring(i, i + 1));
                if (multiplyByTwo) {
                    c = c * 2;
                }
                multiplyByTwo = !multiplyByTwo;
                if (c > 9) {
                    c -= 9;
                }
                digitSum += c;
            }
            if ((digitSum % 10) == 0) {
                valid = true;
            }
        }
        return valid;
    }

    public static boolean validateMobiCode(String code) {
        boolean valid = true;
        MobiDecoderRing ring = new MobiDecoderRing();
        int ret = ring.decodeKey(code);
        if (ret < 0) {
            valid = false;
        }

        return valid;
    }

    /**
     * Determine if the input string is numeric, in which case use the luhn
     * validator, otherwise the mobi decoder.
     * 
     * @param str code to validate
     * @return true if valid
     */
    public static boolean validateCode(String str) {
        boolean valid = false;

        if (isNumeric(str)) {
            valid = validateActivationCode(str);
        }
        else {
            valid = EyeFiAndroidUtils.validateMobiCode(str);
        }

        return valid;
    }

    /**
     * Get MediaStore provider query uri based on type.
     * 
     * @param type Eye-Fi media type
     * @return video uri for type 2, image uri otherwise
     */
    public static final Uri getProviderUri(char type) {
        Uri uri;
        switch (type) {
            case '\u0002':
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case '\u0001':
            default:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
        }
        return uri;
    }

    public static final void insertDevice(Device device) {
        IDeviceDao deviceDao = new SqlDeviceDao();
        deviceDao.initialize(EyeFiAndroid.mContext);
        deviceDao.insertOrUpdate(device);
        deviceDao.close();
    }

    /**
     * Ensure we have a wifi fingerprint for this device using the Eye-Fi SoftAP
     * protocol.
     */
    public static final void addSoftAPNetwork(Device device) {

        String mac = device.getMac();

        String ssid = String.format("Eye-Fi Card %s", mac.replaceAll("-", "").substring(6, 12));
        String bssid = mac;
        String password = device.getSoftAPPassphrase(); // use device passphrase
        APConnect.addNetwork(ssid, bssid, password, true);
    }

    public static final void notifyNewPairedDevice(Context context, Device device) {
        // notify manager of new device connected
        Intent intent = new Intent("fi.bralanor.android.EYEFI_PAIRED_DEVICE");
        intent.putExtra("fi.bralanor.android.EYEFI_PAIRED_DEVICE_MAC", device.getMac());
        context.sendBroadcast(intent);
    }

    /**
     * Copy the given file (appending to the destination) and keep its
     * modification date
     * 
     * @param srcFile source file
     * @param dstFile destination file
     * @return true if copied
     */
    public static boolean copyFile(File srcFile, File dstFile) {

        boolean success = false;
        FileOutputStream fos = null;
        FileInputStream fis = null;

        try {
            fos = new FileOutputStream(dstFile, true);
            FileChannel dstChannel = fos.getChannel();

            fis = new FileInputStream(srcFile);
            FileChannel srcChannel = fis.getChannel();

            long size = srcFile.length();
            long nBytes = srcChannel.transferTo(0, size, dstChannel);

            Log.i(TAG, "Wrote " + nBytes + " bytes, set modified date");
            long time = srcFile.lastModified();
            dstFile.setLastModified(time);

            success = true;

        }
        catch (IOException e) {
            Log.e(TAG, "Unable to copy " + srcFile.getAbsolutePath() + " to "
                    + dstFile.getAbsolutePath());
            e.printStackTrace();

        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException ioError) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException ioError) {
                }
            }
        }
        return success;
    }
    
    public static boolean moveFile(File srcFile, File dstFile) {
        boolean moved = false;
        
        try {
            // attempt a simple rename to be quick
            moved = srcFile.renameTo(dstFile);
        } catch (SecurityException s) {
            Log.e("moveFile", "cannot rename due to security restrictions");
        }
        catch (Throwable t) {
            Log.e("moveFile", "rename failed");
        }
        
        if (moved == false) {
            // forced to do a slow copy operation
            moved = copyFile(srcFile, dstFile);
            if (moved == true) {
                // complete the move
                srcFile.delete();
            }
            else {
                Log.e("moveFile", "unable to copy from " + srcFile.getAbsolutePath() + " to " + dstFile.getAbsolutePath());
            }
        }
        return moved;
    }
    
    /**
     * Move file to new destination
     * 
     * @param src path of source file
     * @param dst path of destination file
     * @return absolute path of destination file (dst), or null on failure.
     */
    public static final String moveFile(String src, String dst) {
        // Use simple rename.
        String execMsg = null;

        if (src == null || dst == null) {
            return execMsg;
        }

        String move = "Moving file from " + src + " to " + dst;
        Log.i(TAG, move);
        File to = new File(dst);
        File from = new File(src);
        boolean success = false;

        try {
            success = (from.exists() ? from.renameTo(to) : false);
        }
        catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }

        if (success) {
            execMsg = to.getAbsolutePath();
        }

        return execMsg;
    }

    /**
     * Note: does not recurse into sub directories
     * 
     * @param src absolute path of source dir
     * @param dst absolute path of destination dir
     * @return false if the source could not be listed, true otherwise
     */
    public static boolean moveContents(String src, String dst) {

        boolean finished = true;

        FileFilter fileFilter = new FileFilter() {
            @Override
            public final boolean accept(File pathname) {
                return pathname.isFile();
            }
        };

        File directory = new File(src);
        File[] files;

        try {
            files = directory.listFiles(fileFilter);
        }
        catch (IllegalStateException e) {
            String sdcardError = "Filesystem error listing cache files";
            Log.e(TAG, sdcardError);
            return !finished;
        }

        if (files == null || files.length == 0) {
            return finished;
        }

        for (int i = 0; i < files.length; i++) {
            File destFile = new File(dst + "/" + files[i].getName());
            String move = "moving " + files[i].getName() + " to " + destFile.getAbsolutePath();
            if (EyeFiAndroidUtils.copyFile(files[i], destFile)) {
                files[i].delete();
            }
        }

        return finished;
    }

    public static final boolean deleteFile(File file) {
        boolean deleted = false;
        try {
            deleted = file.delete();
        }
        catch (SecurityException e) {
        }
        return deleted;
    }

    /**
     * Delete all plain files of the given directory.
     * 
     * @param path absolute path of directory
     * @param names file names compared against each file
     */
    public static void cleanDirectory(String path, String[] names) {
        File directory = new File(path);
        if (directory.exists() || directory.isDirectory()) {
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public final boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            if (files != null) {
                for (File file : files) {
                    for (int i = 0; names != null && i < names.length; i++) {
                        file.getName().equals(names[i]);
                    }
                    deleteFile(file);
                }
            }
        }
    }

    public static boolean haveLoginInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
        String login = preferences.getString("login", "");
        String password = preferences.getString("password", "");
        return login.length() != 0 && password.length() >= 6;
    }

    /**
     * Remove local wifi config based on given mac. mac should be dash
     * delimited.
     * 
     * @param mac bssid of the network
     * @return true if the stored network was deleted
     */
    public static boolean removeWifiAP(String mac) {
        IWifiDao wifiDao = new SqlWifiDao();
        wifiDao.initialize(EyeFiAndroid.mContext);
        
        WifiConfiguration detail = wifiDao.getNetwork(null, mac); 
        boolean deleted = wifiDao.delNetworkByBSSID(mac.replaceAll(":", "-"));
        wifiDao.close();
        
        // remove configuration from android system if present
        if (detail != null && detail.SSID != null) {
            APConnect apConnect = new APConnect(EyeFiAndroid.mContext);
            apConnect.removeAPConfigurationBySSID(detail.SSID);
            apConnect.close();
        }
        return deleted;
    }

    /**
     * Set up SoftAP with given code.
     * 
     * @param context current context
     * @param code mobi activation code
     * @return true if added
     */
    public static boolean addMobiAccount(Context context, String code) {
        boolean added = false;

        boolean valid = EyeFiAndroidUtils.validateMobiCode(code);
        if (valid) {
            MobiDecoderRing ring = new MobiDecoderRing();
            ring.decodeKey(code);
            String mac = ring.getMac();
            long entropy = ring.getEntropy();

            Device device = new Device();
            device.setMac(mac);
            device.setType(5);
            device.setSoftAPPassphrase(code);

            device.setBrand("MOBI");

            device.setUploadKey("00000000000000000000000000000000");
            EyeFiAndroidUtils.insertDevice(device);
            EyeFiAndroidUtils.addSoftAPNetwork(device);

            SharedPreferences preferences = context.getSharedPreferences("eyefi",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("mobiDeviceAdded", true);
            editor.commit();

            EyeFiAndroid.mobiCardRegistered = true;
            EyeFiAndroid.startMediaService();
            
            Intent start = new Intent("fi.bralanor.android.events.EyeFiMediaStartServices");
            EyeFiAndroid.mContext.getApplicationContext().sendBroadcast(start);

            goHome(context);

            FlurryAgent.logEvent("MobiActivation");
            MobiActivation mobiActivation = new MobiActivation(mac, entropy);
            mobiActivation.setPriority(Thread.MIN_PRIORITY);
            mobiActivation.setName("MobiActivation");
            mobiActivation.start();
            added = true;
        }

        return added;
    }

    /**
     * Process as activation or mobi key (or neither).
     * 
     * Side Effects: notifies user of success or failure of the key.
     * 
     * @param c activity
     * @param user_codes generation key entered
     * @return generation code was handled
     */
    static public boolean processActivationKey(Context c, String user_codes) {

        boolean handled = false;

        if (user_codes != null && user_codes.length() != 0) {

            if (EyeFiAndroidUtils.isNumeric(user_codes)) {

                String mfaHashCode = user_codes;

                boolean success = EyeFiAndroidUtils.validateActivationCode(mfaHashCode);
                if (success) {
                    Intent intent = null;

                    if (EyeFiAndroid.x2_user) {
                        if (EyeFiAndroid.unregistered) {
                            String mfaNeedLogin = c.getString(R.string.mfaMustLogin);
                            Toast.makeText(c, mfaNeedLogin, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        intent = new Intent(c, AddDeviceActivity.class);
                    }
                    else {
                        // send us to create account screen
                        intent = new Intent(c, CreateAccountActivity.class);
                    }
                    intent.putExtra("mfa_code", mfaHashCode);
                    c.startActivity(intent);
                    String entered = c.getString(R.string.mfaCodeEntered);
                    Toast.makeText(c, entered, Toast.LENGTH_SHORT).show();
                    return true;
                }
                else {
                    String invalidMFA = c.getString(R.string.mfaCodeInvalid);
                    Toast.makeText(c, invalidMFA, Toast.LENGTH_LONG).show();
                }

            }
            // assume mobi SoftAP activation code.
            handled = EyeFiAndroidUtils.addMobiAccount(c, user_codes);
        }

        return handled;
    }

    /**
     * Check if a geo tag already exists on the image.
     * 
     * @param path file path
     * @param type media type, only 1 (image) is checked
     * @return geo tag or null if there is no valid tag
     */
    public static GeoTag getExistingGeoTag(String path, int type) {
        GeoTag existingGeoTag = null;

        if (type == 1) {

            GeoTag geotag = ExifUtils.getGeoLocation(path);
            if (geotag != null) {
                if (geotag.lat == 0 || geotag.lng == 0
                        || "NaN".equals(String.valueOf(geotag.lat))
                        || "NaN".equals(String.valueOf(geotag.lng))) {
                    String failed = "Geotag is not set or invalid";
                    Log.i(TAG, failed);
                }
                else {
                    String success = "Photo has geo tag: lat: "
                            + String.valueOf(geotag.lat) + " lng: " + String.valueOf(geotag.lng);
                    Log.i(TAG, success);

                    existingGeoTag = geotag;
                }
            }
        }

        return existingGeoTag;
    }

    private static final Uri getMediaUri(Long id, MimeType type) {
        Uri uri = null;
        if (id == null) {
            return uri;
        }

        Long item_id = MimeType.decodeFileId(id, type);
        String decoded = "Decoded id=" + item_id + ", type= " + (int) type.type;

        if ('\u0001' == type.type) {
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + item_id);
        }
        else if ('\u0002' == type.type) {
            uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ""
                    + item_id);
        }
        else {
            String error = "Invalid provider type, default to image: " + type.type;
            Log.e(TAG, error);
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""
                    + item_id);
        }

        return uri;
    }

    /**
     * Build intent for sharing one or more photos.
     * 
     * @param ids encoded media store ids
     * @param filename file name used to infer the mime type of a single item
     * @return intent or null
     */
    public static final Intent getShareIntent(final List<Long> ids, final String filename) {

        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (ids.size() == 1) {
            MimeType type = new MimeType();
            Uri uri = getMediaUri(ids.remove(0), type);
            if (uri == null) {
                return null;
            }

            intent.setAction(android.content.Intent.ACTION_SEND);

            String defaultMime = "image/unknown";
            String mime = defaultMime;

            if (filename != null) {
                mime = EyeFiMediaInfo.getMimeTypeFromPath(filename);
                if (mime == null) {
                    if ('\u0001' == type.type) {
                        mime = "image/jpeg";
                    }
                    else if ('\u0002' == type.type) {
                        mime = "video/*";
                    }
                }
            }

            intent.setType(mime);
            String add = "Add uri: " + uri.toString();
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else if (ids.size() > 1) {
            MimeType type = new MimeType();
            ArrayList<Uri> uris = new ArrayList<Uri>();
            int imageCount = 0, videoCount = 0;

            for (Long id : ids) {
                Uri uri = getMediaUri(id, type);
                if ('\u0001' == type.type) {
                    imageCount++;
                }
                else if ('\u0002' == type.type) {
                    videoCount++;
                }

                if (uri != null) {
                    String add = "AddMultiple uris: " + uri.toString();
                    // don't bother with item not found
                    uris.add(uri);
                }
            }

            intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);

            if (imageCount > 0 && videoCount > 0) {
                intent.setType("*/*");
            }
            else if (imageCount > 0) {
                intent.setType("image/*");
            }
            else if (videoCount > 0) {
                intent.setType("video/*");
            }
            else {
                intent.setType("*/*");
            }
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }

    public static long perfStart() {
        return System.currentTimeMillis();
    }

    public static long perfStop(long start, String tag) {
        long end = System.currentTimeMillis();
        long ms = end - start;

        if (tag != null) {
        }

        return ms;
    }

    public static void newAppAvailableDialog(final Context context) {
        String newAppDialogTitle = context.getResources().getString(R.string.newAppDialogTitle);
        String newAppDialogMsg = context.getResources().getString(R.string.newAppDialogMsg);
        String showMeBtnMsg = context.getResources().getString(R.string.showMe);
        String laterBtnMsg = context.getResources().getString(R.string.notNow);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(newAppDialogTitle);

        builder.setMessage(newAppDialogMsg)
                .setCancelable(false)
                .setPositiveButton(showMeBtnMsg, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.eyefi.android.mobi"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            Log.w(TAG, "Android Market not available");
                        }
                    }
                })
                .setNegativeButton(laterBtnMsg, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                        SharedPreferences preferences = context.getSharedPreferences("eyefi",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("new_app_no_thanks", true);
                        editor.commit();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }
}
