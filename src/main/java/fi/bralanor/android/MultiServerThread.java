package fi.bralanor.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IFirmwareDao;
import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlFirmwareDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;
import fi.bralanor.android.domain.EyeFiStorage;
import fi.bralanor.android.domain.Firmware;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.GeoTag;
import fi.bralanor.android.utils.GpsInfo;
import fi.bralanor.android.utils.ImageUtils;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.api.domain.Device;
import fi.bralanor.card.EyeFiCardUpload;
import fi.bralanor.card.receiver.EyeFiCardReceiver;
import fi.bralanor.card.receiver.FirmwareInfo;
import fi.bralanor.card.receiver.IEyeFiCardConfigProvider;
import fi.bralanor.card.receiver.IEyeFiCardConnection;
import fi.bralanor.card.receiver.IEyeFiCardDuplicateThreadResponder;
import fi.bralanor.card.receiver.IEyeFiCardMediaRecipient;
import fi.bralanor.card.receiver.IEyeFiCardUploadDao;
import fi.bralanor.card.receiver.IEyeFiFirmwareDownload;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class MultiServerThread extends Thread implements IEyeFiCardConfigProvider, IEyeFiCardConnection,  IEyeFiCardDuplicateThreadResponder, IEyeFiCardMediaRecipient, IEyeFiCardUploadDao, IEyeFiFirmwareDownload {
  private EyeFiCardReceiver receiver;
  private String logTag = MultiServerThread.class.getSimpleName();
  private boolean running = true;
  private Socket socket = null;
  private Handler handler = null;
  private Runnable resultsRunnable = null;
  private int uploadId = 0;
  private static int threadCounter = 0;
  private final EyeFiStorage storage = new EyeFiStorage(EyeFiAndroid.mContext);
  private static Object outputLock = new Object();
  private final int threadId;
  public Device lastDevice = null;
  private long  lastErrorTime = 0L;
  DataOutputStream output;
  public MasterServerThread masterThread;
  private boolean finished = false;

  public MultiServerThread(Socket socket, int newId, MasterServerThread inMaster) {
    super("MultiServerThread");
    this.socket = socket;
    this.threadId = newId;
    this.logTag += "[" + newId + "]:";
    this.masterThread = inMaster;
  }

  public void setHandler(Handler h) {
    this.handler = h;
  }

  public void setResultsRunnable(Runnable r) {
    this.resultsRunnable = r;
  }

  public void setUploadId(int id) {
    uploadId = id;
  }

  public int getUploadId() {
    return uploadId;
  }

  public void shouldStop() {
    running = false;
  }

  public final int rxState() {
    return (receiver != null)? receiver.rxState(): 0;
  }

  public String getThreadSignature() {
    return (receiver != null)? receiver.getFileSignature(): null;
  }

  public int getThreadId() {
    return threadId;
  }

  public void forceCleanup() {
    running = false;
    if (receiver != null) {
      receiver.finish();
    }
  }

  public EyeFiCardReceiver getEyeFiCardProtocol() {
    EyeFiCardReceiver proto =  new EyeFiCardReceiver();
    proto.setCardConfigProvider(this);
    proto.setCardUploadDao(this);
    proto.setCardMediaRecipient(this);
    proto.setCardConnection(this);
    proto.setUploadId(uploadId);
    proto.setDuplicateThreadResponder(this);
    proto.setFirmwareDownload(this);
    proto.setThreadId(threadId);
    return proto;
  }

  @Override
  public void run() {
    try {
      output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    } catch (IOException ex) {
      try {
        socket.close();
      } catch (IOException e) {
        Log.e(logTag, "socket close failed");
      }
      masterThread.removeThread(this);
      return;
    }

    try {
      int timeout = 15;
      int seconds = 1000 * timeout;
      socket.setSoTimeout(seconds); //soTimeout is the read() timeout value.
      socket.setTcpNoDelay(true);
      socket.setSoLinger(true, 10); //Wait for 10 secs after close to exit for the client to receive all of the data
    } catch (SocketException e) {
      e.printStackTrace();
    }
    InputStreamReader input;
    DataInputStream inputStream;
    try {
      input = new InputStreamReader(socket.getInputStream());
      inputStream = new DataInputStream(socket.getInputStream());
    } catch (IOException ex) {
      try {
        output.close();
      } catch (IOException e) {
        Log.e(logTag, "Unable to close: " + e.getMessage());
      }
      try {
        socket.close();
      } catch (IOException e) {
        Log.e(logTag, "socket close failed");
      }
      masterThread.removeThread(this);
      return;
    }
    int bufferSize = 4096;
    byte[] myBuf = new byte[bufferSize];
    try {
      while ((!interrupted()) && running) {
        int bytesRead;
        while( (bytesRead = inputStream.read(myBuf)) != -1) {
          if (receiver == null) {
            try {
              socket.setSoTimeout(90000); //soTimeout is the read() timeout value.
             } catch (SocketException e) {
              // keep the previous timeout
            }
            receiver =  getEyeFiCardProtocol();
            receiver.initialize();
          }
          String result = receiver.processRawReceivedData(myBuf, bytesRead);
          if (result == null) {
            // Bad things
            receiver.cleanup();
            running = false;
            break;
          } else if (!result.equals("")) {
            output.writeBytes(result);
            output.flush();

            receiver.cleanup();
          }

          int state = receiver.getUploadState();
          if ((state == 128) || (state == -1)) {
            running = false;
            break;
          }
          if (!running)
            break;
        }
        running = false;
      }
    } catch (java.io.IOException e) {
      // connection closed or timed out
    }
    // clear the interrupt status so the wait below is not cut short
    interrupted();

    try {
        output.flush();
    } catch (IOException e) {
      Log.e(logTag, "Unable to flush: " + e.getMessage());
    }

    try {
      synchronized(this) {
        this.wait(10000);
      }
    } catch (InterruptedException e) {
    }
    try {
      output.close();
    } catch (IOException e) {
      Log.e(logTag, "Unable to close: " + e.getMessage());
    }
    try {
      input.close();
    } catch (IOException e) {
      Log.e(logTag, "reader close failed");
    }
    try {
      inputStream.close();
    } catch (IOException e) {
    }
    try {
      socket.close();
    } catch (IOException e) {
      Log.e(logTag, "socket close failed");
    }
    if (receiver != null) {
      receiver.cleanup();
      receiver.finish();
      receiver = null;
    }
    masterThread.removeThread(this);
    Log.i(logTag, "Exiting");
  }

  /**
   * Get the uploadKey associated with this Card
   * @param mac MAC address of the Card
   * @return The uploadKey or null if no device matches
   */
  @Override
  public String getUploadKey(String mac) {
    String key = null;
    IDeviceDao daoObj = new SqlDeviceDao();
    daoObj.initialize(EyeFiAndroid.mContext);
    Device d = daoObj.getDevice(mac);
    daoObj.close();
    lastDevice = d;
    if (d != null) {
      key = d.getUploadKey();
    } else {
      Log.e(logTag, "No matching device for mac: " + mac);
    }
    return key;
  }
  /**
   * Get the transfer mode associated with the Card
   * @param mac MAC address of the Card
   * @return transfer mode
   */
  @Override
  public Integer getTransferMode(String mac) {
    return  (lastDevice == null) ? 0 : lastDevice.getMode();
  }
  @Override
  public Long getTransferModeTimestamp(String mac) {
    return (lastDevice == null) ? 0L : (long)lastDevice.getTimestamp();
  }

  public Integer getEndlessMemoryEnable(String mac) {
    return 0;
  }

  public Integer getEndlessMemoryThreshold(String mac) {
    return 20;
  }

  public Integer getSyncMode(String mac, Integer syncPolicy) {
     return 0;
  }

  public void cardProductFeatures(String mac, Integer feature) {
    if (feature == null)
      Log.e(logTag, "Invalid product features: " + mac);
  }


  public Device getDevice(String mac) {
    Device d = null;
    IDeviceDao daoObj = new SqlDeviceDao();
    daoObj.initialize(EyeFiAndroid.mContext);
    d = daoObj.getDevice(mac);
    daoObj.close();
    return d;
  }

  @Override
  public void setProcessingTime(long processingTime) {
    if (processingTime > 90) {
      try {
        socket.setSoTimeout(3600000); //1 hr
      } catch (SocketException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onErrorFromStartSession(int errorCode) {
    if (errorCode == 1001) {
      boolean connected = ConnectivityTask.isEyefiCardConnected(EyeFiAndroid.mContext);
      if (connected) {
        long millis = System.currentTimeMillis();
        if (((lastErrorTime  + 60000L) < millis) && (this.handler != null)) {
          lastErrorTime  = millis;
          Log.e(logTag, "Eye-Fi card access denied or invalid key");
          String err = EyeFiAndroid.mContext.getString(R.string.accessDeniedInvalidKeyDetails);
          Message msg = handler.obtainMessage(1, err);
          handler.removeMessages(1);
          handler.sendMessage(msg);
        }
      }
    }
  }

  /**
   * The Eye-Fi card reported a credential mismatch; remove it from the wifi config list
   * @param mac MAC address of the Card
   */
  @Override
  public void credentialMismatch(String mac) {
      Log.e(logTag, "Eye-Fi Card credential mismatch - removing card from wifi config list");
      IWifiDao daoObj = new SqlWifiDao();
      daoObj.initialize(EyeFiAndroid.mContext);
      if (!daoObj.delNetworkByBSSID(mac))
        Log.e(logTag, "Delete of network not found: " + mac);
      daoObj.close();
  }

  /**
   * Check if there is enough space before providing upload destination
   * @return True if enough free space
   */
  @Override
  public final boolean spaceAvailable(long amount) {
    boolean result = true;
    if (EyeFiAndroid.isSdcardMounted()) {
      int ret = EyeFiAndroidUtils.isStorageSpaceAvailable(Math.max(amount, 10485760L));
      result = (ret != 0);
    }
    return result;
  }

  /**
   * Get an upload.  To match the upload, use the File SIGnature (fileSig)
   * @param fileSig The File Signature of an existing upload
   * @return The actual upload
   */
  @Override
  public final EyeFiCardUpload getUpload(String fileSig) {
    return masterThread.getUpload(fileSig);
  }

  /**
   * Add an upload for access by other threads
   * @param upload Upload to add
   * @return True on success
   */
  @Override
  public final boolean addUpload(EyeFiCardUpload upload) {
    return masterThread.addUpload(upload);
  }

  /**
   * Update an existing upload.
   * @param upload Upload to update
   */
  @Override
  public final void updateUpload(EyeFiCardUpload upload) {
    masterThread.updateUpload(upload);
  }
  static final class MediaSaveResult {
      long fileId;
      GpsInfo gpsInfo;
      GeoTag geoTag;
      boolean geoTagWritten;
  }

  private MediaSaveResult saveMediaFile(File mediaFile, final int mediaType, GeoTag geoTag) {
    MediaSaveResult msr = null;
    boolean saved = false;
    ContentResolver contentResolver = null;
    Context cxt = EyeFiAndroid.mContext;
    contentResolver = cxt.getContentResolver();

    String mediaDir  = EyeFiMediaInfo.getOutputFilePath(mediaType, 0);
    Log.i(logTag, "finalMediaFilePath = " + mediaDir);
    File destinationFile = null;
    synchronized(outputLock) {
      destinationFile = EyeFiMediaInfo.getUniqueOutputFile(mediaDir, mediaFile.getName());
      if (!EyeFiAndroidUtils.moveFile(mediaFile, destinationFile)) {
        Log.e(logTag, "Unable to rename file");
        return msr;
      }
      saved = true;
    }
    long dateLong = destinationFile.lastModified();
    long destinationLastModified = dateLong;
    long timeTaken = 0L;

    if (mediaType == 1) { // image
      timeTaken = ExifUtils.getDateTakenMillis(destinationFile.getAbsolutePath());
      Calendar c = Calendar.getInstance();
      c.setTimeZone(TimeZone.getTimeZone("GMT"));
      c.setTimeInMillis(timeTaken);
      c.setTimeZone(TimeZone.getDefault());
      if (c.get(Calendar.YEAR) > 1990) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z");
        Log.i(logTag, "EXIF date: " + sdf.format(c.getTime()));
      } else
        timeTaken = destinationLastModified;
    } else {
      timeTaken = destinationLastModified;
    }

    GpsInfo gpsInfo = null;
    if (geoTag == null)
      gpsInfo = ((EyeFiAndroid)EyeFiAndroid.mContext).getGpsTagging(timeTaken);

    final ContentValues values = new ContentValues();
    values.put("_display_name", destinationFile.getName());
    values.put("description", "Effortlessly uploaded by Eye-Fi");
    values.put("title", destinationFile.getName()); //title same as name
    values.put("_data", destinationFile.getAbsolutePath());
    Log.i(logTag, "Insert image @ " + destinationFile.getAbsolutePath());
    Uri insertUri = null;
    RxUploadInfo tx = new RxUploadInfo();
    String mediaMimeType = "image/jpeg";
    msr = new MediaSaveResult();
    msr.geoTagWritten = false;
    if (saved) {
      if (mediaType == 2) { // video
        mediaMimeType = "video/eye-fi";
        values.put("datetaken", Long.valueOf(timeTaken));
        values.put("_size", destinationFile.length());
        if ((gpsInfo != null) && EyeFiAndroid.getGpsEnable()) {
          values.put("latitude", Double.valueOf(gpsInfo.lat));
          values.put("longitude", Double.valueOf(gpsInfo.lng));
        }
        else if (geoTag != null){
          values.put("latitude", Double.valueOf(geoTag.lat));
          values.put("longitude", Double.valueOf(geoTag.lng));
        }
        values.put("mime_type", mediaMimeType);
        insertUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      } else { // Image
        if (mediaType == 4) { // RAW
          mediaMimeType = "image/eye-fi";
          if (gpsInfo != null) {
            values.put("latitude", Double.valueOf(gpsInfo.lat));
            values.put("longitude", Double.valueOf(gpsInfo.lng));
          }
        } else {
          // A GeoTag from the camera takes precedence over the phone GPS
          if (((geoTag != null) && ((geoTag.lng != 0.0) || (geoTag.lat != 0.0))) || ((gpsInfo == null) || !EyeFiAndroid.getGpsEnable())) {
            if (geoTag != null) {
              values.put("latitude", Double.valueOf(geoTag.lat));
              values.put("longitude", Double.valueOf(geoTag.lng));
              values.put("_size", destinationFile.length());
            }
          }
          else {
            Location locForExif = new Location("Phone GPS");
            locForExif.setLongitude(gpsInfo.lng);
            locForExif.setLatitude(gpsInfo.lat);
            locForExif.setAltitude(gpsInfo.alt);
            values.put("latitude", Double.valueOf(gpsInfo.lat));
            values.put("longitude", Double.valueOf(gpsInfo.lng));
            msr.geoTagWritten = ExifUtils.setGeoLocation(destinationFile.getAbsolutePath(), locForExif);
            values.put("_size", destinationFile.length());
            try {
              destinationFile.setLastModified(destinationLastModified);
            } catch (SecurityException e) {
              Log.e(logTag, "Security exception");
            } catch (IllegalArgumentException e) {
              Log.e(logTag, "IllegalArgumentException");
            }
          }
          values.put("orientation", Integer.valueOf(ExifUtils.getOrientation(destinationFile.getAbsolutePath())));
        }
        values.put("datetaken", Long.valueOf(timeTaken));
        values.put("mime_type", mediaMimeType);
        insertUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      }
      long fileId =  ContentUris.parseId(insertUri);
      switch (mediaType) {
        case 1:
          ImageUtils.addToMediaCache(fileId, destinationLastModified / 1000, '\u0001');
          break;
        case 2:
          ImageUtils.addToMediaCache(fileId, destinationLastModified / 1000, '\u0002');
          break;

        case 4:
          final String ext = EyeFiMediaInfo.getExtension(destinationFile.getName());
          if (EyeFiMediaInfo.isPDF(ext)) {
            int result = ImageUtils.pdfCacheThumb(fileId, destinationLastModified, destinationFile.getAbsolutePath(), destinationFile.getName());
            if (result == 0) {
              // Fake raw file, set mime type to image/pdf
              ContentValues origValues = new ContentValues();
              String where = MediaStore.Images.Media._ID + "=" + fileId;
              origValues.put("mime_type", "image/pdf");
              long origId = MimeType.encodeFileId(fileId, '\u0001');
              String fullPath = EyeFiMediaInfo.getRawFullImage(origId);
              int orientation = ExifUtils.getOrientation(fullPath);
              if (orientation != 0) {
                origValues.put("orientation", Integer.valueOf(orientation));
                EyeFiAndroid.mediaMgr.setForceUpdate();
              }
              contentResolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, origValues, where, null);
              ImageLoader.flushImage(origId);
            }
          } else {
            int result = ImageUtils.rawCacheThumb(fileId, destinationLastModified, destinationFile.getAbsolutePath(), destinationFile.getName());
            if (result == 0) {
              ContentValues origValues = new ContentValues();
              String where = MediaStore.Images.Media._ID + "=" + fileId;
              origValues.put("mime_type", "image/raw");
              long origId = MimeType.encodeFileId(fileId, '\u0001');
              String fullPath = EyeFiMediaInfo.getRawFullImage(origId);
              int orientation = ExifUtils.getOrientation(fullPath);
              if (orientation != 0) {
                origValues.put("orientation", Integer.valueOf(orientation));
                EyeFiAndroid.mediaMgr.setForceUpdate();
              }
              contentResolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, origValues, where, null);
              ImageLoader.flushImage(origId);
            }
          }
          break;
      }
      //Add the media file to the MediaProvider database
      cxt.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertUri));

      tx.setFileId(fileId);
      tx.setId(uploadId);
      tx.setMediaType(mediaType);

      tx.setMimeType(mediaMimeType);
      tx.setComplete(true);
      tx.setStatusCode(0);
      tx.setPercent(100);
      tx.setPath(destinationFile.getAbsolutePath());
      tx.setFileName(destinationFile.getName());
      onFinishUpload(tx, true);
      msr.geoTag = geoTag;
      msr.gpsInfo = gpsInfo;
      msr.fileId = fileId;
    }
    return msr;
  }

  /**
   * Upload has been completed. Move the received file to its destination.
   * Flags:
   *	2	Online delivery
   *	4	Desktop delivery, save to the sdcard
   *	8	With Eye-Fi View
   *
   * @param upload The card upload
   * @param mediaFile Incoming file
   * @param eventLogFile Event log of the upload, or null
   * @param flags Delivery flags
   * @return False if the file could not be saved
   */
  @Override
  public boolean takeDelivery(EyeFiCardUpload upload, String mediaFile, String eventLogFile, int flags) {
      Context cxt = EyeFiAndroid.mContext;
      File mediaFileObj = new File(mediaFile);
      String ext = "";
      if (mediaFile.lastIndexOf('.') >= 0)
          ext = mediaFile.substring(mediaFile.lastIndexOf('.') + 1);
      int mediaType = EyeFiMediaInfo.getMediaType(ext);
      int deliveryFlags = flags & 14;
      String mode = "no";
      if (deliveryFlags == 6)
          mode = "online and desktop";
      else if ((deliveryFlags & 2) != 0)
          mode = "online-only";
      else if ((deliveryFlags & 4) != 0)
          mode = "desktop-only";
      String viewInfo = ((deliveryFlags & 8) != 0) ? " with Eye-Fi View" : "";
         String logFileInfo = "";
         if (eventLogFile != null) {
           logFileInfo = " (event log \"" + eventLogFile + "\")";
         }
         Log.i(logTag, "Taking \"" + mediaFile + "\"\n" + "   for " + mode +	" delivery" + viewInfo + logFileInfo);

         GeoTag geoTag = EyeFiAndroidUtils.getExistingGeoTag(mediaFileObj.getAbsolutePath(),  mediaType);

         if (eventLogFile != null) {
           EyeFiStorage store =  new EyeFiStorage(EyeFiAndroid.mContext);
           String logStorage = store.getEventLogDir();
           if ((logStorage != null) && (geoTag == null)) {
             String eventLogFileName = logStorage + upload.getMac() + "-" + mediaFileObj.getName() + ".log";
             File eventLogDest = new File(eventLogFileName);
             File eventLogSrc = new File(eventLogFile);
             if (isWithinDirectory(new File(logStorage), eventLogDest)) {
               eventLogSrc.renameTo(eventLogDest);
               eventLogFile = eventLogDest.getAbsolutePath();
             } else {
               eventLogSrc.delete(); // unused event log
             }
           } else {
             File eventLogNotUsed =   new File(eventLogFile);
             eventLogNotUsed.delete(); // unused event log
           }
         }

         MimeType mimeType = new MimeType();
         if (mediaType == 2) {
           mimeType.type = '\u0002';
         } else {
           mimeType.type = '\u0001';
         }

         //Save to local sdcard?
         if ((flags & 4) != 0) {
           MediaSaveResult msr =  saveMediaFile(mediaFileObj, mediaType, geoTag);
           if (msr == null) {
             return false;
           }
           GpsInfo gpsInfo = msr.gpsInfo;
           long fileId =  msr.fileId;
           if (((gpsInfo != null) || (geoTag != null)) && (mediaType == 1)) {
             SqlServerUploadDao servDao = new SqlServerUploadDao();
             servDao.initialize(EyeFiAndroid.mContext);
             servDao.close();
           }
         }
       return (true);
   }

    @Override
    public boolean takeDelivery(EyeFiCardUpload upload, String mediaFile, int flags) {
      return (true);
    }

  /**
   * Extract the EXIF information, including the thumbnail, from the selected file.
   *
   * @param fileName Filename of the file to take the thumbnail from
   * @return The EXIF information
   */
  @Override
  public ExifInfo extractEXIFThumbnail(String fileName) {
    return ExifUtils.processExif(fileName, 512);
  }

  /**
   * A new upload has started, update status information
   */
  @Override
  public void onStartUpload(EyeFiCardUpload inTx) {
    RxUploadInfo rxUI = new RxUploadInfo(inTx);
    Log.i(logTag, "Start Transfer: " + rxUI.getFileName() + ", id=" + rxUI.getNotifyId());
    Intent notificationIntent = new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS");
    notificationIntent.putExtra("fi.bralanor.android.STATUS_CODE_ID", 2);
    notificationIntent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", rxUI);
    EyeFiAndroid.mContext.sendBroadcast(notificationIntent);
  }

  /**
   * A start of TAR body upload, update status information
   */
  @Override
  public void onStartUploadBody(EyeFiCardUpload inTx) {
    RxUploadInfo rxUI = new RxUploadInfo(inTx);
    Intent notificationIntent = new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS");
    notificationIntent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", rxUI);
    notificationIntent.putExtra("fi.bralanor.android.STATUS_CODE_ID", 3);
    EyeFiAndroid.mContext.sendBroadcast(notificationIntent);
  }

  public final String getErrorString(Context cxt, int errorCode) {
    String err = null;
    switch (errorCode) {
      case -7:
        err = cxt.getString(R.string.notifyCopyError);
        break;
      case -6:
        err = cxt.getString(R.string.notifyFormatError);
        break;
      case 0:
        err = cxt.getString(R.string.xferCompleted);

        SharedPreferences prefs = cxt.getSharedPreferences("eyefi", 0);
        SharedPreferences.Editor edit = prefs.edit();

        boolean dontShowAgain = prefs.getBoolean("dontshowagain", false);
        if (!dontShowAgain)
        {
            // increment upload count
            long upCnt = prefs.getLong("upload_count", 0);
            upCnt = upCnt + 1;
            edit.putLong("upload_count", upCnt);
            edit.commit();

            Log.i("AppRater-AppSurvey", "Upload_count " + Long.toString(upCnt));
         }
        break;
      case -1:
      case -9:
        err = cxt.getString(R.string.notifyIOInterruption);
        break;
      case -10:
        err = cxt.getString(R.string.notifyFailedVerification);
        break;
      default:
        break;
    }
    return err;
  }

  /**
   * Update the UI with the current status.
   */
  @Override
  public void onUpdateUpload(EyeFiCardUpload inTx) {
    RxUploadInfo rxUI = new RxUploadInfo(inTx);
    boolean percentComplete = inTx.isComplete();
    if (percentComplete) {
      // the finished state is reported by onFinishUpload
      return;
    } else {
      Intent notificationIntent = new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS");
      notificationIntent.putExtra("fi.bralanor.android.STATUS_CODE_ID", 4);
      notificationIntent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", rxUI);
      EyeFiAndroid.mContext.sendBroadcast(notificationIntent);
    }
  }

  /**
   * Upload has been completed. Message or notify the services/threads; only the first call has an effect.
   *
   * @param upload The finished upload
   * @param modifyCount Passed on to the card upload count
   */
  @Override
  public void onFinishUpload(EyeFiCardUpload upload, boolean modifyCount) {
    if (!finished) {
      RxUploadInfo rxUI = new RxUploadInfo(upload);
      finished = true;
      int errorCode = upload.getStatusCode();
      String statusMessage = getErrorString(EyeFiAndroid.mContext, errorCode);
      upload.setStatusMessage(statusMessage);
      Intent notificationIntent = new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS");
      notificationIntent.putExtra("fi.bralanor.android.STATUS_CODE_ID", 5);
      notificationIntent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", rxUI);
      Log.i(logTag, "Finished Upload: " + upload.getFileName() + ", id=" + rxUI.getNotifyId() + " status= " + upload.getStatusCode());
      EyeFiAndroid.incrementCardUploadCount(modifyCount);
      EyeFiAndroid.mContext.sendBroadcast(notificationIntent);
    }
  }

  @Override
  public File getOutputFileForUpload(String macAddress, String fileName) {
    File file = null;
      synchronized(outputLock) {
        String base = storage.getMediaTempDir() + "card/";
        String fullPath = base + macAddress;

        File f = new File(fullPath);
        if (!isWithinDirectory(new File(base), f)) {
          Log.e(logTag, "Invalid output directory: " + fullPath);
          return null;
        }
        boolean exist = f.isDirectory();
        if ((exist) || (f.mkdirs())) {
            File uniqueFile = EyeFiMediaInfo.getUniqueOutputFile(fullPath, fileName);
            if (!isWithinDirectory(f, uniqueFile)) {
              Log.e(logTag, "Invalid output file name: " + fileName);
              return null;
            }

            try {
              uniqueFile.createNewFile();
              file = uniqueFile;
            } catch (IOException e) {
              Log.e(logTag, "Unable to create file: " + fullPath);
            }
        }
      }
      return file;
  }

  @Override
  public File getSpoolFileForUpload(String macAddress, String fileName) {
    File file = null;
      String spoolDir = storage.getSpoolDir();
      String base = spoolDir + "card/";
      String fullPath = base + macAddress;

      File fHandle = new File(fullPath);
      if (!isWithinDirectory(new File(base), fHandle)) {
        Log.e(logTag, "Invalid spool directory: " + fullPath);
        return null;
      }
      if ((fHandle.isDirectory()) || (fHandle.mkdirs())) {
          fullPath += "/" + fileName;

          file = new File(fullPath);
          if (!isWithinDirectory(fHandle, file)) {
            Log.e(logTag, "Invalid spool file name: " + fileName);
            return null;
          }
          if (!file.exists()) {
            try {
              file.createNewFile();
            } catch (IOException e) {
              file = null;
            }
          }
      }
     return file;
  }

  // This is for the EyeFiCardReceiver
  @Override
  public String checkForDuplicateThreads(int upId, String fSig) {
    MultiServerThread thread = EyeFiAndroid.masterThread.findThread(upId, fSig);
    int count = 0;
    if (thread != null) {
      if (thread.rxState() < 0x20) {
          // Previous thread has not started, remove it
          EyeFiAndroid.masterThread.killThread(thread);
      } else if (thread.rxState() == 0x40) {
        // Previous thread finished, full send
        fSig = "";
      } else {
        // Wait for the previous thread to close
        while (true) {
          try { Thread.sleep(500L); } catch (Exception e) {  }
          if (++count > 120) {
              fSig = "";
              break;
          } else {
              thread = EyeFiAndroid.masterThread.findThread(upId, null);

              if (thread == null ) {
                  break;
              }
          }
        }
      }
    }
    return fSig;
  }

  @Override
  public String getFirmwareVersion(String mac, String curVersion) {
    String version = (curVersion != null)? curVersion: "";
    SharedPreferences  preferences =  EyeFiAndroid.mContext.getSharedPreferences("eyefi", 0);
    boolean enableMicroFWDownload = preferences.getBoolean("fi.bralanor.android.events.ENABLE_FIRMWARE_DOWNLOAD", true);
    IDeviceDao daoObj = null;
    if ((mac != null) && (curVersion != null)) {
      try {
        daoObj = new SqlDeviceDao();
        daoObj.initialize(EyeFiAndroid.mContext);
        Device d = getDevice(mac);
        if (d == null)
          return version;
        try {
          String lastVer = d.getFirmwareVersion();
          if ((lastVer == null) || ((curVersion != null) && (Float.parseFloat(curVersion) > Float.parseFloat(lastVer)))) {
            d.setFirmwareVersion(curVersion);
            daoObj.insertOrUpdate(d);
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
        // Offer the stored firmware version only if firmware download is enabled
        if (enableMicroFWDownload) {
          int ft = d.getType();
          if (ft == 5) {
            Firmware firmObj = findFirmware(mac);
            if (firmObj != null) {
              version = (firmObj.getVersion() != null)? firmObj.getVersion(): "";
            }
          }
        }
      } finally {
        if (daoObj != null)
          daoObj.close();
      }
    }
    return version;
  }

  @Override
  public FirmwareInfo getFirmware(String mac) {
    FirmwareInfo fw = null;
    int fileSize = 0;
    Firmware firmObj = findFirmware(mac);
    if (firmObj != null) {
      InputStream in = null;
      try {
        if (firmObj.getFilepath().length() != 0)
          in = new FileInputStream(firmObj.getFilepath());
        if (in != null)
          fileSize = in.available();
      } catch (IOException e) {
        Log.e(logTag, "Unable to get firmware asset");
      }
      if (in != null)
        fw = new FirmwareInfo(in, fileSize);
    }
    return fw;
  }

  @Override
  public DataOutputStream getOutputStream() {
    return output;
  }

  @Override
  public void onFirmwareDownloadComplete(String mac) {
    Log.i(logTag, "Firmware download complete for " + mac);
  }
  private static boolean isWithinDirectory(File dir, File child) {
    try {
      String dirPath = dir.getCanonicalPath();
      String childPath = child.getCanonicalPath();
      return childPath.equals(dirPath) || childPath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  private static Firmware findFirmware(String mac) {
    Firmware firmObj = null;
    IFirmwareDao daoObj = new SqlFirmwareDao();
    daoObj.initialize(EyeFiAndroid.mContext);
    firmObj = daoObj.getFirmware(mac);
    daoObj.close();
    return firmObj;
  }
}
