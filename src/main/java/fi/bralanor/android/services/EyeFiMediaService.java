package fi.bralanor.android.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.domain.GpsLogger;
import fi.bralanor.android.utils.EyeFiAndroidConstants;
import fi.bralanor.android.utils.EyeFiAndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The EyeFiMediaService is the main background service for the EyeFi application. It handles
 * service logic for selecting between the different subtasks.
 * <p/>
 * Incoming events are checked against the event registry entries to route specific intents to
 * different task processes.
 * <p/>
 * Most of the intelligence of this service is implemented in its smaller services, including
 * downsync task, autoupload task and the cardservice.
 */
public class EyeFiMediaService extends Service implements ITaskCallbacks {

    public static final String TAG = "EyeFiMediaService";

    public static final int EYEFI_MEDIA_PERIODIC_EVENT_INTERVAL = 30000;

    public static int delay = 5000;

    /*
     * ======================================================================== *
     * Service binder specific parameters and methods
     * ======================================================================== *
     */

    // The parent application context
    private Context appContext;

    public static int EYEFI_MEDIA_DOWNSYNC_INTERVAL;

    public static int UIViewCount;

    // Static state variable storing the running state of the service.
    // This is needed because there are situations where EyeFiMediaService will
    // be reloaded from the start. isMediaServiceStarted() provides the
    // external interface for accessing the value
    private static volatile boolean running = false;

    // The connectivity task is created within onCreate and started first during startup
    private IEyeFiTask connectivityTask;

    // Binder returned to clients, giving access to the service instance via getService()
    private final IBinder binder = new LocalBinder();

    /*
     * -----------------------------------------------------------------------
     * -- Inner class that is used by accessing processes on binding with
     *    the service. getService is used to bind to actual service methods
     * -----------------------------------------------------------------------
     */
    public class LocalBinder extends Binder {
        public EyeFiMediaService getService() {
            return EyeFiMediaService.this;
        }
    }

    private static final class EventEntry {
        IEyeFiTask task;
        String action;
    }

    private final static class TaskEntry {
        IEyeFiTask task;
        char priority;

        public TaskEntry(IEyeFiTask task, char priority) {
            this.task = task;
            this.priority = priority;
        }
    }

    private List<EventEntry> eventEntries = Collections.synchronizedList(new ArrayList<EventEntry>());
    private List<String> eventActions = new ArrayList<String>();
    private List<TaskEntry> tasks;

    // Default interval is 30s
    private int periodicInterval = EYEFI_MEDIA_PERIODIC_EVENT_INTERVAL;
    private volatile boolean destroyed = false;

    private Handler handler = new Handler();
    private boolean tasksRunning = false;

    /*
     * =================================================================== *
     * Receive events such as start or stop services from internal channels
     * =================================================================== *
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
            * Upon broadcasting event 'fi.bralanor.android.events.EyeFiMediaStartServices' start internal services
            */
            if (action.equals("fi.bralanor.android.events.EyeFiMediaStartServices")) {
                if (!tasksRunning && !startingUp) {
                    startServices();
                } else {
                    Log.i(TAG, "Services already started");
                }
            }
            /*
            * Upon broadcasting event 'fi.bralanor.android.events.EyeFiMediaStopServices' stop internal services
            */
            else if (action.equals("fi.bralanor.android.events.EyeFiMediaStopServices")) {
                if (tasksRunning) {
                    stopServices();
                } else {
                    Log.i(TAG, "Services already stopped");
                }
            }
            /*
            * Settings changed: geotagging switched on or off starts or stops the GPS worker, other changes update it
            */
            else if (action.equals("fi.bralanor.android.events.EyeFiPreferenceUpdate")) {
                if (EyeFiAndroid.getGpsEnable() == (EyeFiAndroid.getGpsLogger() == null)) {
                    updateGeoEngine(EyeFiAndroid.getGpsEnable());
                } else {
                    gpsSettingsChanged();
                }
            }
        }
    };

    /*
     * =================================================================== *
     * Generic event processor
     * =================================================================== *
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            synchronized (eventEntries) {
                for (EventEntry entry : eventEntries) {
                    if (entry.action.equals(action)) {
                        entry.task.processEvent(context, intent);
                    }
                }
            }
        }
    };

    /*
     * =================================================================== *
     * Catch SDCARD mounted events directly to start services
     * =================================================================== *
     */
    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            synchronized (eventEntries) {
                for (EventEntry entry : eventEntries) {
                    if (entry.action.equals(action))
                        entry.task.processEvent(context, intent);
                }
            }

            if (EyeFiAndroid.isSdcardMounted()) {
                if (!tasksRunning) {
                    startServices();
                }
            }
        }
    };

    /*
     * =================================================================== *
     * Startup object, where heavy startup services are offloaded to
     * =================================================================== *
     */
    private final class StartupTask extends AsyncTask {
        // Set when this task took the startup flag and so must clear it
        private boolean ownsStartup = false;

        @Override
        protected final Object doInBackground(Object[] p) {
            return runStartup();
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (ownsStartup) {
                startingUp = false;
            }
        }

        private Void runStartup() {
            synchronized (EyeFiMediaService.this) {
                if (startingUp) {
                    Log.i(TAG, "Startup task running, returning");
                    return null;
                }
                startingUp = true;
                ownsStartup = true;
            }

            // a pool thread that ran the startup before keeps its looper
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // Initialize all tasks
            for (TaskEntry taskEntry : tasks) {
                taskEntry.task.initialize(appContext);
            }

            // Create receiver for the BACKGROUND_DATA_SETTING change events
            IntentFilter backgroundFilter = new IntentFilter("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED");
            registerReceiver(eventReceiver, backgroundFilter);

            IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
            mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            mediaFilter.addDataScheme("file");
            registerReceiver(mediaReceiver, mediaFilter);

            /*
            * Register internal events
            */
            IntentFilter serviceFilter = new IntentFilter("fi.bralanor.android.events.EyeFiMediaStartServices");
            serviceFilter.addAction("fi.bralanor.android.events.EyeFiMediaStopServices");
            serviceFilter.addAction("fi.bralanor.android.events.EyeFiPreferenceUpdate");

            registerReceiver(serviceReceiver, serviceFilter);

            // The connectivity task is the first background task to be started
            connectivityTask.start();

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }

            // Register the background data setting action in the events list
            synchronized (eventActions) {
                eventActions.add("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED");
            }

            if (EyeFiAndroid.isSdcardMounted()) {
                startServices();
            }

            // Run periodic event trigger which services process to trigger events
            handler.removeCallbacks(periodicRunnable);
            double jitter = (java.lang.Math.random() - 0.5) * 5000.;
            handler.postDelayed(periodicRunnable, (int) jitter + periodicInterval);

            return null;
        }
    }

    /*
     * ================================================================================= *
     * Besides standard events, also periodically trigger events to processes that need it
     * ================================================================================= *
     */

    private volatile Boolean startingUp = false;

    private long periodicCount = 0;

    private Runnable periodicRunnable = new Runnable() {
        @Override
        public final void run() {
            String action;
            Intent intent = new Intent("fi.bralanor.android.events.EyeFiMediaPeriodicEvent");
            action = intent.getAction();
            synchronized (eventEntries) {
                for (EventEntry entry : eventEntries) {
                    if (entry.action.equals(action))
                        entry.task.processEvent(getApplicationContext(), intent);
                }
            }

            if (++periodicCount % (3600 / 5) == 0)
                ((EyeFiAndroid) EyeFiAndroid.mContext).doHousekeeping();

            if (!destroyed) {
                double jitter = (java.lang.Math.random() - 0.5) * 5000.;
                handler.postDelayed(this, (int) jitter + periodicInterval);
            }
        }
    };

    public synchronized void addEvent(IEyeFiTask newTask, String newAction) {
        EventEntry entry = new EventEntry();
        entry.task = newTask;
        entry.action = newAction;
        synchronized (eventEntries) {
            eventEntries.add(entry);
        }

        synchronized (eventActions) {
            for (String action : eventActions) {
                if (action.equals(newAction)) {
                    return;
                }
            }

            eventActions.add(newAction);
        }

        try {
            unregisterReceiver(eventReceiver);
        } catch (IllegalArgumentException e) {
        }

        IntentFilter filter = new IntentFilter();
        synchronized (eventActions) {
            for (String action : eventActions) {
                filter.addAction(action);
            }
        }
        registerReceiver(eventReceiver, filter);
    }

    public void removeEvent(IEyeFiTask removeTask, String removeAction) {
        // Make sure the task is not in event registry. If so, remove it
        synchronized (eventEntries) {
            Iterator<EventEntry> i = eventEntries.iterator();
            while (i.hasNext()) {
                EventEntry entry = i.next();
                if (entry.task == removeTask && entry.action.equals(removeAction))
                    i.remove();
            }
        }
    }

    public void removeEvents(IEyeFiTask removeTask) {
        // Make sure the task is not in event registry. If so, remove it
        synchronized (eventEntries) {
            Iterator<EventEntry> iterator = eventEntries.iterator();
            while (iterator.hasNext()) {
                EventEntry entry = iterator.next();
                if (entry.task == removeTask)
                    iterator.remove();
            }
        }
    }

    public synchronized void unregisterAllEvents() {
        synchronized (eventActions) {
            eventActions.clear();
        }
        try {
            unregisterReceiver(eventReceiver);
        } catch (IllegalArgumentException e) {
        }
    }


    /*
    * =================================================================== *
    * Additional functions surfaced via startService interface
    * =================================================================== *
    */

    public synchronized void startServices() {
        if (!tasksRunning && !destroyed) {
            for (TaskEntry taskEntry : tasks) {
                taskEntry.task.start();
            }

            tasksRunning = true;
            Log.i(TAG, "All media tasks started");
            sendBroadcast(new Intent("fi.bralanor.android.events.EyeFiMediaServiceStarted"));
        }
    }

    public void stopMediaServices() {
        if (tasksRunning) {
            for (TaskEntry taskEntry : tasks) {
                // Make sure to leave connectivity task running
                if (taskEntry.priority < '\u0006') {
                    taskEntry.task.stop();
                }
            }

            tasksRunning = false;
            Log.i(TAG, "All media tasks stopped");
            sendBroadcast(new Intent("fi.bralanor.android.events.EyeFiMediaServiceStopped"));
        }
    }

    public synchronized void stopServices() {
        if (tasksRunning) {
            for (TaskEntry taskEntry : tasks) {
                taskEntry.task.stop();
            }

            tasksRunning = false;
        }
    }

    public void terminateServices() {
        stopServices();
        for (TaskEntry taskEntry : tasks) {
            taskEntry.task.terminate();
        }
    }

    /**
     * Terminates any tasks left over from a previous run and creates the task list.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (running && tasks != null) {
            Log.i(TAG, "Media service previously running");

            // Terminate the previously created tasks
            for (TaskEntry taskEntry : tasks) {
                Log.i(TAG, "task " + taskEntry.task.getTaskName() + ": state= " + taskEntry.task.isStopped() + " working= " + taskEntry.task.isWorking());
                taskEntry.task.terminate();
            }
        }

        tasksRunning = false;

        // Always create the task list so that child tasks can access it
        tasks = new ArrayList<TaskEntry>();

        // Use EyeFi card service
        if (!EyeFiAndroid.unregistered) {
            Log.i(TAG, "create media tasks - we are registered");
            tasks.add(new TaskEntry(new DownsyncTask(this), '\0'));
            tasks.add(new TaskEntry(new CardService(this), '\u0002'));
            tasks.add(new TaskEntry(new AutoUploadsTask(this), '\0'));
            tasks.add(new TaskEntry(new UploaderService(this), '\u0001'));
        }

        // We need a simple card service that listens to card intents to work
        else {
            Log.i(TAG, "create media tasks - only mobi");
            tasks.add(new TaskEntry(new CardService(this), '\u0002'));
        }

        tasks.add(new TaskEntry(new FirmwareDownloaderTask(this), '\0'));

        // Create connectivity task
        connectivityTask = new ConnectivityTask(this);

        tasks.add(new TaskEntry(connectivityTask, '\n'));

        appContext = getApplicationContext();
    }

    // GPS worker thread, its looper and the handler receiving GPS commands
    private HandlerThread gpsThread;
    private Looper gpsLooper;
    private volatile GpsHandler gpsHandler;

    public synchronized boolean terminateGpsTask() {
        if (gpsHandler == null) {
            return false;
        }

        Message newmsg = gpsHandler.obtainMessage();
        // Terminate command
        newmsg.obj = 42;
        gpsHandler.sendMessage(newmsg);

        final Looper looper = gpsLooper;
        gpsHandler.post(new Runnable() {
            @Override
            public void run() {
                looper.quit();
            }
        });
        return true;
    }

    public synchronized boolean stopGpsTask() {
        if (gpsHandler == null) {
            return false;
        }

        Message newmsg = gpsHandler.obtainMessage();
        // Stop command
        newmsg.obj = 3;
        gpsHandler.sendMessage(newmsg);
        return true;
    }

    public synchronized boolean gpsSettingsChanged() {
        if (gpsHandler == null) {
            return false;
        }

        Message newmsg = gpsHandler.obtainMessage();
        // Update command
        newmsg.obj = 4;
        gpsHandler.sendMessage(newmsg);

        return true;
    }

    /**
     * We create a separate thread for the GPS service.
     */
    public synchronized void startGpsTask(int startId) {
        if (gpsHandler == null) {
            gpsThread = new HandlerThread("EyeFiLocService");
            gpsThread.start();
            gpsLooper = gpsThread.getLooper();
            gpsHandler = new GpsHandler(gpsLooper);
        }

        Message newmsg = gpsHandler.obtainMessage();
        newmsg.arg1 = startId;
        newmsg.arg2 = EyeFiAndroid.getGpsEnable() ? 1 : 0;
        // Start command
        newmsg.obj = 2;

        gpsHandler.sendMessage(newmsg);
    }

    public synchronized void updateGeoEngine(boolean gpsProviderEnable) {
        if (gpsProviderEnable && EyeFiAndroid.getGpsLogger() == null) {
            startGpsTask(0);
        }
        // Otherwise stop the background task
        else {
            stopGpsTask();
        }
    }

    /**
     * This service is sticky and automatically (re)started by the OS even if killed.
     * <p/>
     * The GPS tagging / geotagging is started here as well.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent + ", flags=" + flags);

        // Do not start the queue if the user has not registered the Eye-
        // Fi application and we do not have a mobiCard who manages our registration for us.
        if (EyeFiAndroid.unregistered && !EyeFiAndroid.mobiCardRegistered) {
            return START_STICKY;
        }

        // Don't start services if there is not adequate storage space available
        if (EyeFiAndroidUtils.isStorageSpaceAvailable(1024 * 1024l) <= 0) {
            return START_STICKY;
        }

        // We set the value even though we're not sure that the code below actually runs
        running = true;

        // On Android 3.0, and later versions: If you want this
        // to run concurrently with other asynctasks, use executeOnExecutor(). Otherwise use execute().
        StartupTask task = new StartupTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

        if (EyeFiAndroid.getGpsEnable()) {
            startGpsTask(startId);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static boolean isMediaServiceStarted() {
        return running;
    }

    public boolean areMediaTasksRunning() {
        return tasksRunning;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterAllEvents();

        handler.removeCallbacks(periodicRunnable);

        try {
            unregisterReceiver(mediaReceiver);
            unregisterReceiver(serviceReceiver);
        } catch (IllegalArgumentException e) {
        }

        destroyed = true;
        terminateServices();
        terminateGpsTask();
        running = false;

        Log.i(TAG, "EyeFiMediaService destroyed");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public char getPriority(IEyeFiTask task) {
        for (TaskEntry taskEntry : tasks) {
            if (taskEntry.task == task) {
                return taskEntry.priority;
            }
        }
        return 0;
    }

    @Override
    public synchronized boolean canWork(IEyeFiTask task) {
        for (TaskEntry taskEntry : tasks) {
            if (taskEntry.task != task
                    && taskEntry.task.isWorking()
                    && taskEntry.priority > getPriority(task)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean workAvailable(IEyeFiTask task) {
        for (TaskEntry taskEntry : tasks) {
            if (taskEntry.task != task && taskEntry.task.haveWork())
                return true;
        }
        return false;
    }

    public boolean workAvailable() {
        for (TaskEntry taskEntry : tasks) {
            if (taskEntry.task.haveWork())
                return true;
        }
        return false;
    }

    private static final class GpsHandler extends Handler {
        // Flag/ GPS is started
        private boolean gpsStarted = false;

        // GPS logger instance
        private GpsLogger gpsLogger;

        public GpsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message newmsg) {
            int action = (Integer) newmsg.obj;

            int update_gps = newmsg.arg2;

            switch (action) {
                // GPS start has been requested
                case 2:
                    if (update_gps == 0 || gpsStarted) {
                        return;
                    }

                    gpsStarted = true;
                    gpsLogger = new GpsLogger(EyeFiAndroid.mContext);
                    Log.i(TAG, "Start GPS for photo tagging");
                    gpsLogger.initialize(EyeFiAndroid.geoBatterySave ? EyeFiAndroidConstants.GPS_FREQ_BATSAVE_ON : EyeFiAndroidConstants.GPS_FREQ_BATSAVE_OFF, EyeFiAndroid.geoTimeRange, EyeFiAndroid.minGpsDistance);
                    EyeFiAndroid.setGpsLogger(gpsLogger);

                    break;

                // GPS update has been requested
                case 4:
                    if (gpsLogger == null)
                        return;

                    int frequency = EyeFiAndroid.geoBatterySave ? EyeFiAndroidConstants.GPS_FREQ_BATSAVE_ON : EyeFiAndroidConstants.GPS_FREQ_BATSAVE_OFF;
                    gpsLogger.setFrequency(frequency);
                    break;

                // GPS stop has been requested
                case 3:
                    Log.i(TAG, "Stop GPS photo tagging service");

                // GPS terminate has been requested
                case 42:
                    gpsStarted = false;
                    EyeFiAndroid.setGpsLogger(null);
                    if (gpsLogger != null) {
                        gpsLogger.close();
                        gpsLogger = null;
                    }
                    break;
            }
        }
    }
}
