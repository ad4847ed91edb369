/*
 * Drives the Wi-Fi side of talking to an Eye-Fi card as an event-driven state machine.
 * processEvent turns broadcast intents into integer events, and stateManager queues each one as a
 * message for a dedicated looper thread. There, handleMessage runs INIT, SCAN and TERM itself and
 * passes the rest to thStateManager, which switches on the current state and event and hands
 * shared cases to handleSearchingEvent and handleStateEvent. Three Handlers created with the
 * service post delayed runnables for retries, scans and the disconnect timeout, and each runnable
 * feeds its event back through stateManager. initialize must run before start, because it creates
 * the APConnect, the shared master server thread and the manager thread the other methods rely on;
 * terminate ends the manager thread by queuing TERM.
 */
package fi.bralanor.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.MasterServerThread;
import fi.bralanor.android.R;
import fi.bralanor.android.activities.WifiSelectActivity;
import fi.bralanor.android.net.APConnect;
import fi.bralanor.android.utils.EyeFiAndroidConstants;

import java.util.List;

/**
 * A task responsible for handling Eye Fi card interaction. There is numerous
 * events that are received as a result of things happening elsewhere (more
 * specifically inside the Android core) to which the task may finally response.
 * 
 */

public class CardService implements IEyeFiTask {

    /**
     * States of the machine held in state; thStateManager writes it on the manager thread and
     * startManagerThread resets it to IDLE, while stopAPConnect and the SCAN case only read it.
     */
    public static final int STATE_IDLE                 = 0;
    public static final int STATE_SEARCHING            = 1;
    public static final int STATE_CONNECTING           = 2; 
    public static final int STATE_CONNECTED            = 3;
    public static final int STATE_TERMINATING          = 4;
    public static final int STATE_WAITING_TO_CONNECT   = 5;
    private int             state                      = STATE_IDLE;
    /**
     * Event codes carried as the Integer obj of manager-thread messages; INIT, SCAN and TERM are
     * consumed in handleMessage itself and never reach thStateManager.
     */
    public static final int EVENT_RETRY_TIMEOUT             = 1;
    public static final int EVENT_DISCONNECT_TIMEOUT        = 2;
    public static final int EVENT_STOP_LISTENER             = 3;
    public static final int EVENT_START_LISTENER            = 4;
    public static final int EVENT_CHECK_FOR_SOFTAP          = 5;
    public static final int EVENT_MEDIA_MOUNTED             = 6;
    public static final int EVENT_MEDIA_OFFLINE             = 7;
    public static final int EVENT_NETWORK_CONNECTED_SOFTAP  = 8;
    public static final int EVENT_NETWORK_CONNECTED         = 9;
    public static final int EVENT_NETWORK_DISCONNECTED      = 10;
    public static final int EVENT_SCREEN_ON                 = 11;
    public static final int EVENT_SCAN_RESULTS              = 12;
    public static final int EVENT_INIT                      = 13;
    public static final int EVENT_SCAN                      = 14;
    public static final int EVENT_TERM                      = 99;
    public static final String TAG                     = "CardTask";
    private ITaskCallbacks callbacks;
    private Context context;
    /**
     * Static and volatile so every thread calling stateManager sees the current handler; it is
     * null before the manager thread builds it and again after TERM, and stateManager then drops
     * events silently.
     */
    private static volatile Handler managerHandler;
    private MasterServerThread masterThread;
    /**
     * Created in initialize and set to null by terminate; the manager thread keeps its own
     * reference to the instance handed to it at start.
     */
    APConnect apConnect;
    public boolean initialized = false;
    /**
     * When true, retryRunnable does not repost itself, startAPConnect skips the disconnect
     * timeout, and a failed search returns to IDLE instead of retrying; START_LISTENER in IDLE and
     * that give-up path set it back to false.
     */
    boolean directMode = false;
    /**
     * Delays in milliseconds for Handler.postDelayed: 45 s between search retries (halved to 22.5
     * s after a lost card connection), 100 ms for a quick retry after a wrong network connects,
     * and 3 minutes before the disconnect timeout fires.
     */
    private static final int RETRY_TIMEOUT          = 45000;
    private static final int RETRY_CONNECTED_TIMEOUT = 100;
    private static final int DISCONNECT_TIMEOUT     = 180000;
    /**
     * Static, so it is shared by all instances; start does its registration only while this is
     * false and then sets it, and stop and terminate clear it again.
     */
    private static boolean stopped;
    /**
     * Built with the no-argument constructor, so all three bind to the Looper of the thread that
     * constructs the service, which must have one; their runnables run there, not on the manager
     * thread, and so only post events back through stateManager.
     */
    final Handler connectTimeoutHandler = new Handler();
    final Handler scanHandler = new Handler();
    final Handler retryHandler = new Handler();
    
    /**
     * Scan runnable that is there to schedule a scan event to take place in a 
     * different thread. The scan is only requested while we are not connected.
     */
    private Runnable scanRunnable = new Runnable() {
        public final void run() {            
            // Checked when the runnable fires rather than when it was posted, so a connection made
            // during the delay suppresses the scan.
            if (!apConnect.isConnected()) { 
                stateManager(EVENT_SCAN);
            }  
        }
    };
    
    /**
     * Connect runnable that is there to schedule a connect timeout. The timeout
     * will be delivered if, for example, we are not able to connect to the
     * card.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        public final void run() {
            // What this timeout does depends on the state that handles it: in IDLE it only
            // re-enables networks, in the other handled states handleStateEvent ends active
            // listening and returns to IDLE.
            stateManager(EVENT_DISCONNECT_TIMEOUT);
        }
    };    
    
    /**
     * Retry runnable that delivers a retry timeout event and, unless in direct
     * mode, reschedules itself.
     */
    private Runnable retryRunnable = new Runnable() {
        public final void run() {
            stateManager(EVENT_RETRY_TIMEOUT);
            // Outside direct mode the runnable reposts itself every RETRY_TIMEOUT ms, so retries
            // continue until something removes retryRunnable from retryHandler, for example on
            // reaching CONNECTED.
            if (! directMode) {
                retryHandler.postDelayed(retryRunnable, RETRY_TIMEOUT);
            }
        }
    }; 
    
    /**
     * Worker thread that owns the handler on which the card events are
     * processed.
     */
    private final class CardManagerThread extends Thread {
        /**
         * Gate for handleMessage: while false every event is processed; when true only INIT and
         * TERM would be.
         */
        boolean ready = false;

        /**
         * Shadows the outer apConnect inside this class and its handler, so INIT and SCAN use the
         * instance passed to setApConnect before start.
         */
        APConnect apConnect;

        public final void setApConnect(APConnect apConnect) {
            this.apConnect = apConnect;
        }

        @Override
        public final void run() {
            setName("CardMgrThread");
            // Looper.prepare must precede creating the Handler, which binds to this thread's
            // Looper; Looper.loop below blocks until TERM calls quit.
            Looper.prepare();
            Log.i(TAG, "mgr thread starting");
            // bind the local Handler to the Card Mgr Thread
            managerHandler = new Handler() {
                @Override 
                public final void handleMessage(Message msg) {
                    // stateManager and terminate store the event in obj as an autoboxed Integer,
                    // which this cast unboxes.
                    int event = (Integer) msg.obj;                        
                    if (!ready || event == EVENT_INIT || event == EVENT_TERM) {
                        String s = "rx event: " + getEventName(event);
                        try {
                            switch (event) {
                                case EVENT_INIT:
                                    // Runs once per manager thread start, including restarts by
                                    // exceptionHandler, calling reenableNetworks before
                                    // disableSoftAPNetworks.
                                    apConnect.reenableNetworks();
                                    apConnect.disableSoftAPNetworks();
                                    break;
                                case EVENT_SCAN:
                                    // Scans are skipped while connecting or connected; otherwise
                                    // apConnect.scan runs, and scan results reach processEvent as
                                    // SCAN_RESULTS_AVAILABLE_ACTION intents, which become
                                    // EVENT_SCAN_RESULTS.
                                    if (state != STATE_CONNECTED && 
                                                state != STATE_CONNECTING) {
                                        apConnect.scan();
                                    }
                                    break;
                                case EVENT_TERM:
                                    // quit ends Looper.loop in run; nulling managerHandler turns
                                    // later stateManager calls into no-ops until a new manager
                                    // thread is started.
                                    getLooper().quit();
                                    managerHandler = null;
                                    Log.i(TAG, "Card Thrd terminating");
                                    break;
                                default:
                                    thStateManager(event);
                                    break;
                            }
                        } catch (Exception e) {
                            // Exceptions from event handling are printed and swallowed here, so
                            // the loop keeps running; only what escapes this try reaches
                            // exceptionHandler.
                            e.printStackTrace();
                        }
                    }
                }
            };
            // Queued before the loop starts, so INIT is the first message this thread handles.
            stateManager(EVENT_INIT);
            Looper.loop();
            Log.i(TAG, "mgr thread exiting");
        }
    };

    /**
     * Get a String representation of a state that the task is currently in or
     * possibly transitions to.
     * @param state of the event.
     * @return String representation of the event.
     */
    public String getStateName(int state) {
        String stateName;
        switch (state) {
            case STATE_IDLE:
                stateName = "IDLE";
                break;
            case STATE_SEARCHING:
                stateName = "SEARCHING";
                break;
            case STATE_CONNECTING:
                stateName = "CONNECTING";
                break;
            case STATE_CONNECTED:
                stateName = "CONNECTED";
                break;
            case STATE_TERMINATING:
                stateName = "TERMINATING";
                break;
            case STATE_WAITING_TO_CONNECT:
                stateName = "WAITING_TO_CONNECT";
                break;
            default:
                stateName = "UnknownState";
        }
        return stateName;
    }

    /**
     * Get a String representation of an event.
     * @param event
     * @return String representation of the event.
     */
    public String getEventName(int event) {
        String eventName;
        // Values without a name here, EVENT_TERM among them, map to UnknownEvent.
        switch (event) {
            case EVENT_RETRY_TIMEOUT:
                eventName = "RETRY_TIMEOUT";
                break;
            case EVENT_DISCONNECT_TIMEOUT:
                eventName = "DISCONNECT_TIMEOUT";
                break;
            case EVENT_STOP_LISTENER:
                eventName = "STOP_LISTENER";
                break;
            case EVENT_START_LISTENER:
                eventName = "START_LISTENER";
                break;
            case EVENT_CHECK_FOR_SOFTAP:
                eventName = "CHECK_FOR_SOFTAP";
                break;
            case EVENT_MEDIA_MOUNTED:
                eventName = "MEDIA_MOUNTED";
                break;
            case EVENT_MEDIA_OFFLINE:
                eventName = "MEDIA_OFFLINE";
                break;
            case EVENT_NETWORK_CONNECTED_SOFTAP:
                eventName = "NETWORK_CONNECTED_SOFTAP";
                break;
            case EVENT_NETWORK_CONNECTED:
                eventName = "NETWORK_CONNECTED";
                break;
            case EVENT_NETWORK_DISCONNECTED:
                eventName = "NETWORK_DISCONNECTED";
                break;
            case EVENT_SCREEN_ON:
                eventName = "SCREEN_ON";
                break;
            case EVENT_SCAN_RESULTS:
                eventName = "SCAN_RESULTS";
                break;
            case EVENT_INIT:
                eventName = "INIT";
                break;
            case EVENT_SCAN:
                eventName = "SCAN";
                break;
            default:
                eventName = "UnknownEvent";
        }
        return eventName;
    }

    /**
     * Check if the SdCard is mounted or not. 
     * @return true if the SdCard is mounted, and false otherwise.
     */
    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount or any other storage state returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Cancel the notifications from the notification bar.
     */
    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) context.
            getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the soft-AP-in-range notification posted by the IDLE SCAN_RESULTS branch.
        nm.cancel(EyeFiAndroidConstants.STATUS_NOTIFICATION_SOFTAP_INRANGE_ID);
    }

    /**
     * Process an event that may have happened. If it is one that this service
     * is interested in, then it'll most likely trigger a transition to a 
     * different state.
     * @param context from which the service is called
     * @param intent 
     */
    @Override
    public void processEvent(Context context, Intent intent) {
        
        // Runs on whatever thread delivers the intent and mostly just translates it into events
        // for stateManager; the soft-AP connect, unpaired-device and media actions also act
        // directly.
        String action = intent.getAction();
        
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Intents without a NetworkInfo extra are ignored.
            if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                NetworkInfo netInfo = (NetworkInfo) intent.
                    getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                int netType    = netInfo.getType();
                DetailedState netState = netInfo.getDetailedState();
                // Only CONNECTED and the four states tested below produce events; CONNECTING and
                // other intermediate states are dropped.
                if (netState == DetailedState.CONNECTED) {
                    if (netType == ConnectivityManager.TYPE_WIFI) {
                        if (netState == DetailedState.CONNECTED) {                        
                            // look for the BSSID field
                            WifiManager wifiMgr = (WifiManager)
                                this.context.getSystemService(Context.WIFI_SERVICE);
                            // The BSSID is read from WifiManager rather than from the intent; a
                            // null BSSID produces no event.
                            String rawBssid = wifiMgr.getConnectionInfo().getBSSID();
                            if (rawBssid != null) {
                                String bssid = ConnectivityTask.canonicalMac(rawBssid);
                                // A canonical BSSID whose first eight characters are 00-18-56 is
                                // treated as a card's soft AP: the event moves a CONNECTING or
                                // SEARCHING machine to CONNECTED, and the in-range notification is
                                // cleared.
                                if (bssid.substring(0, 8).equals("00-18-56")) {
                                    Log.i(TAG, "Eye-Fi card connected: " +
                                                bssid);
                                    this.stateManager(EVENT_NETWORK_CONNECTED_SOFTAP);
                                    cancelNotification();
                                } else if (!bssid.equals("00-00-00-00-00-00")) {
                                    Log.i(TAG, "Wifi connected to " +
                                                bssid);
                                    this.stateManager(EVENT_NETWORK_CONNECTED);
                                }
                            }
                        }
                    } else {
                        if (netState == DetailedState.CONNECTED) {
                            // Non-Wi-Fi connections, such as mobile data, also count as
                            // EVENT_NETWORK_CONNECTED.
                            this.stateManager(EVENT_NETWORK_CONNECTED);
                        }
                    }
                
                } else if (netState == DetailedState.DISCONNECTED || 
                           netState == DetailedState.DISCONNECTING ||
                           netState == DetailedState.FAILED ||
                           netState == DetailedState.IDLE) {
                    // Loss of any network type reports a disconnect; only the CONNECTED state
                    // reacts to it.
                    this.stateManager(EVENT_NETWORK_DISCONNECTED);  
                }
            }
        } else if ("fi.bralanor.android.events.EyeFiStartActiveListening".equals(action)) {
            this.stateManager(EVENT_START_LISTENER);
        } else if ("fi.bralanor.android.events.EyeFiConnectSoftAP".equals(action)) {
            // A direct-mode connect bypasses the state machine: when not already on that BSSID, it
            // disables all networks, connects to the matching soft-AP configuration and arms the
            // 3-minute timeout, and the outcome returns later as a CONNECTIVITY_ACTION.
            if (intent.hasExtra("bssid")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String bssid = bundle.getString("bssid");
                    if (! ConnectivityTask.isWifiConnected(this.context, bssid)) {
                        Log.i(TAG, "Direct mode connect: " + bssid);
                        // A null result from findSoftAP leaves networks and timers unchanged.
                        WifiConfiguration wifiConfig = apConnect.findSoftAP(bssid);
                        if (wifiConfig != null) {
                            apConnect.disableAllNetworks();
                            apConnect.connectAP(wifiConfig);
                            scheduleConnectTimeout();            
                        } else {
                        }
                    }
                }
            }
        } else if ("fi.bralanor.android.events.EyeFiStopActiveListening".equals(action)) {
            stateManager(EVENT_STOP_LISTENER);
        } else if ("fi.bralanor.android.events.EyeFiCheckForSoftAP".equals(action)) {
            stateManager(EVENT_CHECK_FOR_SOFTAP);
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            stateManager(EVENT_SCAN_RESULTS);  
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // Listening is switched on here directly and again by masterServerStateManager once
            // the event is handled, since startListening also calls setListening(true).
            masterThread.setListening(true);
            stateManager(EVENT_MEDIA_MOUNTED);
        } else if (action.equals(Intent.ACTION_MEDIA_REMOVED) ||
                   action.equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
                   action.equals(Intent.ACTION_MEDIA_CHECKING) ||
                   action.equals(Intent.ACTION_MEDIA_SHARED)) {
            // As with mounting, listening is switched off immediately, before the queued event
            // reaches masterServerStateManager.
            masterThread.setListening(false);
            stateManager(EVENT_MEDIA_OFFLINE);
        } else if (action.equals("fi.bralanor.android.EYEFI_UNPAIRED_DEVICE")) {
            // Expects the intent to carry extras; if the given MAC is the Wi-Fi connection in use,
            // the searching mechanism is stopped without sending any state event.
            Bundle bundle = intent.getExtras();
            // get the mac of the device to be added
            String thisMac = (String)(bundle.get("fi.bralanor.android.EYEFI_PAIRED_DEVICE_MAC"));
            if (ConnectivityTask.isWifiConnected(context, thisMac)) {
                stopAPConnect();
            }
        } else if (action.equals("fi.bralanor.android.events.EyeFiPreferenceUpdate")) {
            
        }
    }

    /**
     * This method will schedule a scheduleRetry event.
     */    
    private final void scheduleRetry(int delay) {
        // Removing first keeps at most one pending retry on retryHandler, so a new delay replaces
        // an earlier one: scheduleRetry(10) after a 45 s repost makes the next retry fire in 10
        // ms.
        retryHandler.removeCallbacks(retryRunnable);
        retryHandler.postDelayed(retryRunnable, delay);
    }
    
    /**
     * This method will schedule a connection timeout.
     */    
    private final void scheduleConnectTimeout() {        
        // The timeout is queued on connectTimeoutHandler, so removeCallbacks on connectTimeoutHandler
        // cancels this particular posting.
        connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
        // The timeout restarts from the full 180000 ms on each call, so repeated calls push it
        // back.
        connectTimeoutHandler.postDelayed(connectTimeoutRunnable, DISCONNECT_TIMEOUT);
    }    
    
    /**
     * The constructor. 
     * @param callbacks
     */    
    public CardService(ITaskCallbacks callbacks) {
        // Only stores the callbacks; context, apConnect and the threads are created in initialize,
        // which must run before the other methods.
        this.callbacks = callbacks;        
    }

    /**
     * Start the Master Server Thread in listening mode.
     */
    private void startListening() {
        // masterThread is null before initialize and after terminate, and then nothing happens.
        if (masterThread != null) {
            masterThread.setListening(true); 
        }
    }

    /**
     * Stop the Master Server Thread from listening.
     */
    private void stopListening() {
        if (masterThread != null) {
            masterThread.setListening(false);
        }
    }

    /**
     * Start up the card searching mechanism should it not be active already.
     */
    public synchronized void startAPConnect() {
        // Saving Wi-Fi state, enabling Wi-Fi and taking the lock happen only while inactive, so
        // repeated calls do not overwrite the saved state; everything below runs on every call.
        if (!apConnect.isActive()) {
            apConnect.saveCurrentWifiState();
            apConnect.enableWifi();
            apConnect.grabWifiLock();
            apConnect.setActive(true);
        }
        // A 10 ms retry starts a search almost at once, and outside direct mode retryRunnable then
        // repeats every RETRY_TIMEOUT.
        scheduleRetry(10);
        if (! this.directMode) {
            scheduleConnectTimeout();
        }
        Intent i = new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS");
        // Status code 0 is broadcast here and 1 in stopAPConnect.
        i.putExtra("fi.bralanor.android.STATUS_CODE_ID", 0);
        context.sendBroadcast(i);
    }

    /**
     * Stop the card searching mechanism should it be active.
     */
    private synchronized void stopAPConnect() {
        // restoreWifiState receives whether the machine is CONNECTED at this moment; callers
        // change state only after this returns, so a CONNECTED machine passes true.
        if (apConnect.isActive()) {
            apConnect.releaseWifiLock();
            apConnect.restoreWifiState(this.state == STATE_CONNECTED);
            apConnect.setActive(false);
        }
        Intent i = new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS");
        i.putExtra("fi.bralanor.android.STATUS_CODE_ID", 1);
        context.sendBroadcast(i);
    }

    private synchronized void setActiveListening(boolean activeListening) {
        // Writes a static flag on EyeFiAndroid; the lock is this instance, so it orders the write
        // only against this service's synchronized methods.
        EyeFiAndroid.activeListening = activeListening;
    }

    private synchronized void setPassiveListening(boolean passiveListening) {
        EyeFiAndroid.passiveListening = passiveListening;
    }
    
    /**
     * State manager for the master server thread.
     * @param event
     */ 
    public synchronized void masterServerStateManager(int event) {
        // thStateManager calls this after every event whatever the state, so media events toggle
        // master server listening even in states that ignore them; other events do nothing here.
        switch (event) {
            case EVENT_MEDIA_MOUNTED:
                // sd card mounted or present, we are listening
                startListening();
                setPassiveListening(true);
                break;
            case EVENT_MEDIA_OFFLINE:
                // sd card not mounted on the system
                stopListening();
                setPassiveListening(false);
                break;
        }
    }
    
    /**
     * The state manager that will be called in each state and event 
     * combination. This is to keep up with the last time that the AP was 
     * turned on and offer a mechanism to timeout specifically when we are 
     * waiting for a connection to happen.
     * @param event
     */    
    public void thStateManager(int event) {  
        // beforeState is kept so stateChange can log the transition; each inner switch ignores
        // events it does not list, leaving state unchanged.
        int beforeState = this.state;
        switch (this.state) {
            case STATE_IDLE:
                switch (event) {
                    // In IDLE a leftover timeout only re-enables networks and disables the
                    // attempted AP, without a state change.
                    case EVENT_DISCONNECT_TIMEOUT:
                        apConnect.reenableNetworks();
                        disableAttemptedNetwork(apConnect);
                        break;
                    case EVENT_CHECK_FOR_SOFTAP:
                        // A scan is scheduled 10 ms later on scanHandler only when no card is
                        // connected and no transfer is running; the resulting EVENT_SCAN comes
                        // back through stateManager.
                        if (! ConnectivityTask.isEyefiCardConnected(
                                    this.context) && ! 
                                        ConnectivityTask.isCardTransferInProgress()) {
                            scanHandler.removeCallbacks(scanRunnable);
                            scanHandler.postDelayed(scanRunnable, 10);
                        }
                        break;
                    case EVENT_SCAN_RESULTS:
                        // With card configurations found, auto-connect on and the SD card mounted,
                        // the service connects at once; otherwise it only announces the card.
                        List<WifiConfiguration> wifis = apConnect.findSoftAPs();
                        if (wifis != null && wifis.size() > 0) {
                            int size = wifis != null ? wifis.size() : 0;
                            String s = String.format("Scan results received - found %d card(s)", size);
                            Log.i(TAG, s);
                            // mount state is important here
                            if (EyeFiAndroid.autoConnect && isSdCardMounted()) {
                                startAPConnect();
                                // findAndConnectAP reports whether a connection attempt started:
                                // true gives CONNECTING, false gives SEARCHING, where retries
                                // continue.
                                this.state = apConnect.findAndConnectAP(false) ? CardService.STATE_CONNECTING :
                                        CardService.STATE_SEARCHING;
                            } else {
                                // broadcast the fact that we found the WiFi that we are looking for
                                int noofAPs = wifis.size();
                                // The SSID is attached only when exactly one card was found: one
                                // result puts its SSID in the broadcast, two results send only the
                                // count.
                                String ssid = noofAPs == 1 ? wifis.get(0).SSID : null;                           
                                // The broadcast and notification are skipped when
                                // ConnectivityTask.eyefiCardConnected returns 1.
                                if (ConnectivityTask.eyefiCardConnected(this.context) != 1) {
                                    final Intent intent = new Intent("fi.bralanor.android.services.eyefiCardAvailable");
                                    intent.putExtra("fi.bralanor.android.noofAPs", noofAPs);
                                    if (ssid != null) {
                                        intent.putExtra("fi.bralanor.android.ap_ssid", ssid);
                                    }
                                    this.context.sendBroadcast(intent);
                                    NotificationManager mNotificationManager = (NotificationManager)
                                        this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    Notification apInRange = new Notification(R.drawable.eyefi_inrange, "", 
                                                System.currentTimeMillis());  
                                    PendingIntent contentIntent = PendingIntent.
                                        getActivity(this.context, 0, new 
                                                Intent(this.context, WifiSelectActivity.class), 0);
                                    apInRange.setLatestEventInfo(this.context,
                                            this.context.getString(R.string.apInRange), 
                                            this.context.getString(R.string.clickToSee), 
                                            contentIntent);    
                                    // Auto-cancel and ongoing; cancelNotification clears it when a
                                    // scan finds no cards, when a search attempt fails, or when a
                                    // card soft AP connects.
                                    apInRange.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;   
                                    mNotificationManager.notify(EyeFiAndroidConstants.STATUS_NOTIFICATION_SOFTAP_INRANGE_ID, apInRange);
                                }
                            }
                        } else {
                            cancelNotification();
                        }                        
                        break;
                    case EVENT_START_LISTENER:
                        if (event == EVENT_START_LISTENER) {
                            this.directMode = false;
                        }
                        // Active listening is set whether or not the SD card is mounted.
                        setActiveListening(true);
                        if (isSdCardMounted()) {
                            startAPConnect();
                            this.state = apConnect.findAndConnectAP(false) ? CardService.STATE_CONNECTING :
                                CardService.STATE_SEARCHING;
                        } else {
                            // Without a mounted SD card the machine waits for MEDIA_MOUNTED,
                            // bounded by the 3-minute disconnect timeout.
                            connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
                            connectTimeoutHandler.postDelayed(connectTimeoutRunnable, DISCONNECT_TIMEOUT);
                            this.state = CardService.STATE_WAITING_TO_CONNECT;
                        }
                        break;
                }
                break;
            case STATE_SEARCHING:
                this.state = handleSearchingEvent(event);                
                break;
            case STATE_CONNECTED:
                switch (event) {
                    case EVENT_RETRY_TIMEOUT:
                        // Once connected, retries stop; a retry that was already queued only
                        // removes retryRunnable.
                        retryHandler.removeCallbacks(retryRunnable);
                        break;
                    case EVENT_DISCONNECT_TIMEOUT:
                    case EVENT_STOP_LISTENER:
                    case EVENT_MEDIA_OFFLINE:
                    case EVENT_NETWORK_DISCONNECTED:
                        // Each of these tells listeners the card is gone, and handleStateEvent
                        // picks the next state: NETWORK_DISCONNECTED gives SEARCHING with a 22.5 s
                        // retry, STOP_LISTENER gives IDLE.
                        this.context.sendBroadcast(new Intent("fi.bralanor.android.services.eyefiCardDisconnected"));
                        this.state = handleStateEvent(STATE_CONNECTED, event);
                        break;
                    case EVENT_NETWORK_CONNECTED:
                        // Another network replaced the card, so networks are re-enabled and a
                        // retry 100 ms later resumes the search from SEARCHING.
                        apConnect.reenableNetworks();
                        scheduleRetry(RETRY_CONNECTED_TIMEOUT);
                        this.context.sendBroadcast(new Intent("fi.bralanor.android.services.eyefiCardDisconnected"));
                        this.state = CardService.STATE_SEARCHING;
                        break;
                }
                break;
            case STATE_CONNECTING:
                switch (event) {
                    case EVENT_NETWORK_CONNECTED_SOFTAP:
                        // All three pending runnables are removed, so neither a retry, a scan nor
                        // the disconnect timeout fires while connected.
                        retryHandler.removeCallbacks(retryRunnable);
                        connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
                        scanHandler.removeCallbacks(scanRunnable);
                        this.context.sendBroadcast(new Intent("fi.bralanor.android.services.eyefiCardConnected"));
                        this.state = CardService.STATE_CONNECTED;
                        break;
                    case EVENT_RETRY_TIMEOUT:
                        // A retry before the card joins re-enables networks and lets
                        // handleSearchingEvent try again, ending in CONNECTING, SEARCHING or, in
                        // direct mode, IDLE.
                        apConnect.reenableNetworks();
                        this.state = handleSearchingEvent(event);
                        break;
                    case EVENT_DISCONNECT_TIMEOUT:
                    case EVENT_STOP_LISTENER:
                    case EVENT_MEDIA_OFFLINE:
                        this.state = handleStateEvent(STATE_CONNECTING, event);
                        break;
                    case EVENT_NETWORK_CONNECTED:
                        Log.i(TAG, "Wrong network connected - let retry handle it");
                        apConnect.reenableNetworks();
                        scheduleRetry(RETRY_CONNECTED_TIMEOUT);
                        // handleStateEvent has no case for EVENT_NETWORK_CONNECTED, so it returns
                        // the tentative STATE_SEARCHING unchanged.
                        this.state = handleStateEvent(STATE_SEARCHING, event); 
                        break;
                }
                break;
            case STATE_WAITING_TO_CONNECT:
                switch (event) {
                    case EVENT_MEDIA_MOUNTED:
                        // Once the SD card mounts, searching starts with the first retry 45 s away
                        // and a fresh 3-minute timeout.
                        scheduleRetry(RETRY_TIMEOUT);
                        scheduleConnectTimeout();
                        this.state = STATE_SEARCHING;
                        break;
                    case EVENT_NETWORK_CONNECTED_SOFTAP:
                        // this should never happen
                        Log.e(TAG, "Strangely we are connected to a SoftAP with no external storage. ");
                        // State stays WAITING_TO_CONNECT; only the searching mechanism is stopped.
                        stopAPConnect();
                        break;
                    case EVENT_DISCONNECT_TIMEOUT:
                    case EVENT_STOP_LISTENER:
                        this.state = handleStateEvent(STATE_WAITING_TO_CONNECT, event);
                        break;
                }
                break;
        }
        // Runs after the state switch for every event, including ones the current state ignored.
        masterServerStateManager(event);
        this.stateChange(event, beforeState, this.state);       
    }
    
    /**
     * Attempt to place an event to the State Manager event queue. This will
     * happen regardless of the active state of the thread.
     * @param event
     */
    public void stateManager(int event) {
        // Callable from any thread: the message is handled later on the manager thread, so state
        // has not changed when this returns; with no manager handler the event is dropped.
        if (managerHandler != null) {
            Message msg = managerHandler.obtainMessage();
            msg.obj = event;
            managerHandler.sendMessage(msg);
            String s = "Sent " + getEventName(event) + " to CardMgr thread";
        }
    }

    /**
     * Handle the events shared by several states. The method takes in a
     * tentative transition state which is returned unless the event leads
     * to a different state.
     * @param newState to transition to from here.
     * @param event 
     */
    private int handleStateEvent(int newState, int event) {
        // Events without a case here return the tentative newState the caller passed in.
        switch (event) {
            case EVENT_DISCONNECT_TIMEOUT:
                // Gives up on the card: the attempted AP is disabled, Wi-Fi state restored, active
                // listening cleared and the soft-AP check reset, ending in IDLE.
                Log.i(TAG, "Disconnect timeout - terminating Active listening");
                disableAttemptedNetwork(apConnect);
                stopAPConnect();
                setActiveListening(false);
                EyeFiAndroid.resetSoftAPActiveCheck();
                newState = STATE_IDLE;
                break;
            case EVENT_NETWORK_DISCONNECTED:
                // The timeout is removed before any repost, so the card gets a fresh 3 minutes to
                // return; a non-IDLE tentative state retries after RETRY_TIMEOUT / 2 = 22500 ms,
                // while an IDLE one stops retries and lets the timeout fire after 100 ms.
                connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
                apConnect.reenableNetworks();
                disableAttemptedNetwork(apConnect);
                if (newState != STATE_IDLE) {
                    newState = STATE_SEARCHING;
                    connectTimeoutHandler.postDelayed(connectTimeoutRunnable, DISCONNECT_TIMEOUT);
                    scheduleRetry(RETRY_TIMEOUT / 2);
                } else {
                    retryHandler.removeCallbacks(retryRunnable);
                    connectTimeoutHandler.postDelayed(connectTimeoutRunnable, RETRY_CONNECTED_TIMEOUT);
                }
                break;
            case EVENT_MEDIA_OFFLINE:
                stopAPConnect();
                // Either branch yields WAITING_TO_CONNECT, so losing the SD card parks the machine
                // there until MEDIA_MOUNTED.
                newState = state == STATE_CONNECTED ? STATE_WAITING_TO_CONNECT : STATE_WAITING_TO_CONNECT;
                break;
            case EVENT_STOP_LISTENER:
                // Unlike the disconnect timeout, this also re-enables networks and leaves the
                // soft-AP check untouched.
                stopAPConnect();
                apConnect.reenableNetworks();   
                disableAttemptedNetwork(apConnect);
                setActiveListening(false);
                newState = STATE_IDLE; 
                break;
        }
        return newState;
    }   

    /**
     * Handle the event that when we may be searching. This is for quite a lot 
     * of different events that may occur and eventually trigger something.
     * @param event to be handled
     */
    private int handleSearchingEvent(int event) {
        // Starts at SEARCHING, so events without a case keep the machine searching; the CONNECTING
        // state also calls this for retry timeouts.
        int newState = STATE_SEARCHING;
        switch (event) {
            case EVENT_NETWORK_CONNECTED_SOFTAP:
                // The card joined while searching, so retries and the timeout are cancelled before
                // moving to CONNECTED.
                retryHandler.removeCallbacks(retryRunnable);
                connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
                this.context.sendBroadcast(new Intent("fi.bralanor.android.services.eyefiCardConnected"));
                newState = STATE_CONNECTED;
                break;
            case EVENT_START_LISTENER:
                scheduleRetry(RETRY_TIMEOUT);
                break;
            case EVENT_DISCONNECT_TIMEOUT:
            case EVENT_STOP_LISTENER:
            case EVENT_MEDIA_OFFLINE:
                newState = handleStateEvent(STATE_SEARCHING, event);
                break;
            case EVENT_RETRY_TIMEOUT:
            case EVENT_SCAN_RESULTS:
                // Only retries pass true to findAndConnectAP, while scan results pass false; a
                // started attempt moves to CONNECTING.
                if (apConnect.findAndConnectAP(event == EVENT_RETRY_TIMEOUT)) {
                    newState = STATE_CONNECTING;
                } else {                    
                    // Outside direct mode a failed attempt waits 45 s for the next retry; in
                    // direct mode one failure ends the attempt, clears active listening and
                    // returns to IDLE.
                    if (! this.directMode) {
                        scheduleRetry(RETRY_TIMEOUT);
                        cancelNotification();
                    } else {
                        retryHandler.removeCallbacks(retryRunnable);
                        this.directMode = false;
                        setActiveListening(false);
                        cancelNotification();
                        newState = STATE_IDLE;
                    }
                }
                break;
        }
        return newState;
    }
    
    /**
     * Log the state change event.
     * @param event
     * @param oldState
     * @param newState
     */
    public final void stateChange(int event, int oldState, int newState) {
        // Only real transitions are logged; events that leave the state unchanged produce no log
        // line.
        if (oldState != newState) {
            String oldStateStr = getStateName(oldState);
            String newStateStr = getStateName(newState);    
            String eventName = getEventName(event);
            Log.i(TAG, "Event: " + eventName + "  Transition from " + oldStateStr + " ==> " + newStateStr);
            
        }
    }
    
    /**
     * Disable the last attempted network that we tried to connect to. 
     */
    
    private static void disableAttemptedNetwork(APConnect apConnect) {
        // Acts only while EyeFiAndroid.softapActiveCheck is set, which handleStateEvent resets on
        // a disconnect timeout right after calling this.
        if (EyeFiAndroid.softapActiveCheck) {
            apConnect.disableAttemptedAP();
        }
    }

    /**
     * Card work runs on the manager thread, so the work-queue hooks below report no work, and the
     * status and priority hooks return fixed values or do nothing.
     */
    @Override
    public boolean doOneWorkItem() {
        return false;
    }

    @Override
    public boolean doWork() {
        return false;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }
            
    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void setPriority(int priority) {
    }

    private void startManagerThread() {
        CardManagerThread th = new CardManagerThread();
        th.setName("CardMgrThread");
        th.setApConnect(apConnect);
        th.setUncaughtExceptionHandler(exceptionHandler);
        // Resetting to IDLE before start means a restart from exceptionHandler begins from a clean
        // state; the new thread sets managerHandler and queues INIT once it runs.
        state = STATE_IDLE;
        th.start();
    }
    
    @Override
    public synchronized boolean initialize(Context context) {
                
        // Clearing the static stopped flag lets start register its events again.
        stopped = false;
        this.context = context;
        apConnect = new APConnect(this.context);
        apConnect.initialize(this.context);

        // The master server thread is shared through EyeFiAndroid: an existing one is reused, and
        // a new one starts listening only if the SD card is mounted.
        masterThread = EyeFiAndroid.getMasterThread();
        if (masterThread == null) {
            masterThread = new MasterServerThread();
            EyeFiAndroid.setMasterThread(masterThread);
            masterThread.setListening(CardService.isSdCardMounted());
            masterThread.start();            
        } else {
            Log.e(TAG, "Master thread already created!");  
        }
        
        // Must follow the APConnect setup, because the thread receives apConnect and uses it for
        // INIT straight away.
        startManagerThread();
        
        initialized = true;
        Log.i(TAG, "initialized");
        return false;
        
    };

    @Override
    public void terminate() {
        if (initialized) {
            // enqueue a message to terminate this damn thread so it does not 
            // consume messages anymore
            if (managerHandler != null) {
                // TERM queues behind events already sent, so the looper quits only after those are
                // handled.
                Message msg = managerHandler.obtainMessage();
                msg.obj = CardService.EVENT_TERM;
                managerHandler.sendMessage(msg);                
            }
            // The master thread and APConnect are torn down without waiting for the manager thread
            // to exit.
            masterThread.terminate();
            masterThread = null;
            EyeFiAndroid.setMasterThread(null);
            apConnect.close();
            apConnect = null;
            // Clearing stopped lets a later initialize and start run again.
            stopped = false;    
            Log.i(TAG, "Terminated");
        }
    }
    
    @Override
    public void start() {
        // The stopped flag makes this run once until stop or terminate clears it; it turns on
        // listening and registers nine intent actions with the callbacks so that processEvent
        // receives them.
        if (! stopped) {
            stopped = true;

            startListening();        
            callbacks.addEvent(this, Intent.ACTION_MEDIA_MOUNTED);
            callbacks.addEvent(this, ConnectivityManager.CONNECTIVITY_ACTION);
            callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiStartActiveListening");
            callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiStopActiveListening");
            callbacks.addEvent(this, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiConnectSoftAP");
            callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiCheckForSoftAP");
            callbacks.addEvent(this, "fi.bralanor.android.EYEFI_UNPAIRED_DEVICE");            
            callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiPreferenceUpdate");
            Log.i(TAG, "Started");
        }
    }

    @Override
    public void stop() {
        if (initialized) {
            // Cancels pending retries and scans, disables the attempted AP, restores Wi-Fi, stops
            // listening and unregisters the events; state keeps its current value.
            retryHandler.removeCallbacks(retryRunnable);
            scanHandler.removeCallbacks(scanRunnable);
            disableAttemptedNetwork(apConnect);            
            stopAPConnect();
            stopListening();
            callbacks.removeEvents(this);
            Log.i(TAG, "Stopped");
            stopped = false;
        }
    }

    @Override
    public boolean haveWork() {
        return false;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    /**
     * Logs an uncaught exception of the manager thread and starts a new
     * manager thread.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.
        UncaughtExceptionHandler() {
        // Runs on the dying manager thread; the thread name is appended directly to its id, so id
        // 12 with message "x" logs "Uncaught exception[12CardMgrThread]: , x". After reporting
        // through FlurryAgent.onError it starts a fresh manager thread, which resets state to IDLE
        // and re-runs INIT.
        @Override
        public final void uncaughtException(Thread t, Throwable e) {
            String errorMsg = "";
            if (e.getMessage() != null) {
                errorMsg = ", " + e.getMessage();
            }
            String threadName = t.getName() != null ? t.getName() : "";
            String msg = "Uncaught exception[" + t.getId() + threadName + "]: " + errorMsg;
            Log.i(TAG, msg);
            e.printStackTrace();
            FlurryAgent.onError("CardService", errorMsg, "Card");
            startManagerThread();
        }    
    };    
    
}
