package fi.bralanor.android.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.dao.IProfileDao;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.sql.SqlProfileDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.domain.BasicMediaItem;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.MediaLibraryUtils;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.Profile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoUploadsTask implements IEyeFiTask {
	private static volatile AutoDetectThread detectThread;
	
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z");
	
	ITaskCallbacks callbacks;

	private Context context;

	private int priority = Thread.MIN_PRIORITY;
	
	private boolean initialized = false;
	
	private Handler handler = new Handler();
	
	public AutoUploadsTask(ITaskCallbacks callbacks) {
		this.callbacks = callbacks;
	}
	
    @Override
    public String getTaskName() {
     return "AutoUploadsTask";   
    }
    
	/**
	 * Handle events 
	 * -- NEW MEDIA: wake up the media detection thread to detect new media
	 * 
	 */
	@Override
	public void processEvent(Context context, Intent intent) {
		final String action = intent.getAction();
		final AutoDetectThread thread = detectThread;
		
		if ("fi.bralanor.android.events.EyeFiDetectAutomaticUploads".equals(action) && thread!=null) {
			Log.i("AutoUploadsTask", "Wake new phone media detection" );
			synchronized (thread) {
				try{
				thread.wakeUp();
				thread.notify();
				}
				catch (Exception e) {
					
				}				
			}
		}
	}

	/**
	 * Initialize the task    
	 */
	@Override
	public boolean initialize(Context context) {		
		this.context = context;
		// Stop a media detection thread that is still running 
		if (detectThread!=null) {
			Log.e("AutoUploadsTask", "Auto detect thread running" );
			detectThread.requestStop();
			detectThread = null;
		}
		this.initialized = true;
		return true;
	}

	/**
	 * Start the detection thread
	 */
	@Override
	public void start() {
		if (!this.initialized) return ; 
		
		callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiDetectAutomaticUploads");
		
		// Start the media detection thread 
		synchronized (this) {
			if (detectThread==null) {
				detectThread = new AutoDetectThread();
				detectThread.setPriority(priority);
				detectThread.setHandler(handler);
				detectThread.setName("AutoDetectThread");	
				detectThread.setContext(context);
				detectThread.setOwnerAndCallbacks(this, callbacks);
				detectThread.setUncaughtExceptionHandler(genExceptionHandler);
				detectThread.setRetryHandler(new Handler());
				detectThread.start();
			}
		}			
	}
	
	/**
	 * Stop the detection thread
	 */
	@Override
	public void stop() {
		callbacks.removeEvents(this);
		if (detectThread!=null) {
			detectThread.requestStop();
			detectThread = null;
		}
	}

	@Override
	public void terminate() {
		stop();
	}


	protected Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public final void uncaughtException(Thread t, Throwable e) {
        	String msg = "";
        	if (e.getMessage()!=null) 
        		msg = ", " + e.getMessage();
        	
            String threadName = "";
            if (t.getName()!=null) {
            	threadName=t.getName();
            }
            
        	Log.i("AutoUploadsTask", "Uncaught exception[" + t.getId() +
        			threadName + "]: " + msg);
            e.printStackTrace();
            
           	FlurryAgent.onError("AutoCameraTask", msg, "Upload");
            
           	if (detectThread == t)
           		detectThread = null;
          }
      };
      
	@Override
	public boolean isStopped() {
		return detectThread==null;
	}

	@Override
	public boolean isWorking() {
		return false;
	}

	@Override
	public boolean haveWork() {
		return false;
	}

	@Override
	public boolean doOneWorkItem() {
		return false;
	}

	@Override
	public boolean doWork() {
		return false;
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public void setPriority(int priority) {
		
	}	
	
	static class AutoDetectThread extends Thread {

		// Time @process start
		private long lastRunTime = 0;
		
		// True if stop requested
	    private volatile boolean stopRequested = false;
		private Context context;
		private ITaskCallbacks taskCallbacks;

		private Handler handler;
		
		private Handler retryHandler;

		private boolean wakeRequested;
		
		private AutoUploadsTask owner;
		
		IServerUploadDao uploadDao;
		
		/**
		 * Stop the thread 
		 */
		public final void requestStop() {
			synchronized (this) {
				stopRequested = true;
				notify();
			}
		}
		
		/**
		 * Set the Owner 
		 */
		public final void setOwnerAndCallbacks(AutoUploadsTask owner, ITaskCallbacks taskCallbacks) {
			this.taskCallbacks = taskCallbacks;
			this.owner = owner;
		}

		
		/**
		 * Handler for delayed execution
		 * @param handler
		 */
		public final void setHandler(Handler handler) {
			this.handler = handler; 
		}
		
		/**
		 * Set the application context
		 * @param context
		 */
		public final void setContext(Context context) {
           this.context = context;			
		}
		
		/**
		 * Handler for delayed thread recall
		 */
		public final void setRetryHandler(Handler handler) {
           this.retryHandler = handler;			
		}

		/**
		 * Wake up the thread after being asleep for a long time 
		 */
		public final void wakeUp() {
			wakeRequested = true;
		}
		
		/**
		 * Check Android Media Library for new items to upload
		 */
		private boolean detectNewMedia() {
	     String EGG_TAG = "Effortlessly uploaded by Eye-Fi";
	     EGG_TAG.substring(0,12);
			
		  MediaManager mediaManager = new MediaManager(context);
		  mediaManager.minInit();
		  mediaManager.setFilter(1);

		  long mediaStoreDate = EyeFiAndroidUtils.getSavedMediaStoreDate(); 
		  if (mediaStoreDate==-1) {
			  // Calculate current time in seconds
			  mediaStoreDate = System.currentTimeMillis()/1000;
			  // Set time to current time; new items will be detected from this date
			  EyeFiAndroidUtils.setSavedMediaStoreDate(mediaStoreDate);
		  }
		  
		  long savedMaxId = EyeFiAndroidUtils.getSavedMediaStoreMaxId();
		  long queriedMaxId = MediaManager.queryImageMaxId();
		  
		  long queriedEarliestDate = MediaLibraryUtils.queryEarliestDate();
		  if (mediaStoreDate > queriedEarliestDate + 30 && savedMaxId < queriedMaxId)
			  ; //ok
		  else {
			  Calendar cal = Calendar.getInstance();
			  cal.setTimeInMillis(mediaStoreDate * 1000L);				  
			  String savedDateValue = dateFormat.format(cal.getTime());

			  cal.setTimeInMillis(queriedEarliestDate * 1000L);
			  String earliestDateVal = dateFormat.format(cal.getTime());

			  Log.i("AutoUploadsTask", "***************");
			  Log.i("AutoUploadsTask", "Android media library in inconsistent state: reset library date");
			  if (savedMaxId < queriedMaxId) {
				  Log.i("AutoUploadsTask","Saved date: " + savedDateValue + " < earliest media date of " + earliestDateVal );
			  } else
			  Log.i("AutoUploadsTask", "saved maxid: " + savedMaxId + ", android lib maxid: " + queriedMaxId);
			  Log.i("AutoUploadsTask", "***************");
			  // Wipe the date cache - will set the cache in the future
			  mediaStoreDate = System.currentTimeMillis()/1000 + 10;
			  // Set time to current time; new items will be detected from this date
			  EyeFiAndroidUtils.setSavedMediaStoreDate(mediaStoreDate);			  
		  }
		  
		  boolean cameraUploadsOK = true;

		  try { 
		     if (mediaManager.getNewestAddedDate() <= mediaStoreDate) {
		       long newestDate =   mediaManager.getNewestAddedDate();
		       String newestDateVal = "-1";
		       Calendar cal = Calendar.getInstance();
		       if (newestDate != -1) {
			   	  cal = Calendar.getInstance();
				  cal.setTimeInMillis(newestDate * 1000L);
				  newestDateVal = dateFormat.format(cal.getTime());
		       }
			  cal.setTimeInMillis(mediaStoreDate * 1000L);			       
		      Log.i("AutoUploadsTask", "No new media detected: " +
		    		  "newDate: " + newestDateVal 
		    		+ ", mediaStoreDate: " + dateFormat.format(cal.getTime())
		    		  
		    		  ); 
		      return false;
		     }

		     // New media is detected to be most recently added not previously detected 
		     // search the list from newest to oldest
		     // Process the already-found new items from oldest to newest to keep date/time order correct  
		     
		     // Get the Shared Preferences
		     SharedPreferences settings = context.getSharedPreferences("eyefi", 0);
		     Device phone = new Device();
		     phone.setMode(settings.getInt("fi.bralanor.android.cached_transfer_mode",0));
		     String mac = settings.getString("storedMac", "");

		     // The destinations a share starts with: the selected profiles, the desktop and the View gallery
		     List<Integer> profileIds = new ArrayList<Integer>();
		     IProfileDao profileDao = new SqlProfileDao();
		     profileDao.initialize(context);
		     for (Profile profile : profileDao.getSelectedProfiles()) {
		    	 profileIds.add(profile.getId());
		     }
		     profileDao.close();
		     int channels = profileIds.isEmpty() ? 0 : 2;
		     if (settings.getInt("fi.bralanor.android.EYEFI_DESKTOP_PROFILE_DEFAULT_CHECKED", 0) == 1 && (phone.determineTransferMode(1) & 2) != 0) {
		    	 profileIds.add(-2);
		    	 channels |= 4;
		     }
		     if (settings.getInt("fi.bralanor.android.EYEFI_VIEW_PROFILE_DEFAULT_CHECKED", 0) == 1) {
		    	 profileIds.add(-3);
		    	 channels |= 8;
		     }
		     profileIds.add(-1);
		     
		     int newItems = 0;
		     // Move at last item  
		     mediaManager.moveAfterLast();
		     BasicMediaItem lastProcessedItem = null;
		     
		     while (mediaManager.moveToPrevious() && !stopRequested) {
		    	 // Got one more item 
		    	 ++newItems;
		    	 
		    	 // Get a light-weight media item - path, size, datetime
		         BasicMediaItem basicMediaItem = mediaManager.getBasicMediaItem();
		         lastProcessedItem = basicMediaItem;
		         
		         // Time to stop? 
		         if (basicMediaItem==null  
		        		 || basicMediaItem.dateAdded > mediaStoreDate) {
		        	// Stay with the loop
		        	 continue; 
		         }		         		     
		         break;
		     }
		     
		     if (stopRequested) {
		    	 return false;
		     }		     
		     Map<String, String> params = new HashMap<String, String>();
		     params.put("files", String.valueOf(newItems));		
		     
	     	 // Check whether automatic camera uploads are enabled 
			 if (!EyeFiAndroid.getAutoCameraUploads()) {
	     		 Log.i("AutoUploadsTask", "Auto detect not set: return");
	     		 cameraUploadsOK = false;
			 }
			 if (cameraUploadsOK) {
			     if (newItems > 400)				 
			     {
			     	cameraUploadsOK = false;  // Don't upload - throttle
			     	Log.e("AutoUploadsTask", "Excessive number of photos found, skipping: " + newItems);
			     	FlurryAgent.logEvent("skipExcessiveImports",params, false);			     	
			     } else {
			       FlurryAgent.logEvent("cameraImports",params, false);
			     }
			 }
		     
		     if (lastProcessedItem==null) {
		    	 // Move to front of list if nothing processed
		    	 mediaManager.moveBeforeFirst();
		     }
		     
		     // Open connection to upload DB 
	     	 if (uploadDao==null) {
	     	        uploadDao = new SqlServerUploadDao();
	     	        uploadDao.initialize(context);
	     	     }

		     // Process items from oldest to newest 
		     while (mediaManager.moveToNext() && !stopRequested) {
		    	 MediaItem mediaItem = mediaManager.getFullMediaItem();
		    	 if (mediaItem == null)
		    		 // Null - stop processing
		    		 break;
		    	 
		    	 File mediaFile = new File(mediaItem.path);
		    	 long lastMod = mediaFile.lastModified();
		    	 if (lastMod >= System.currentTimeMillis() - 10000) {
		    		Log.e("AutoUploadsTask", "reschedule");
		    		
		    		Log.i("AutoUploadsTask", "Recheck new photos in 15 seconds" );
		    		retryHandler.postDelayed(new Runnable() {
		      			public void run() {
		      				Intent autoDetectIntent = new Intent("fi.bralanor.android.events.EyeFiDetectAutomaticUploads");
		      				EyeFiAndroid.mContext.sendBroadcast(autoDetectIntent);
		    			}
		      		}, 15000L);
		      		return true;
		    	 }
		    	 	 
        		// Update cached time to upload time 
        		if (mediaItem.dateAdded > mediaStoreDate) {
		    		 // Found items must be DCIM - other folder not supported by Eye-Fi
	    		    String mediaPath = mediaItem.path.toUpperCase();
				    if (mediaPath.indexOf("DCIM") == -1) {
				    	Log.i("AutoUploadsTask", "Skipping " + mediaPath + ", not in DCIM folder");
				    	continue;
				    }	        
				    
				    if (cameraUploadsOK && channels != 0
				    		&& uploadDao.addUpload(mediaItem.id, profileIds, mediaItem.mtype, "", channels, IServerUploadDao.TYPE_USER_INITIATED, mac, null, null)) {
				    	context.sendBroadcast(new Intent("fi.bralanor.android.EYEFI_INITIATE_UPLOAD_SESSION"));
				    }
				    // Cache the saved date 
				    EyeFiAndroidUtils.setSavedMediaStoreDate(mediaItem.dateAdded);
        		}
		    }
		     
		     if (uploadDao!=null) {
		    	 uploadDao.close();
		    	 uploadDao=null;
		     }
		     
		 } finally {
		     mediaManager.close();
		     if (uploadDao!=null) {
		    	 uploadDao.close();
		    	 uploadDao=null;
		     }
		     
		     if (cameraUploadsOK==false) {
		     	// Should set the last known value in case we didn't actually add anything to the database
		        long  saveIt = mediaManager.getNewestAddedDate();
		        // Save it outside the loop 
		        EyeFiAndroidUtils.setSavedMediaStoreDate(saveIt); 
		     }		       		    
		 }
		 return true;
		}

		/**
		 * Main loop - wait for a wake-up or a timeout, then check if photos have been added since last check
		 */
		@Override
	    public void run() {
			lastRunTime = System.currentTimeMillis();
			
			boolean bLastDetectActionCompleted = true;
			while (!stopRequested) {
				try {
				  synchronized (this) {
					if (wakeRequested==false && !stopRequested) {
			         if (bLastDetectActionCompleted)
			         {
			        	 // 15 second nap if work done
			        	 wait(15000);
			          // Otherwise wait until woken up
			         } else wait();
					}
					else wakeRequested = false;
				  }					

				  try {
					// If work did not complete sleep 12 more seconds, since other threads may call us AGAIN
				    if (!bLastDetectActionCompleted) {
			          Thread.sleep(12000);
			        }
				  } catch (InterruptedException e) {}
				} catch (InterruptedException e) {} 
				
				// Ensure at least 10 seconds between runs
				long now = System.currentTimeMillis();
				long elapsed = now - lastRunTime;

				if (lastRunTime + 10000 < now) 
				{
			      lastRunTime = System.currentTimeMillis();
			    
			      // Check for changes in Android Media Library 
			      bLastDetectActionCompleted = detectNewMedia();

				}
			} 
			
			if (handler!=null) {
				handler.postDelayed(new Runnable() {
	      			public void run() {
	      				if (detectThread == AutoDetectThread.this)
	      					detectThread = null;
	      			}}, 1);
			}
		}
	}; 


}
