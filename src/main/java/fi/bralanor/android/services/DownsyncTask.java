package fi.bralanor.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.activities.UploadActivity;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IDeviceUploadDao;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlDeviceUploadDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.net.APConnect;
import fi.bralanor.android.utils.ExifData;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiAndroidConstants;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.GeoTag;
import fi.bralanor.android.utils.GpsInfo;
import fi.bralanor.android.utils.ImageUtils;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.EyeFiDeviceCredential;
import fi.bralanor.api.EyeFiUserCredential;
import fi.bralanor.api.IEyeFiService;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.DeviceSettings;
import fi.bralanor.api.domain.EyeFiServerUpload;
import fi.bralanor.api.json.JsonEyeFiService;
import fi.bralanor.api.services.IDeviceService;
import fi.bralanor.api.services.IPhotoService;
import fi.bralanor.api.services.http.EyeFiHTTPInput;
import fi.bralanor.api.util.EyeFiApiConstants;
import fi.bralanor.card.EyeFiCardUpload;
import fi.bralanor.commons.EyeFiUpload;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/*
* Downloads (downsyncs) files queued on the server for the paired devices
*/

public class DownsyncTask implements IEyeFiTask {
	
	
	public static final String TAG = "DownsyncTask";
		
	static final class CardCredential {
		// readonly set of variable, to make thread safe..
		final EyeFiDeviceCredential credential;
		final String authId;
		final String authKey;
		
		public CardCredential(EyeFiDeviceCredential credential) {
			this.credential = credential;
			this.authId =credential.getAuthId();
			this.authKey = credential.getAuthKey();
		}
	}	
	
		
	Context context;

	// reference to callback interface to the service
	ITaskCallbacks callbacks;

	// is server started
	private boolean initialized = false;

    private boolean anyNetworkAllowed;
    
    private volatile boolean uploadsEnabled;
    
	// media queue processing thread
	DownsyncWorker worker;
	
   	// devices to poll, the phone's virtual card first
	private List<CardCredential> cards;
	
	String phoneMac; // virtual card for phones
	
	HashMap<String, EyeFiDeviceCredential> credentialsByMac = new HashMap<String, EyeFiDeviceCredential>();

	volatile int workBudget;
	
	boolean done = false;
	boolean sessionReset;
	
	private long nextPollTime = -1; // in ms
	
	private boolean serverConnected = false;  
	
    private int threadPriority = 1;

	CardCredential currentCard;
	IEyeFiService apiService;
	List<EyeFiServerUpload> pendingUploads;
	private RxUploadInfo uploadInfo; // notify broadcasts

	public DownsyncTask(ITaskCallbacks callbacks) {
		super();
		this.callbacks = callbacks;	
	}
	
	
	 private void sendStatusBroadcast(RxUploadInfo uploadInfo,  int statusCode) {
	    	 Intent rxIntent = new Intent("fi.bralanor.android.DOWNSYNC_SERVICE_STATUS");
	    	 if (uploadInfo != null) {
	    		 uploadInfo.setStatusMessage("");
	    		 rxIntent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", uploadInfo);
	    	 }
	    	 rxIntent.putExtra("fi.bralanor.android.STATUS_CODE_ID", statusCode);
	    	 context.sendBroadcast(rxIntent);
	 }

	 private void handleInvalidCard(String mac, EyeFiApiError apiError) {
		 if (apiError != null) {
			 switch (apiError.getErrorCode()) {
				 case EyeFiApiConstants.INVALID_DOWNSYNCKEY: // invalid downsync key
				 case EyeFiApiConstants.CARD_NOT_FOUND:{ // invalid card/or card has been removed from account
					 // clear out card network credentials
					 IWifiDao dao = new SqlWifiDao();
					 dao.initialize(context);
					 WifiConfiguration wifiConf = dao.getNetwork(null, mac);
					 dao.delNetworkByBSSID(mac.replaceAll(":", "-"));
					 dao.close();
					 if (wifiConf != null && wifiConf.SSID != null) {
						 APConnect apConnect = new APConnect(context);
						 apConnect.removeAPConfigurationBySSID(wifiConf.SSID);
						 apConnect.close();
					 }

					 // throw up message to inform user of revocation
					 Notification notification = new Notification(
							     R.drawable.warning,
							     "",
							     System.currentTimeMillis());
					
					notification.setLatestEventInfo(EyeFiAndroid.mContext,
							EyeFiAndroid.mContext.getString(R.string.accessDeniedInvalidKey),
							EyeFiAndroid.mContext.getString(R.string.accessDeniedInvalidKeyDetails), 
							null);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					Intent notificationIntent = new Intent(EyeFiAndroid.mContext, UploadActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(EyeFiAndroid.mContext, 0, notificationIntent, 0);
					notification.contentIntent = contentIntent;  
					NotificationManager notificationMgr = (NotificationManager) EyeFiAndroid.mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
					notificationMgr.notify(902, notification);
					
					
				    //	remove card from device db
					IDeviceDao deviceDao = getDeviceDao();
					deviceDao.deleteDevice(mac);
					deviceDao.close();
					
					Log.e(TAG, "Card not found/INVALID_DOWNSYNC KEY - removing offending card");
				
				}
			 }
		 }
	}

	 
	private boolean isUploadAllowed(int type) {
		   return !EyeFiAndroid.getPauseAllUploads() &&
					(
					( type == ConnectivityManager.TYPE_WIFI)
							||
							(type == ConnectivityManager.TYPE_MOBILE && anyNetworkAllowed)
				);
		
	}
	
	
    public Device getDevice(String mac) {
		IDeviceDao deviceDao = this.getDeviceDao();
		Device device = deviceDao.getDevice(mac);
		deviceDao.close();
    	return device;
    }
    
   
	// insert into MediaStore Provider.
	public void newMediaReceived(File outputFile, EyeFiUpload serverUpload) {
		ExifData exifData = new ExifData();
		
		long localTimeMillis = Calendar.getInstance().getTimeInMillis();
		 
		 // adjust to utc time by subtracting current timezone
        long utcTimeMillis = serverUpload.getStartTime() * 1000L - TimeZone.getDefault().getOffset(System.currentTimeMillis()); 
        
        final ContentValues values = new ContentValues();
        values.put(Media.DISPLAY_NAME, serverUpload.getFileName());
        values.put(Media.DESCRIPTION, "Effortlessly uploaded by Eye-Fi");
        values.put(Media.SIZE, outputFile.length());
        values.put(Media.TITLE, serverUpload.getFileName());
        values.put(Media.DATA, outputFile.getAbsolutePath());
        
        outputFile.setLastModified(utcTimeMillis);
        
        Log.i(TAG, "Insert image @ " + outputFile.getAbsolutePath() + ", time: " + serverUpload.getStartTime());
        
        ContentResolver contentResolver = context.getContentResolver();
        
        GpsInfo phoneGpsInfo = null;
        GeoTag fileGeoTag = null;
        String mime_type = null;
    
        int encodedMimeType = EyeFiMediaInfo.getEncodedMimeTypeFromPath(outputFile.getAbsolutePath());
        long createdTimeMillis = utcTimeMillis;
        if (encodedMimeType == 1) { // photo
        	createdTimeMillis = ExifUtils.getDateTakenMillis(outputFile.getAbsolutePath());
 
        	// a capture date up to 1990 is treated as unset, the transfer time is used instead
        	Calendar timeToCheck = Calendar.getInstance();
			timeToCheck.setTimeZone(TimeZone.getTimeZone("GMT"));
			timeToCheck.setTimeInMillis(createdTimeMillis);
			timeToCheck.setTimeZone(TimeZone.getDefault()); 
	       	if (timeToCheck.get(Calendar.YEAR) <= 1990)
        		createdTimeMillis = utcTimeMillis;
    		phoneGpsInfo = ((EyeFiAndroid)EyeFiAndroid.mContext).getGpsTagging(createdTimeMillis); 
        }
        
        Uri result = null;
        long fileId = -1;
        if (encodedMimeType == 2) // video
        {
        	values.put(Media.DATE_TAKEN, createdTimeMillis);
        	// hack to force the video to be classified as EYEFI type
        	mime_type = "video/eye-fi";
        	
        	Device device = getDevice(serverUpload.getMac());
    		if (phoneGpsInfo != null && EyeFiAndroid.getGpsEnable() && device != null && device.hasFeature("geo")) {	        		
        		values.put(Media.LATITUDE, phoneGpsInfo.lat);
        		values.put(Media.LONGITUDE, phoneGpsInfo.lng);
        	}       		
    		
    		if (phoneGpsInfo != null) {
        		values.put(Media.LATITUDE, phoneGpsInfo.lat);
    			values.put(Media.LONGITUDE, phoneGpsInfo.lng);
    		}

      	    values.put(Video.Media.MIME_TYPE, mime_type);
      	    result = contentResolver.insert(Video.Media.EXTERNAL_CONTENT_URI, values);
        } else {
        	Device device = null;
        	values.put(Media.DATE_TAKEN, createdTimeMillis);
        	if (encodedMimeType == 4) { // raw
        		// hack to force the image to be classified as EYEFI type
        		mime_type = "image/eye-fi";
        	} else {
        		mime_type = EyeFiMediaInfo.convertMimeType(encodedMimeType);
	        	device = getDevice(serverUpload.getMac());
	        	// geo location stored in the file itself
	        	fileGeoTag = ExifUtils.getGeoLocation(outputFile.getAbsolutePath());
        	}
    		if (phoneGpsInfo != null && EyeFiAndroid.getGpsEnable() && device != null ) {	        		
        		Location phoneLocation = new Location("Phone GPS");
        		phoneLocation.setLongitude(phoneGpsInfo.lng);
        		phoneLocation.setLatitude(phoneGpsInfo.lat);
        		phoneLocation.setAltitude(phoneGpsInfo.alt);
        		
        		values.put(Media.LATITUDE, phoneGpsInfo.lat);
        		values.put(Media.LONGITUDE, phoneGpsInfo.lng);

        		// add to EXIF info for photos if supported, just add to Media entry otherwise
        		ExifUtils.setGeoLocation(outputFile.getAbsolutePath(), phoneLocation);
        		
        		// reset file date, since adding geotag will effect it
        		try {
        			outputFile.setLastModified(utcTimeMillis);
        		}
        		catch(SecurityException se){
        			Log.e(TAG, "Security exception");
        		}
        		catch(IllegalArgumentException ie){
        			Log.e(TAG, "IllegalArgumentException");
        		}
        		 
        	} else if (fileGeoTag != null) {
        		values.put(Media.LATITUDE, fileGeoTag.lat);
        		values.put(Media.LONGITUDE, fileGeoTag.lng);
        	}
        	
    		// in case photo has been service tagged, insert link to geo
    		if (encodedMimeType == 1) {
    			GeoTag serviceGeo = exifData.getGeoTag(outputFile.getAbsolutePath());
    			if (serviceGeo != null) {
	    			Log.i(TAG, "Photo has been tagged, insert photo geo info");
	        		values.put(Media.LATITUDE, serviceGeo.lat);
	        		values.put(Media.LONGITUDE, serviceGeo.lng);
    			} 
    		}

        	values.put(Images.Media.MIME_TYPE, mime_type);
       	 	values.put(Media.ORIENTATION, ExifUtils.getOrientation(outputFile.getAbsolutePath()));
        	
        	result = contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        	
        	if (result != null) {
        		fileId = ContentUris.parseId(result);
        		 switch(encodedMimeType) {
        		 	case 1 : // photo
        		 		ImageUtils.addToMediaCache(fileId, utcTimeMillis, '\u0001');
        		 	    // queue a reverse geo lookup for the tagged photo
        		 		if (phoneGpsInfo != null || fileGeoTag != null) {
        		 		    IServerUploadDao uploadDao = getServerUploadDao();
        		 			try {
        		 				String lat = String.valueOf(phoneGpsInfo == null ? fileGeoTag.lat :phoneGpsInfo.lat );
        		 				String lng = String.valueOf(phoneGpsInfo == null ? fileGeoTag.lng :phoneGpsInfo.lng );
        		 				uploadDao.addUpload(fileId, Arrays.asList(new Integer[] { Integer.valueOf(-5) }), 1,  "", 0, 4,  "",  lat, lng);
        		 			} catch (Throwable e) {
        		 				Log.e(TAG, "Failed to parse geo info: " + e.getMessage());
        		 			}
        		 			uploadDao.close();
            	 		}
        		 	   	break;
        		 	case 2 : // video
        		 		ImageUtils.addToMediaCache(fileId, utcTimeMillis, '\u0002');
        		 		break;
        		 	case 4 : // raw
           	 			// extract full jpeg image from Raw and store in our persistent media cache.           	 			
        		 		Log.i(TAG, "Extract jpeg from RAW: " + outputFile.getName() + ", fileId = " + fileId);
           	 			if (ImageUtils.rawCacheThumb(fileId, utcTimeMillis, outputFile.getAbsolutePath(), outputFile.getName()) == 0) {
	           	 			ContentValues updateValues = new ContentValues();
	           	 			
	           	 			String condition = Images.Media._ID + "=" + fileId;
	            	 			
	            	 		updateValues.put(Images.Media.MIME_TYPE, "image/raw"); 
	            	 			
                    		long fullfileId = MimeType.encodeFileId(fileId, '\u0001');
                    	 	String fileFullPath = EyeFiMediaInfo.getRawFullImage(fullfileId);
                    	 	int orientation = ExifUtils.getOrientation(fileFullPath);                            	 	
                            if (orientation != 0) {
                            	updateValues.put(Images.Media.ORIENTATION, orientation);
                            	// memory only, this won't be set on the card, trigger cache reset so the new setting is used
                            	EyeFiAndroid.mediaMgr.setForceUpdate();
                            }
           	 				ContentResolver imageContentResolver = EyeFiAndroid.mContext.getContentResolver();
	            	 		imageContentResolver.update(Images.Media.EXTERNAL_CONTENT_URI, updateValues, condition, null);
	            	 		 
	            	 		ImageLoader.flushImage(fullfileId);
           	 			}
        	 			break;
        		 }       		
           	}
        }
     
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", result));
                    
        Log.i(TAG, String.format("Insert downsync file %s for card %s", serverUpload.getFileName(),  serverUpload.getMac()));
        
        EyeFiCardUpload cardUpload = new EyeFiCardUpload();
        cardUpload.setMac(serverUpload.getMac());
        cardUpload.setFileName(serverUpload.getFileName());
        cardUpload.setSignature(serverUpload.getSignature());
        cardUpload.setFileSize(serverUpload.getFileSize());
        cardUpload.setFlags(serverUpload.getQueuedDestinations());
        cardUpload.setSyncStatus(3); // we know it's done
        cardUpload.setTransferStartTime(serverUpload.getStartTime());
        cardUpload.setTransferEndTime(localTimeMillis);
        cardUpload.setInProgress(false);
    	//Insert into device_uploads 
    	IDeviceUploadDao deviceUploadDao =  getDeviceUploadDao();
    	deviceUploadDao.addUpload(cardUpload);
    	deviceUploadDao.close();
		
	    // add new item to server upload table for relaying, if relaying allowed
   	 	int queuedDestinations = EyeFiAndroid.getRelayedUploadFlags(encodedMimeType);
	    if (queuedDestinations != 0  && EyeFiAndroid.getRelayedUploads() && result != null) {
		    long relayFileId = ContentUris.parseId(result);
       	 	IServerUploadDao uploadDao = getServerUploadDao();
       	 	uploadDao.addUpload(relayFileId, Arrays.asList(new Integer[] { Integer.valueOf(-4) }), encodedMimeType, "", queuedDestinations, 1, this.phoneMac, null, null);
			uploadDao.close();
	    }
	}
   
    /*
    * Returns true if the phone's MAC address could be determined
    */
	public boolean getPhoneMac() {
		phoneMac = EyeFiAndroidUtils.getMacAddressOfAndroidDevice(context);
		Log.i(TAG, "phoneMac=" + phoneMac);
		return (phoneMac != null);
	}
	
	public boolean updateCardList() {
		  IDeviceDao deviceDao =  getDeviceDao();
 		  Map<String, Device> map = deviceDao.getDevices();
 		  deviceDao.close();
		  
		  cards = new ArrayList<CardCredential>();
		 
		  if (phoneMac != null) {
			  cards.add(new CardCredential(new EyeFiDeviceCredential(phoneMac,""))); // virtual card for the phone
		  }
		  for (Map.Entry<String, Device> stringDeviceEntry : map.entrySet()) {
			  Device device = stringDeviceEntry.getValue();
	  	
			  if ((device.isCard()) || (phoneMac == null) || (!phoneMac.equals(device.getMac())))
			  { // don't get transfer mode for devices
			     if (device.getType() !=  5) {
			    	 String deviceId = device.getMac();
			    	 EyeFiDeviceCredential credential = credentialsByMac.get(deviceId);
			    	 if (credential == null || !credential.getAuthKey().equals(device.getDownsyncKey())) {
			    		 credential = new EyeFiDeviceCredential(deviceId, device.getDownsyncKey());
			    		 credentialsByMac.put(deviceId, credential);
			    	 }
			    	 cards.add(new CardCredential(credential));
			  }
		  }
		  } // for
			
		  return true;
	}
	
	public final IDeviceDao getDeviceDao() {
        IDeviceDao deviceDao = new SqlDeviceDao();
        deviceDao.initialize(EyeFiAndroid.mContext);
        return deviceDao;
	}
	 
	public final IServerUploadDao getServerUploadDao() {
    	IServerUploadDao uploadDao = new SqlServerUploadDao();
    	uploadDao.initialize(EyeFiAndroid.mContext);
    	return uploadDao;
	}
  
	public final IDeviceUploadDao getDeviceUploadDao() {
    	IDeviceUploadDao deviceUploadDao = new SqlDeviceUploadDao();
    	deviceUploadDao.initialize(EyeFiAndroid.mContext);
    	return deviceUploadDao;
	}
	
	@Override
	public boolean initialize(Context appContext) {
		this.context = appContext;
		
		this.sessionReset = false;
		
		SharedPreferences appPref = appContext.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
		String login = appPref.getString("login", "");
		String password = appPref.getString("password", "");
		
		// force a new session on next fetch 
		this.apiService = EyeFiAndroid.allocateApiService();
		// assumes that login/password info is exactly the same for all eyefi equipment
		EyeFiUserCredential userCredential = new EyeFiUserCredential(login, password);
		apiService.addCredential(userCredential, true);
		boolean loggedIn = !"".equals(login);
		if (loggedIn) {
			if (!getPhoneMac()) {// set phone mac address
				this.phoneMac = "unknown";
			}
			initialized = true;
			updateUploadFlags();
		}
		
		return loggedIn;
	}
	
	
	@Override
	public boolean haveWork() {
		return initialized && currentCard != null && uploadsEnabled && (pendingUploads != null && pendingUploads.size() > 0);
	}
	
	@Override
	public boolean doOneWorkItem() {
		boolean hasWork;
		if (!haveWork()) {
			hasWork = false;
		} else {
			this.workBudget = 1;
			hasWork = haveWork();
		}
		return hasWork;
	}
	
	@Override
	public boolean doWork() {
		
		if (!this.initialized) {
			Log.e(TAG, "Not initialized"); 
			return false;
		}
		
		workBudget = Integer.MAX_VALUE;
		
		boolean serverAllowed = ConnectivityTask.isServerAccessible();
		if (!serverAllowed) {
			Log.i(TAG, "No server connectivity");
					
			return haveWork(); // no point trying any further tasks if no network
		} 
		this.serverConnected = true;
		
		if (!EyeFiAndroid.isSdcardMounted()) {
			return haveWork(); // nowhere to store downloads
		} 
		
		if (!EyeFiAndroidUtils.haveLoginInfo(context)) {
			return haveWork(); // no account to download for
		}
		
		if (worker == null) {
			if (this.serverConnected){
				done = false;
				workBudget = Integer.MAX_VALUE;
	
				if (apiService.getCurrentCredential() == null) {
					// re-aquire api object, since we need to re-authenticate the user, since we may have 
					// a different user (or different auth params) with new network
					apiService = ((EyeFiAndroid)EyeFiAndroid.mContext).getApiService().cloneNewApiService(true);
				}
				worker = new DownsyncWorker();
				worker.setPriority(threadPriority);
				worker.setName("DownsyncThread");
				worker.setUncaughtExceptionHandler(genExceptionHandler);
				worker.start();
				return true;
			} 
		} else {
			boolean enabled = uploadsEnabled;
		}
		
		return haveWork();
	}

	@Override
	public boolean isStopped() {
		return !this.initialized || worker == null || !worker.isAlive();
	}
	
	@Override
	public int getStatus() {
		return 0;
	}
	
	@Override
	public void setPriority(int priority) {
    	threadPriority =  priority;
    }
    
	@Override
	public String getTaskName() {
		return TAG;
	}

	@Override
	public void start() {
		if (this.initialized) {		
			callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiServerStatus");
			callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiMediaPeriodicEvent");
			callbacks.addEvent(this, "fi.bralanor.android.EYEFI_PAIRED_DEVICE");
			callbacks.removeEvent(this, "fi.bralanor.android.EYEFI_UNPAIRED_DEVICE");
			callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiPreferenceUpdate");
		}
	}

	@Override
	public void stop() {
		
		if (this.initialized) {		
			callbacks.removeEvent(this, "fi.bralanor.android.events.EyeFiServerStatus");
			callbacks.removeEvent(this, "fi.bralanor.android.events.EyeFiMediaPeriodicEvent");
			callbacks.removeEvent(this, "fi.bralanor.android.EYEFI_PAIRED_DEVICE");
			callbacks.removeEvent(this, "fi.bralanor.android.EYEFI_UNPAIRED_DEVICE");
			callbacks.removeEvent(this, "fi.bralanor.android.events.EyeFiPreferenceUpdate");
			done = true;
		}
	}

	@Override
	public void terminate() {
		if (this.initialized) {
			
			if (this.cards != null) cards.clear();
			
			this.apiService = null;
			done = true;
			initialized = false;
		}
	}

	@Override
	public void processEvent(Context context, Intent intent) {
		
		if (this.initialized) {
		
			String action = intent.getAction();
			
			if ("fi.bralanor.android.events.EyeFiServerStatus".equals(action)) {
				boolean isEyeFiServerConnected = false;
	
				Bundle params = intent.getExtras();
					
				if (params != null) {
					isEyeFiServerConnected = params.getBoolean("fi.bralanor.android.EYEFI_CONNECTED");
					// we have two connectivity methods that support server - GPRS &  EyeFi network.
					int connectType =  params.getInt("fi.bralanor.android.EYEFI_CONNECT_TYPE");
				}

				// no server connection - we immediately stop accessing network
				boolean connected = isEyeFiServerConnected;
				if (connected){
					this.serverConnected = true;
					if (nextPollTime < 0) {
						doWork();
					}
				} else {
					this.done =true;
					this.serverConnected = false;
					
				}
				
			} else if ("fi.bralanor.android.events.EyeFiMediaPeriodicEvent".equals(action)) {
				
				// process any outstanding downloads, but only if the server is reachable
				if (nextPollTime < 0) {
					
					if (ConnectivityTask.isServerAccessible())
						doWork();
					
					// poll more often while the UI is visible
					if (EyeFiMediaService.UIViewCount > 0) {
						EyeFiMediaService.EYEFI_MEDIA_DOWNSYNC_INTERVAL = 3;
					} else {
						EyeFiMediaService.EYEFI_MEDIA_DOWNSYNC_INTERVAL = 27;				
					}			
				
					// interval is counted in 30 second periodic ticks
					nextPollTime = EyeFiMediaService.EYEFI_MEDIA_DOWNSYNC_INTERVAL * EyeFiMediaService.EYEFI_MEDIA_PERIODIC_EVENT_INTERVAL;
					// Add some randomness to the sync intervals, to prevent all cards from initiating
					// at the same time when more than 1 card are available.
					nextPollTime += (int) ((Math.random() - 0.5) * 5000);
				} else {
					nextPollTime = nextPollTime - EyeFiMediaService.EYEFI_MEDIA_PERIODIC_EVENT_INTERVAL;
				}		
			 } else if ("fi.bralanor.android.EYEFI_PAIRED_DEVICE".equals(action)) {
				 nextPollTime = -1; // force a detection of new cards immediately
			} else if ("fi.bralanor.android.events.EyeFiPreferenceUpdate".equals(action)) {
				updateUploadFlags();
			} else if ("fi.bralanor.android.EYEFI_UNPAIRED_DEVICE".equals(action)) {
				// nothing to do for unpaired devices
			}   
		}
	}

	

	private void updateUploadFlags() {
		this.uploadsEnabled = !EyeFiAndroid.getPauseAllUploads();
		this.anyNetworkAllowed = !EyeFiAndroid.getEnableWifiOnly();
	}
	
	 protected Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() { //Created once
		 @Override
		 public final void uncaughtException(Thread thread, Throwable ex) {
           	 String message;

           	 if (ex.getMessage() != null) {
           		 message = ", " + ex.getMessage();
           	 } else {
      				message = "";
      		 }
      		 String threadName;
  			if (thread.getName() != null) {
  				 threadName = thread.getName();
  			} else {
  				threadName = "";
  			}
  			Log.i(TAG, "Uncaught exception[" + thread.getId() + threadName + "]: " + message);
      		 ex.printStackTrace();
      		 worker = null;
      	 }
	 };
	
	/*
    * Worker thread that polls the server and downloads the pending files of each card.
    */
   private final class DownsyncWorker extends Thread {
	  	
	   // holds connection credentials
	    final JsonEyeFiService downsyncApiService;
    	IDeviceService deviceService;
    	IPhotoService photoService;
    
    	public DownsyncWorker() {
    		super(TAG);
    		// set what we need as we start the thread
    		downsyncApiService = EyeFiAndroid.allocateApiService();
    	}
		
    	private DeviceSettings syncDeviceSettings(IEyeFiService service, String mac) {
			IDeviceService deviceService = service.getDeviceService();
			DeviceSettings settings = null;
			if (mac.equals(phoneMac)) {
				Device phoneDevice = deviceService.getDevice(mac);
				if (phoneDevice != null) {
					Log.i(TAG, "Phone Settings: " + mac + ", mode=" + Integer.toHexString(phoneDevice.getMode()) + ", view=" + phoneDevice.getEyefiView() +
							", assist=" + phoneDevice.getDesktopUploadAssist() + ", key=" + phoneDevice.getSyncKey());
					
					int mode = phoneDevice.getMode();
					
                    if (phoneDevice.getDesktopUploadAssist() == 1) {
                    	mode |= 32768; // desktop upload assist
                    }

                    if (phoneDevice.getEyefiView() == 1) {
                        mode |= 16384; // eye-fi view
                    }
                    
                    String cachedUploadKey = phoneDevice.getSyncKey();
                    if (phoneMac != null && phoneMac.equals(mac) && cachedUploadKey != null) {
	                    // update local cache for upload key                 
		                SharedPreferences appPref = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
		                String oldUploadKey = appPref.getString("fi.bralanor.android.cached_upload_key", ""); 
		                
		                int oldCachedTransferMode = appPref.getInt("fi.bralanor.android.cached_transfer_mode", -1);
		                if (oldCachedTransferMode !=  mode || !oldUploadKey.equals(cachedUploadKey)) {
		                	SharedPreferences.Editor appPrefEditor = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE).edit();
		        			appPrefEditor.putInt("fi.bralanor.android.cached_transfer_mode", mode);
		        			appPrefEditor.putString("fi.bralanor.android.cached_upload_key", cachedUploadKey);
		        			appPrefEditor.commit();
		        			
		        			EyeFiAndroid.updatePreferences(context);
		                }	                 
                    }
                    phoneDevice.setError(null); // suppress error if any
				}
				service.setValid(true); // clear and force 
			} else { // real devices 
				settings = deviceService.getSettings(mac);
				if (settings.hasError()) {
					EyeFiApiError apiError = settings.getError();
					if (apiError != null) Log.e(TAG, "getSettings failed " +  apiError.getErrorCode());
					// card removed from account..
					if (!mac.equals(phoneMac))
						handleInvalidCard(mac, apiError);
					settings.setError(null); // clear error condition
					service.setValid(true); // clear/reset error condition
					settings = null;
				} else {
					Log.i(TAG, "Settings: " + mac + " " +  settings.toString());
					int mode = settings.transferMode;

					// save the updated transfer mode and update
					long timestamp = settings.transferModeTimestamp;
					if (phoneMac == null || !phoneMac.equals(mac)) {
						// update transfer mode and timestamp
						if (!done) {
							IDeviceDao deviceDao = getDeviceDao();
							Device device = deviceDao.getDevice(mac);
							if (device != null) {
								device.setMode(mode);
								device.setTimestamp(timestamp);
								deviceDao.insertOrUpdate(device);
							}
							deviceDao.close();
						}
					}
				}
			}
			return settings;
		}
		
		private boolean downloadUpload(EyeFiUpload serverUpload, long bytesCopied, String outputPath) throws InterruptedException {
			boolean downloadFlag;
			String downloadFilename = outputPath
					+ serverUpload.getSignature() + ".tmp";
			
			File downloadedFile = new File(downloadFilename);
			
			EyeFiHTTPInput is =  photoService.download("" + serverUpload.getId(),
					bytesCopied);
			if (is != null && is.is != null) {
				InputStream httpInput = is.is;
				// need to update for cards that don't report..
				serverUpload.setFileSize(is.contentLength);
				int successFlag = 0;
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(downloadedFile);
					fos.getChannel().position(bytesCopied);

					int size;
					byte[] buf = new byte[32768];
					int total = 0;
					
					boolean thumbExtracted = false;
					while ((size = httpInput.read(buf)) != -1) {
						total += size;
						fos.write(buf, 0, size);
						
						bytesCopied += size;
						updatePercent(uploadInfo, bytesCopied, uploadInfo.getFileSize());
						
						long timeNow = System.currentTimeMillis();
						// throttle down notifications..
						if (timeNow > lastProgressTime) {
							sendStatusBroadcast(uploadInfo, 3);
							lastProgressTime = timeNow + 1000;
						} 

						if (Thread.interrupted()) {
							Log.e(TAG, "thread interrupted");
							successFlag = -1;
							fos.flush();
							httpInput.close();
							fos.close();
							uploadInfo.setStatusCode(EyeFiAndroidConstants.EYEFI_ERROR_INTERRUPTED);
							throw new InterruptedException();
						} else if (!uploadsEnabled) {
							successFlag = -1;
							fos.flush();
							httpInput.close();
							fos.close();
							uploadInfo.setStatusCode(EyeFiAndroidConstants.EYEFI_USER_STOP);
							uploadInfo.setStatusMessage(context.getString(R.string.notifyUserStop).toLowerCase());
							break;
						}

						// force writing out back of EXIF to get orientation, only try once
						if (!thumbExtracted && bytesCopied > 128 * 1024) {
							String message = "Attempt to get thumb: " + downloadedFile.getPath();
							ExifInfo exifInfo = ExifUtils.processExif(downloadedFile.getPath(), 0);// force extract of embedded thumb
							if (exifInfo.getThumbpath() != null) {
								uploadInfo.setThumbpath(exifInfo.getThumbpath());
							}
							if (exifInfo.getOrientation() != null) {
								uploadInfo.setOrientation(exifInfo.getOrientation().shortValue());
							} // else already default, bail
							thumbExtracted = true;
						}	
					}

					fos.flush();
					String megs = String.format("final tally: total: %d", Integer.valueOf(total));
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					successFlag = -1;
					bytesCopied = 0;
					uploadInfo.setStatusCode(EyeFiAndroidConstants.EYEFI_ERROR_FILE_NOT_FOUND);
					uploadInfo.setStatusMessage(context.getString(R.string.notifyFileNotFound).toLowerCase());
				} catch (IOException e) {
					e.printStackTrace();
					successFlag = -1;
					uploadInfo.setStatusCode(EyeFiAndroidConstants.EYEFI_ERROR_IO_ERROR);
					uploadInfo.setStatusMessage(context.getString(R.string.notifyErrored).toLowerCase());
				}
				try {
					httpInput.close();
					if (fos != null) {
						fos.flush();
						updatePercent(uploadInfo, bytesCopied, uploadInfo.getFileSize());
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				downloadFlag = successFlag == 0;
			} else { // couldn't start download
				Log.e(TAG, "Error downloading id=" + serverUpload.getId());
				downloadFlag = false;
			}
			return downloadFlag;
		} 

		private void updatePercent(RxUploadInfo uploadInfo, long bytesCopied, long fileSize) {
			int finishedPercentage; 
			if (fileSize < 0)
				finishedPercentage = 0;
			else 
				finishedPercentage = (int) (100.0f * ((float) bytesCopied / fileSize));
			uploadInfo.setPercent(finishedPercentage);
		}
		
		// network is assumed to be existent and valid, since we check before doing all of the
		// other steps
		private boolean processUpload(EyeFiServerUpload serverUpload)
		throws InterruptedException {
			long bytesCopied = 0;
			boolean serialFlag;
			
			// first, set api context to local variable to avoid harsh changes from other threads
			photoService = apiService.getPhotoService(); 
			
			// setting to zero on error, this is kinda confusing - force media to be deleted..
			serverUpload.setErrorId(0); 			
			
			if (photoService == null) {
				serialFlag = true;
			} else {
				int encodedMimeType = EyeFiMediaInfo.getEncodedMimeTypeFromPath(serverUpload
			           .getFileName());
				
				serialFlag = false;
				String outputPath = EyeFiMediaInfo.getOutputFilePath(encodedMimeType, 0);
			
				if (outputPath == null) {
					return serialFlag;
				}
			
		        outputPath = outputPath +  "/";
				String downloadFilePath = 
					outputPath + serverUpload.getSignature() + ".tmp";
				File currentUploadFile = new File(downloadFilePath);
				long existingSize = currentUploadFile.length();
				// a partial download is discarded, downloads always restart from the beginning
				currentUploadFile.delete();

				
				String msg = "Starting download of id=" + serverUpload.getId() + ", name=" + serverUpload.getFileName()  +
						", currentSize =" + bytesCopied + ", server size=" + serverUpload.getFileSize() + ", mediaType=" + serverUpload.getMediaType();
				Log.i(TAG, msg);
		    
				uploadInfo = new RxUploadInfo();
				uploadInfo.setFileName(serverUpload.getFileName());
				uploadInfo.setPath(downloadFilePath);
				uploadInfo.setFileSize(serverUpload.getFileSize());
				uploadInfo.setNotifyId(EyeFiAndroid.downsyncNotifyMgr.getNextRxUploadNotifyId());

				try {
					int available = 
						EyeFiAndroidUtils.isStorageSpaceAvailable(serverUpload.getFileSize() - bytesCopied);
					if (available <= 0) {
						if (available == -1) {
							Log.e(TAG, "sd card not available, skip download for now");
							return serialFlag;
						}  
						serverUpload.setErrorId(-1); // error will force discard of download
						Log.e(TAG, "Insufficient storage available: " + 
								EyeFiAndroidUtils.getFreeSpace());

						//fail this request, with an insufficient space on sd card error.
						EyeFiAndroid.deleteFile(currentUploadFile);

						failUpload(EyeFiAndroidConstants.EYEFI_ERROR_INSUFFICIENT_STORAGE, uploadInfo);
						uploadInfo.setStatusMessage(context.getString(R.string.notifyStorageFull).toLowerCase());	
						sendStatusBroadcast(uploadInfo, 4);
						return serialFlag;
					}	

					updatePercent(uploadInfo, bytesCopied, serverUpload.getFileSize());
					sendStatusBroadcast(uploadInfo, 2);
					
					// abort download if the server has indicated an abort
					if (!downloadUpload(serverUpload, bytesCopied, outputPath)) {
						Log.e(TAG, "Download interrupted or failed");
						failUpload(EyeFiAndroidConstants.EYEFI_ERROR_INTERRUPTED, uploadInfo);
						uploadInfo.setStatusMessage(context.getString(R.string.notifyErrored).toLowerCase());
						sendStatusBroadcast(uploadInfo, 4);
						return serialFlag;
					} 

					File actualFile = new File(downloadFilePath);
		            boolean sizeVerified = false;
					// if equal then download is successful.
					long calculatedFileSize =  actualFile.length();  
					if (calculatedFileSize == serverUpload.getFileSize()) {
						String msg1 = "File validated(" + actualFile.getPath() + "): length: " + calculatedFileSize;
						sizeVerified = true;
					} else {
		            	msg = "Validate failed(" + actualFile.getPath() + "): files different length: " +
								actualFile.length() + " needed " + serverUpload.getFileSize();
						Log.e(TAG, msg);
					}  

					
					
					if (!sizeVerified) {
						Log.e(TAG, "Download failed validation");
						failUpload(EyeFiAndroidConstants.EYEFI_ERROR_VALIDATION, uploadInfo);
						uploadInfo.setStatusMessage(context.getString(R.string.notifyFailedVerification).toLowerCase());
						sendStatusBroadcast(uploadInfo, 4);
						return serialFlag;
					} // file validation failed
					
								

					final File outputFile = EyeFiMediaInfo.getUniqueOutputFile(outputPath, serverUpload.getFileName());
							
					Log.i(TAG, "Rename " + downloadFilePath + " to "
								+ outputFile.getPath());
					if (!EyeFiAndroidUtils.moveFile(actualFile, outputFile)) {
						Log.e(TAG, "Unable to rename file");
						failUpload(-5, uploadInfo);
						sendStatusBroadcast(uploadInfo, 4);
						return serialFlag;
					} // rename failed
					
					// new name for this file already received
					serverUpload.setFileName(outputFile.getName());

					// file already renamed here and verified with correct file size
					// commit the receipt of the file and continue
					if (!photoService.markDownsynced(currentCard.authId, "" + serverUpload.getId())) {
						Log.e(TAG, "Downsync mark failed - delete file ");
						// delete the file since it wasn't marked as updated with the server
						EyeFiAndroid.deleteFile(outputFile);
						failUpload(EyeFiAndroidConstants.EYEFI_ERROR_DOWNSYNC_MARK, uploadInfo);
						uploadInfo.setStatusMessage(context.getString(R.string.notifyErrored).toLowerCase());
						sendStatusBroadcast(uploadInfo, 4);
						return serialFlag;
					}
					
								
					// insert file into media database/notify
					newMediaReceived(outputFile, serverUpload);
					EyeFiAndroid.xferStatus.downsync.lastStatus = 0;
					EyeFiAndroid.incrementDownsyncCount(true);
					uploadInfo.setPercent(100);	
					uploadInfo.setComplete(true);
					sendStatusBroadcast(uploadInfo, 4);
		
				} catch (InterruptedException iie) {
					failUpload(EyeFiAndroidConstants.EYEFI_ERROR_INTERRUPTED, uploadInfo);
					uploadInfo.setStatusMessage(context.getString(R.string.notifyInterrupted).toLowerCase());
					sendStatusBroadcast(uploadInfo, 8);
					return serialFlag;
				}
			}// init
			return true;
		}// processUpload

		
		private void failUpload(int errorId, final RxUploadInfo uploadInfo) {
			EyeFiAndroid.xferStatus.downsync.lastStatus = errorId;
			EyeFiAndroid.incrementDownsyncCount(false);
			uploadInfo.setComplete(true);
			uploadInfo.setStatusCode(errorId);
		}
		
		// time after which the next progress broadcast may be sent
		private long lastProgressTime=0;
		
		@Override
        public final void run() {        	
            
	 	   EyeFiAndroid.xferStatus.downsync.active = true;
 		   
 	        // get updated list of devices of interest to us
         	updateCardList();
            
 	        // always work on the first card of the list
 	        int currentBalancePosition = 0;
 	        String authId;
 	        // if there are no cards there is nothing to download
 	        if ((cards == null) || (cards.size() == 0)) {
 	        	done = true;
 	        	Log.i(TAG, "No cards, downsync done");
 	        } else {
	 	        deviceService = downsyncApiService.getDeviceService();
 	        }
 	        
 	        DeviceSettings settings = null; 
 	        
 	        boolean connected = serverConnected;
 	        
 			boolean canWork = callbacks.canWork(DownsyncTask.this); 
 	        
 	        // while we are not done, and we don't have a card transfer in progress
	    	while (!done 
	    			&& serverConnected 
	    			&& (cards != null) 
	    			&& (cards.size() != 0)
	    			&& !ConnectivityTask.isEyefiCardConnected(context)) {

                //  Set current card this access is for
				if (cards != null && cards.size() != 0) {
				    currentCard = cards.get(currentBalancePosition);
                    // update service reference with current card information					
					downsyncApiService.addCredential(currentCard.credential, true);
				}
    	    	
	    		
	    		if (currentCard.authId.equals(phoneMac)) {
        		// get the settings to make sure that we haven't changed ap modes..
        		// on phone, this is the api providing truth..
        			authId = currentCard.authId;
        			if (serverConnected) {
        				syncDeviceSettings(apiService, authId);
        			}
        			
        			cards.remove(currentBalancePosition); 
        			continue;
	    		}	
        		
        		authId = currentCard.authId;
        		settings = null;
        		if (serverConnected) {
        			settings =  syncDeviceSettings(downsyncApiService, authId);
        		}
        		
        		
        		// exit network access on server failure
        		if (settings == null) {
        			break;
        		}	
   
        		if (currentCard.authId.equals(phoneMac)) {
        			cards.remove(currentBalancePosition); 
        			continue;
        		} 	         		
        		
         		if (!canWork || !uploadsEnabled || !isUploadAllowed(ConnectivityTask.connectedNetworkType())) {
                    // not allowed to download - remove from list and cycle through remainder of cards
	    	        cards.remove(currentBalancePosition); 
	    		    continue;
         		}
	    		        	    		
	    		// no pending files, continue with the other cards
	    		boolean pending = settings.downsyncPending;
	    		if (!pending) {
	    			currentCard = cards.remove(currentBalancePosition);
	    		}
	    		// last card, schedule the next poll
				if (cards.size() == 0) {
					nextPollTime = settings.pollingPeriod * 1000 + (int)((Math.random() - 0.5) * 5000.);
					if (nextPollTime < 160 * 1000) {
						nextPollTime = 160 * 1000;
					}
				}
				// update in memory 
				EyeFiAndroid.xferStatus.downsync.pending = pending;
				sendStatusBroadcast(null, 0);
	    	
	    		if (pending) {	
	    			
	    			boolean videoTransfering = ConnectivityTask.isCardTransferInProgress();
				    if ( videoTransfering ) {// card transfer in progress - don't transfer 
				    	break;
				    }
					
            	    while (workBudget!= 0 && uploadsEnabled) {
	    				try {
	    					  if (pendingUploads != null && pendingUploads.size() > 0) {
	    						  EyeFiServerUpload upload = pendingUploads.remove(0);
	    						  if (upload.hasError()) {
	    							  EyeFiApiError apiError = upload.getError();
	    							  upload.setError(null); // clear error
	    							  // remove card
	    							  handleInvalidCard(currentCard.authId, apiError);
	    							  downsyncApiService.setValid(true); // clear/reset error condition
	    							  String message = "downsync response - " + apiError.getErrorCode();
	    							  Log.e(TAG, message);
	    							  EyeFiAndroid.xferStatus.downsync.lastStatus = apiError.getErrorCode();
	    							  // reset local work set, and remove card because of problem above
	    							  pendingUploads.clear();
	    							  cards.remove(currentBalancePosition); // remove device from active cards list
	    							  break;
	    						  } else {
	    							  upload.setMac(currentCard.authId);  
		    						  processUpload(upload);
	    							  if (upload.getErrorId() == -5 ) {
	    									done = true;
	    							  }
	    						  }
	    					  } else {
	    						  String message = "retrieveWorkBatch for " + currentCard.authId;
	    						  Log.i(TAG, message);
	    						  pendingUploads = deviceService.getDownsyncFiles(currentCard.authId);
	    						  message = " number of work items: " +  pendingUploads.size();
	    						  Log.i(TAG, message);
	    						  EyeFiAndroid.xferStatus.downsync.noofPending = pendingUploads.size();
	    						  if (pendingUploads == null || pendingUploads.size() == 0) {
		                                done = true;
	    						  }
	    						}   					    				
	    				} catch (InterruptedException e) {
	    					e.printStackTrace();
	    				}
	    				workBudget--;
	    				if (EyeFiAndroid.xferStatus.downsync.noofPending > 0) {
	    					EyeFiAndroid.xferStatus.downsync.noofPending--; // dec guestimate
	    				}
    		    		if (done) {
    		    			break;
    		    		}
    		    	}
    			 	    	
	    		try {			    		
				    sleep(10000); // prevent potential tight loop
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		}
	    		
	    		// start from the front of the list for different cards if any
	    		currentBalancePosition = 0;
	    	} // shutdown sender/receive

	    	// make sure that we reset flag for next connect
	    	currentCard = null;
	    	worker = null; // reset thread, just in case
			deviceService = null;
			EyeFiAndroid.xferStatus.downsync.active = false;
	    	sendStatusBroadcast(null, 1);
        }
	}

	@Override
	public boolean isWorking() {
		return worker != null;
	}
   
}
