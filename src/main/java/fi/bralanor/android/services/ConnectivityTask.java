/*
 * Tracks which network the device is on, whether its Wi-Fi access point is a camera card, and
 * whether the upload server answers an echo request, then broadcasts the result to the app.
 * Connectivity, background-data, periodic, connectivity-check and receiver-status broadcasts
 * arrive through processEvent once start has registered them. Most of these paths end in
 * pingServer, which starts a PingThread, or in sendNetworkEvent. The ping thread retries the echo,
 * reports through sendNetworkEvent and clears its own state on the handler's thread. The last
 * network type, the server reachability, the ping throttle time and the card-transfer flag are
 * static, so every instance and the static helpers share them.
 */
package fi.bralanor.android.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.utils.HTTPHelper;
import fi.bralanor.api.json.JsonEyeFiService;
import fi.bralanor.api.services.IEchoService;

/*
 * Tracks the active network, whether the camera card network is joined and
 * whether the upload server can be reached.
 */
public class ConnectivityTask implements IEyeFiTask {

    /**
     * Return code of eyefiCardConnected when the access point's BSSID starts with the card prefix;
     * the other codes are 0 (some other access point) and 2 (no BSSID).
     */
    public static final int EYEFI_CARD_CONNECTED = 1;
    /**
     * Network type that effectiveNetworkType reports instead of TYPE_WIFI while the card network
     * is joined; it lies outside the ConnectivityManager types, so callers test for it before
     * normalizing.
     */
    public static final int EYEFI_CARD_NETWORK_TYPE = 1337;
    public static final int INVALID_NETWORK_TYPE = -1;
    public static final String TAG = "ConnectivityTask";

    // heartbeat counter in milliseconds
    private long nextCheckDelay = -1L;

    /**
     * Interface to implement for callbacks to manage the task from
     */
    private ITaskCallbacks callbacks;

    /**
     * Never assigned here, so getEyefiAddr returns its fixed fallback host.
     */
    private static String eyefiAddr;
    /**
     * Type last broadcast by sendNetworkEvent; it stays INVALID_NETWORK_TYPE until the first
     * broadcast that carries a real type.
     */
    private static int lastNetworkType = INVALID_NETWORK_TYPE;
    private static boolean serverAccessible = false;
    /**
     * Earliest wall-clock time at which pingServer may start another ping; it is set 10 seconds
     * ahead each time a ping starts.
     */
    private static long lastPingMillis = 0;
    private static boolean cardTransferInProgress = false;

    private IEchoService echoService;

    /**
     * Volatile because the ping thread, the handler's thread and the event callers all read and
     * write it.
     */
    private volatile boolean pinging = false;
    private volatile boolean stopRequested = false;

    public boolean eyefiConnected = false;
    private boolean connectivityCheckRequested = false;

    private Context context;

    private boolean backgroundDataEnabled;
    // 1 = disconnected, 2 = connecting, 3 = connected
    private volatile int connectState = 1;

    private boolean started = false;

    /**
     * Current ping thread, replaced by each pingServer call and cleared by pingDoneTask; an older
     * thread compares itself with this to see whether it is still current.
     */
    volatile PingThread pingThread = null;

    /**
     * The Handler is bound to the Looper of the thread that constructs this task, so pingDoneTask
     * and transferEndTask run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Posted by a ping thread that was not cancelled, so pinging and pingThread are cleared on the
     * handler's thread rather than on the finishing thread.
     */
    private Runnable pingDoneTask = new Runnable() {
        public final void run() {
            Log.i(TAG, "ping task completed: " + serverAccessible + " type="
                    + lastNetworkType);
            pinging = false;
            pingThread = null;
        }
    };

    /**
     * Runs one reachability check of up to five attempts off the caller's thread; networkType and
     * context must be set before start, because they are only read inside run.
     */
    private final class PingThread extends Thread {
        Context context;
        int networkType = INVALID_NETWORK_TYPE;
        volatile boolean cancelled = false;

        public final void setNetworkType(int networkType) {
            this.networkType = networkType;
        }

        public final void setContext(Context context) {
            this.context = context;
        }

        public final void cancel() {
            cancelled = true;
        }

        public final void run() {
            // Before API level 9 the check goes through the echo service, loaded on first use;
            // from level 9 it is a direct HTTP ping.
            if (Build.VERSION.SDK_INT < 9) {
                if (echoService == null) {
                    echoService = loadEchoService(context);
                    if (echoService == null) {
                        Log.e(TAG, "Echo service init error");
                    }
                }
            }
            Log.i(TAG, "pinging");
            int delay;
            boolean ok = false;
            // Stops at the first success, after five attempts, or once cancel has been called.
            for (int retry = 0; !cancelled && retry < 5; retry++) {
                try {
                    if (Build.VERSION.SDK_INT < 9) {
                        ok = !echoService.echo().hasError();
                    } else {
                        // A failed ping is retried once at once within the same attempt, so one
                        // attempt can send two requests.
                        ok = HTTPHelper
                                .eyefiPing("http://api.cardservice.example/api/rest/manager/1.2/?method=test.echo");
                        if (!ok) {
                            ok = HTTPHelper
                                    .eyefiPing("http://api.cardservice.example/api/rest/manager/1.2/?method=test.echo");
                        }
                    }
                    if (ok) {
                        break;
                    }
                    // The wait grows with each failure: 0, 5000, 10000, 15000, then 20000 ms after
                    // the fifth, so a run that never succeeds sleeps 50 seconds in all.
                    delay = retry * 5000;
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupt from pingServer, processConnectedState or terminate ends the
                    // thread at once, leaving pinging and pingThread for the next pingServer call
                    // to overwrite.
                    return;
                }
                if (cancelled) {
                    // Locks the task so that a cancelled thread that has already been replaced
                    // cannot reset the newer thread's pinging flag.
                    synchronized (ConnectivityTask.this) {
                        if (pingThread == this) {
                            pinging = false;
                        }
                    }
                    return;
                }
            }
            if (!cancelled) {
                // Only a success changes the state, to 3; after a failure it stays at whatever
                // pingServer set, normally 2.
                connectState = ok ? 3 : connectState;
                String msg = "eyefiConnectState: " + connectState;
                // Broadcasts only if the type or the reachability differs from the shared last
                // values; this call takes the task's monitor, so it waits for any pingServer in
                // progress.
                sendNetworkEvent(context, networkType, ok);
                // clear the ping state on the handler's thread
                handler.postDelayed(pingDoneTask, 1);
            }
        }
    }

    public final void checkNetworkConnectivity() {
        connectivityCheckRequested = true;
    }

    /**
     * Adds up to ±2.5 seconds of jitter and keeps at least 160 ms; for 30 seconds the result falls
     * between 27500 and 32499 ms.
     */
    private static long randomDelayMillis(int delaySeconds) {
        long millis = delaySeconds * 1000
                + (int) ((Math.random() - 0.5) * 5000.0);
        if (millis < 160L) {
            millis = 160L;
        }
        return millis;
    }

    public static boolean isEyefiCardConnected(Context context) {
        return eyefiCardConnected(context) == EYEFI_CARD_CONNECTED;
    }

    /**
     * Lowercases a MAC and turns colons into dashes, so "0A:1B:2C" becomes "0a-1b-2c"; a null
     * argument throws NullPointerException.
     */
    public static final String canonicalMac(String macAddr) {
        return macAddr.toLowerCase().replaceAll(":", "-");
    }

    /*
     * Returns 0 when not on the card network, EYEFI_CARD_CONNECTED when the
     * access point belongs to a card and 2 when there is no access point.
     */
    public static int eyefiCardConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        try {
            // Any error while reading the connection info is reported as 0, the same as an
            // ordinary access point.
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Throwable t) {
            Log.e(TAG, "unable to get wifi info: " + t.getMessage());
            return 0;
        }
        String bssid = wifiInfo.getBSSID();
        if (bssid == null) {
            return 2;
        }
        int result = 0;
        bssid = canonicalMac(bssid);
        // Compares the first eight characters of the dashed form, which hold the first three
        // octets, with the card prefix.
        if (bssid.length() > 8 && bssid.substring(0, 8).equals("00-18-56")) {
            result = EYEFI_CARD_CONNECTED;
        } else if (bssid.length() <= 8) {
            Log.e(TAG, "Invalid mac addr: " + bssid);
        }
        return result;
    }

    /**
     * Unlike eyefiCardConnected, this first requires the active network to be Wi-Fi, and any
     * thrown error yields false.
     */
    public static boolean isWifiConnected(Context context, String ssid) {
        ConnectivityManager connectionManager = (ConnectivityManager) EyeFiAndroid.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwi;
        try {
            nwi = connectionManager.getActiveNetworkInfo();
            if (nwi == null) {
                return false;
            }
            if (nwi.getType() != ConnectivityManager.TYPE_WIFI) {
                return false;
            }
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            wifiInfo = wifiManager.getConnectionInfo();
            String bssid = wifiInfo.getBSSID();
            if (bssid == null) {
                return false;
            }
            // Callers pass the card's MAC, written with dashes or colons.
            if (ssid != null && canonicalMac(bssid).equals(canonicalMac(ssid))) {
                Log.i(TAG, "Connected to " + ssid);
                return true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Unable to get wifi info: " + t.getMessage());
            return false;
        }
        return false;
    }

    /**
     * True when the active network is Wi-Fi and an access point BSSID is known, whichever access
     * point it is.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectionManager = (ConnectivityManager) EyeFiAndroid.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwi;
        try {
            nwi = connectionManager.getActiveNetworkInfo();
            if (nwi == null) {
                return false;
            }
            if (nwi.getType() != ConnectivityManager.TYPE_WIFI) {
                return false;
            }
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            wifiInfo = wifiManager.getConnectionInfo();
            String bssid = wifiInfo.getBSSID();
            if (bssid == null) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Unable to get wifi info: " + t.getMessage());
            return false;
        }
    }

    public static final boolean isServerAccessible() {
        return serverAccessible;
    }

    public static final int connectedNetworkType() {
        return lastNetworkType;
    }

    /**
     * Requires the application object to be EyeFiAndroid; returns null when it has no API service
     * yet.
     */
    private static IEchoService loadEchoService(Context context) {
        JsonEyeFiService svc = ((EyeFiAndroid) context.getApplicationContext())
                .getApiService();
        if (svc == null)
            return null;
        return svc.getEchoService();
    }

    public static String getEyefiAddr() {
        return (ConnectivityTask.eyefiAddr == null) ? "api.cardservice.example"
                : ConnectivityTask.eyefiAddr;
    }

    /**
     * Broadcast the server status when the network type or the server
     * accessibility has changed.
     */
    public synchronized void sendNetworkEvent(Context context, int networkType,
            boolean ok) {
        // Broadcasts only on a change: with last values (TYPE_WIFI, true), the call (TYPE_WIFI,
        // true) sends nothing, but (TYPE_WIFI, false) updates the shared values and sends.
        boolean sendMsg = (networkType != lastNetworkType)
                || (ok != serverAccessible);
        if (sendMsg) {
            lastNetworkType = networkType;
            serverAccessible = ok;
            Intent intent = new Intent(
                    "fi.bralanor.android.events.EyeFiServerStatus");
            intent.putExtra("fi.bralanor.android.EYEFI_CONNECTED", ok);
            intent.putExtra("fi.bralanor.android.EYEFI_CONNECT_TYPE", networkType);
            intent.putExtra(
                    "fi.bralanor.android.eyefiDirectMode",
                    eyefiCardConnected(context) == EYEFI_CARD_CONNECTED);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Synchronized with sendNetworkEvent so that starting a ping and recording a broadcast never
     * interleave on this task.
     */
    public synchronized void pingServer(Context context, int connectType) {
        String connectState = null;
        switch (this.connectState) {
        case 1:
            connectState = "Disconnected";
            break;
        case 2:
            connectState = "Connecting";
            break;
        case 3:
            connectState = "Connected";
            break;
        default:
            connectState = "Unknown";
            break;
        }
        Log.i(TAG, "State = " + connectState + " pinging=" + pinging
                + " bkgrnd =" + backgroundDataEnabled + " lastNetType ="
                + lastNetworkType + " lastNetStatus =" + serverAccessible);
        long now = System.currentTimeMillis();
        // Calls within 10 seconds of the last ping start return here without pinging, even when
        // the network type has changed since.
        if (lastPingMillis > now) {
            return;
        }
        if (pingThread != null) {
            // The earlier thread is cancelled and interrupted so that it stops sleeping and does
            // not report a stale result.
            pingThread.cancel();
            pingThread.interrupt();
        }
        pinging = true;
        stopRequested = false;
        this.connectState = 2;
        Log.i(TAG, "ping server");
        pingThread = new PingThread();
        pingThread.setNetworkType(connectType);
        pingThread.setContext(context);
        pingThread.setPriority(Thread.NORM_PRIORITY - 1);
        pingThread.setName("PingThread");
        pingThread.start();
        lastPingMillis = now + 10000L;
    }

    /*
     * Extract just the detailed status from the NetworkInfo object
     */
    public String getDetailedState(NetworkInfo ni) {
        NetworkInfo.DetailedState state = ni.getDetailedState();
        switch (state) {
        case AUTHENTICATING:
            return "AUTHENTICATING";
        case CONNECTED:
            return "CONNECTED";
        case CONNECTING:
            return "CONNECTING";
        case DISCONNECTED:
            return "DISCONNECTED";
        case DISCONNECTING:
            return "DISCONNECTING";
        case FAILED:
            return "FAILED";
        case IDLE:
            return "IDLE";
        case OBTAINING_IPADDR:
            return "OBTAINING_IPADDR";
        case SCANNING:
            return "SCANNING";
        case SUSPENDED:
            return "SUSPENDED";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Keeps Wi-Fi as it is, maps WiMAX to mobile when EyeFiAndroid.wimaxIsMobile is set, and maps
     * every other type, ethernet included, to mobile.
     */
    private static int normalizeNetworkType(int type) {
        switch (type) {
        case ConnectivityManager.TYPE_WIFI:
            return type;
        case ConnectivityManager.TYPE_WIMAX:
            return EyeFiAndroid.wimaxIsMobile ? ConnectivityManager.TYPE_MOBILE
                    : type;
        default:
        case ConnectivityManager.TYPE_MOBILE:
            return ConnectivityManager.TYPE_MOBILE;
        }
    }

    public static boolean isMobileNetwork(int type) {
        return normalizeNetworkType(type) == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * A null NetworkInfo gives INVALID_NETWORK_TYPE; Wi-Fi joined to a card gives
     * EYEFI_CARD_NETWORK_TYPE; anything else is normalized.
     */
    private static final int effectiveNetworkType(NetworkInfo netInfo) {
        if (netInfo == null) {
            return INVALID_NETWORK_TYPE;
        }
        int type = netInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI
                && ConnectivityTask.isEyefiCardConnected(EyeFiAndroid.mContext)) {
            return ConnectivityTask.EYEFI_CARD_NETWORK_TYPE;
        }
        return normalizeNetworkType(type);
    }

    public static final int getNetworkType() {
        ConnectivityManager connectionManager = (ConnectivityManager) EyeFiAndroid.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return effectiveNetworkType(connectionManager.getActiveNetworkInfo());
    }

    /**
     * Checks the last broadcast type; the two sentinels are excluded first because
     * normalizeNetworkType would otherwise count them as mobile.
     */
    public final static boolean isConnectedMobileNetwork() {
        int type = connectedNetworkType();
        return type != INVALID_NETWORK_TYPE && type != EYEFI_CARD_NETWORK_TYPE
                && normalizeNetworkType(type) == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Process a wifi or mobile connect event
     */
    public final void processConnectedState(Context context,
            NetworkInfo netInfo) {
        ConnectivityManager connectionManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network only supplies the type shown in the log line; every decision below
        // uses the NetworkInfo passed in.
        NetworkInfo intentNetInfo = connectionManager.getActiveNetworkInfo();
        int networkType = effectiveNetworkType(intentNetInfo);
        this.backgroundDataEnabled = connectionManager
                .getBackgroundDataSetting();
        NetworkInfo.DetailedState detailedState = netInfo.getDetailedState();
        String msg = "Network state: " + getDetailedState(netInfo) + ", type= "
                + netInfo.getTypeName() + "(" + networkType + "), subtype="
                + netInfo.getSubtypeName();
        Log.i(TAG, msg);
        int netType = netInfo.getType();
        String reason = netInfo.getReason();
        if (reason != null) {
            msg = "  Reason: " + reason;
            Log.i(TAG, msg);
        }
        boolean connected = netInfo.isConnected();
        // Wi-Fi is handled only once it reaches the detailed CONNECTED state; a result of 2 (no
        // BSSID yet) does nothing.
        if (connected) {
            switch (netType) {
            case ConnectivityManager.TYPE_WIFI:
                // Did we just get detailed connected state?
                if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                    // check for Card connection
                    int result = eyefiCardConnected(context);
                    if (result == 0) {
                        pingServer(context, netType);
                        // Records the new type at once with the current reachability, since the
                        // ping reports asynchronously and may be throttled.
                        sendNetworkEvent(context, netType, serverAccessible);
                    } else if (result == EYEFI_CARD_CONNECTED) {
                        // we connected to the card:
                        msg = "Cardlink Card Connected..";
                        Log.i(TAG, msg);
                        // On the card network the server is not pinged, and the network is
                        // broadcast as not reaching it.
                        connectState = 1;
                        sendNetworkEvent(context, netType, false);
                    }
                }
                break;
            case ConnectivityManager.TYPE_WIMAX:
                if (EyeFiAndroid.wimaxIsMobile) {
                    pingServer(context, ConnectivityManager.TYPE_MOBILE);
                } else {
                    pingServer(context, netType);
                }
                break;
            // Every other connected type is pinged and reported as mobile.
            default:
                pingServer(context, ConnectivityManager.TYPE_MOBILE);
            }
        } else {
            Log.i(TAG, "Network unavailable");
            connectState = 1;
            // Losing the network also cancels a ping in flight, so a late success cannot mark the
            // server reachable again.
            sendNetworkEvent(context, INVALID_NETWORK_TYPE, false);
            if (pinging && pingThread != null) {
                pingThread.cancel();
                pingThread.interrupt();
            }
        }
    }

    public void checkEyeFiServiceStatus(Context context, Intent intent) {
        boolean hasNoConnectivity = intent
                .hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
        boolean noConnectivity = hasNoConnectivity ? intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) : false;
        NetworkInfo nwi;
        boolean hasNetwork = true;
        // An explicit no-connectivity extra is handled here alone; otherwise the event is
        // processed only when it carries a NetworkInfo extra.
        if (hasNoConnectivity && noConnectivity) {
            Log.i(TAG, "No networks");
            connectState = 1;
            sendNetworkEvent(context, INVALID_NETWORK_TYPE, false);
            hasNetwork = false;
        } else {
            hasNetwork = intent
                    .hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }
        if (hasNetwork) {
            nwi = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            this.processConnectedState(context, nwi);
        }
    }

    public void updateNetworkStatus(Context context) {
        // Reads the live active network rather than the cached type, so it also works before any
        // connectivity event has arrived.
        int networkType = getNetworkType();
        // don't check server access while the camera card is connected:
        if (networkType != INVALID_NETWORK_TYPE
                && networkType != EYEFI_CARD_NETWORK_TYPE) {
            pingServer(context, networkType);
        } else {
            sendNetworkEvent(context, INVALID_NETWORK_TYPE, false);
        }
    }

    public static boolean isCardTransferInProgress() {
        return ConnectivityTask.cardTransferInProgress;
    }

    private Handler transferHandler = new Handler();
    private Runnable transferEndTask = new Runnable() {
        public final void run() {
            setCardTransferInProgress(false);
        }
    };

    /**
     * Writes the shared static flag, so isCardTransferInProgress reports it for every instance.
     */
    protected void setCardTransferInProgress(final boolean cardTransferInProgress) {
        String msg = "Card transfer: "
                + (cardTransferInProgress ? "running" : "stopped");
        Log.i(TAG, msg);
        ConnectivityTask.cardTransferInProgress = cardTransferInProgress;
    }

    @Override
    public void processEvent(final Context context, Intent intent) {
        final String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            this.checkEyeFiServiceStatus(context, intent);
        } else if ("fi.bralanor.android.events.EyeFiMediaConnectivityCheck".equals(action)) {
            this.updateNetworkStatus(context);
        } else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED
                .equals(action)) {
            this.updateNetworkStatus(context);
        } else if ("fi.bralanor.android.events.EyeFiMediaPeriodicEvent".equals(action)) {
            // A negative countdown means the next check is due: a new delay is chosen, 30 seconds
            // when the callbacks report work and 150 seconds when not, and the server is pinged
            // only if it is currently unreachable.
            if (nextCheckDelay < 0) {
                boolean haveWork = callbacks.workAvailable(this);
                if (haveWork) {
                    nextCheckDelay = randomDelayMillis(30);
                } else {
                    nextCheckDelay = randomDelayMillis(150);
                }
                if (!isServerAccessible()) {
                    updateNetworkStatus(context);
                }
            } else {
                // Each periodic event takes off 30000 ms; a delay of 148000 becomes -2000 after
                // five events, so the sixth event runs the check.
                nextCheckDelay -= 30000L;
            }
        } else if (action.equals("fi.bralanor.android.RECEIVER_SERVICE_STATUS")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int code = bundle
                        .getInt("fi.bralanor.android.STATUS_CODE_ID");
                // Codes 2 to 4 mark a transfer as running and cancel any pending end; code 0 is
                // ignored, and any other code ends the transfer 20 seconds later unless a running
                // code comes first.
                switch (code) {
                case 0:
                    break;
                case 2:
                case 3:
                case 4:
                    transferHandler.removeCallbacks(transferEndTask);
                    setCardTransferInProgress(true);
                    break;
                default:
                    // mark the transfer stopped 20 seconds after a status that is not running
                    transferHandler.postDelayed(transferEndTask, 20000);
                    break;
                }
            }
        }
    }

    public static void requestConnectivityCheck(Context context) {
        // No check is requested while on the card network, where the server is not expected to
        // answer.
        if (eyefiCardConnected(context) != ConnectivityTask.EYEFI_CARD_CONNECTED) {
            // Trigger task to check for network
            context.sendBroadcast(new Intent("fi.bralanor.android.events.EyeFiMediaConnectivityCheck"));
        }
    }

    public ConnectivityTask(ITaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public boolean initialize(Context context) {
        // The service returned here is not kept; PingThread loads it again if it needs it.
        this.context = context;
        loadEchoService(context);
        return true;
    }

    @Override
    public void start() {
        // Repeat calls do nothing until stop or terminate clears started; the first status update
        // uses the context kept by initialize, so initialize must come first.
        if (!started) {
            started = true;
            stopRequested = false;
            callbacks.addEvent(this, ConnectivityManager.CONNECTIVITY_ACTION);
            callbacks
                    .addEvent(
                            this,
                            ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
            callbacks
                    .addEvent(this, "fi.bralanor.android.events.EyeFiMediaConnectivityCheck");
            callbacks.addEvent(this, "fi.bralanor.android.events.EyeFiMediaPeriodicEvent");
            callbacks.addEvent(this, "fi.bralanor.android.RECEIVER_SERVICE_STATUS");
            updateNetworkStatus(context);
        }
    }

    @Override
    public void stop() {
        // Removes the event registrations but leaves any running ping thread alone; terminate
        // cancels the ping but keeps the registrations.
        callbacks.removeEvents(this);
        stopRequested = true;
        started = false;
    }

    @Override
    public void terminate() {
        stopRequested = true;
        if (pingThread != null) {
            pingThread.cancel();
            pingThread.interrupt();
        }
        connectState = 1;
        started = false;
    }

    @Override
    public boolean isStopped() {
        return !this.started;
    }

    @Override
    public int getStatus() {
        // The task has no work queue, so the work and status methods below return fixed values.
        return 0;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public boolean doWork() {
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
    public void setPriority(int priority) {
        // this task has no work items to prioritise
    }

}
