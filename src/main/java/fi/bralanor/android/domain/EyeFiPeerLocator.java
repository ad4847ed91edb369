/*
 * Searches the device's Wi-Fi /24 network for a peer that accepts an Eye-Fi card session, with one
 * search per card MAC. startLocator registers a PeerLocatorTask in locatorTasks and runs it in the
 * background. The task's locatePeer probes the stored hint and then candidate addresses through
 * EyeFiCardSender.startSession. When a search succeeds, the address is saved to the "eyefi"
 * preferences as the next hint and cached per MAC in peerCache; peerLocatorFinished then frees
 * that MAC's slot. initialize must run first, because the Wi-Fi and connectivity checks use the
 * context it stores.
 */
package fi.bralanor.android.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.services.ConnectivityTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds Eye-Fi Helper on the local wifi network.
 * 
 */
public final class EyeFiPeerLocator {

    public static final String TAG = "EyeFiPeerLocator";
    
    /**
     * Per-MAC cache entry holding the located address and how many failures peerFailure has
     * counted against it.
     */
    private static final class PeerEntry {
        String address;
        int failures;
    }
    
    /**
     * Last known helper address. initialize loads it from preferences, each successful search
     * replaces it, and pingPeer and locatePeer try it first.
     */
    public String helperIpHint;
    
    private final class PeerLocatorTask extends AsyncTask<Void, Void, String> {
        public String uploadKey;
        public String mac;
        public PeerResults callback;
        /**
         * Set by startLocator when Wi-Fi is down; locatePeer polls it through isLocatorCancelled
         * at every loop step and abandons the search.
         */
        public volatile boolean cancelled;
        
        @Override
        protected String doInBackground(Void... params) {
            // Without both a MAC and an upload key no probing happens and the task reports null.
            String result = null;
            if (mac != null && uploadKey != null) {
                result = locatePeer(uploadKey, mac);
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(String ip) {
            // The callback also runs for a failed search, receiving null, and it runs before the
            // result is persisted.
            if (callback != null) {
                callback.locatedPeer(ip);
            }
            
            final String locatedPeer = ip;
            // Only a non-empty address is saved as the next hint and cached; a failed search keeps
            // the previous hint.
            if (ip != null && ip.length() > 0) {
                SharedPreferences pref = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
                SharedPreferences.Editor pe = pref.edit();
                pe.putString("helperIpAddressHint", ip);
                pe.commit();

                PeerEntry entry = new PeerEntry();
                entry.address = ip;
                peerCache.put(mac, entry);
                
                helperIpHint = ip;
            }
            // Runs on success and failure alike, so the MAC can start a new search and the attempt
            // count restarts at zero.
            peerLocatorFinished(mac);
        }
    }
    
    /**
     * Counted by the one-argument startLocator and reset by peerLocatorFinished, clearPeer and a
     * non-Wi-Fi networkEvent.
     */
    private int attempts = 0;
    
    /** How many times to attempt to find Eye-Fi Helper, before giving up currently */
    static public final int MAX_PROBES = 3;
    
    public volatile boolean locatingPeer = true;
    
    private Context context;
    /**
     * Shared by all tasks: stopLocator halts every search at its next step, and creating a new
     * task clears it again.
     */
    private volatile boolean stopped = false;
    
    /**
     * Holds at most one running task per MAC until peerLocatorFinished removes it.
     */
    private Map<String,PeerLocatorTask> locatorTasks = new HashMap<String,PeerLocatorTask>();
    private Map<String,PeerEntry> peerCache = new HashMap<String,PeerEntry>();

    /**
     * A cached entry is dropped on its sixth failure, since peerFailure tests failures > 5.
     */
    public static final int MAX_FAILURES = 5;
    
    /**
     * Callback receiving the result of a peer search.
     */
    public interface PeerResults {
        public void locatedPeer(String ip);
    }
    
    public final void initialize(Context context) {
        this.context = context;
        
        // try with last known hint
        SharedPreferences pref = context.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
        helperIpHint = pref.getString("helperIpAddressHint", null);
        Log.i(TAG, "Helper hint is: " + helperIpHint);
    }
    
    // Converts 32-bit integer into a string representing it's IP address
    private static String intToIp(int i) {
        return ((i >> 0 ) & 0xFF) + "." + 
                   ((i >> 8 ) & 0xFF) + "." + 
                   ((i >> 16) & 0xFF) + "." + 
                   ((i >> 24) & 0xFF);
    }

    public static int ipv4ToInt(String ipv4) {
        String[] t = ipv4.split("\\.");
        int res = 0;
        for (int i = 0; i < 4; i++) {
            int ip = Integer.parseInt(t[i]);
            res = res << 8 | ip;
        }
        return res;
    }
    
    // looks-up the wi-fi address used by the device
    public final Integer getWifiAddress() {
        // Stays null when Wi-Fi is disabled or the reported address is 0 or -1; both values are
        // treated as no address.
        Integer rawIpAddress = null;
        
        WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();        
            int ipAddress = wifiInfo.getIpAddress();
            String ipAddr = ("ipaddr=" + ipAddress);
            if (ipAddress != 0 && ipAddress != -1) {
                rawIpAddress = ipAddress;
            }
        }

        return rawIpAddress;
    }
    
    /**
     * Makes one session attempt against the current hint and returns the hint if
     * startSession(true) succeeds, otherwise null; hints shorter than 8 characters are not tried.
     */
    public final String pingPeer(final String key, final String mac) {
    	String helperLocation = null;

        // Check our current hint for connectability
        String hint = helperIpHint;
        if (hint != null && hint.length() >= 8) {
            EyeFiCardSender sender = new EyeFiCardSender();
            sender.setUploadKey(key);
            sender.setMac(mac);
            sender.setIpAddress(hint);
            
            try {
                if (sender.startSession(true)) {
                    Log.i(TAG, "Located authorized Eye-Fi Helper at " + hint);
                    helperLocation = hint;                    
                }
            } finally {
                sender.close();
            }
        }
        return helperLocation;
    }
    
    // iterates through candidate addresses and runs session start for each
    public final String locatePeer(final String key, final String mac) {
        
        Integer ipAddr = getWifiAddress();
        // Without a usable Wi-Fi address there is no network to search.
        if (ipAddr == null) {
            return null;
        }
        
        String helperLocation = null;

        String myIpAddress = intToIp(ipAddr);
        int rawIpAddress = ipAddr;
        // The low three bytes hold the first three octets, so every candidate shares the device's
        // /24 network.
        int prefix = rawIpAddress & 0xFFFFFF;
        
        if (myIpAddress != null) {
            EyeFiCardSender sender = new EyeFiCardSender();
            sender.setUploadKey(key);
            sender.setMac(mac);
            
            Log.i(TAG, "Start peer locator");
            String hint = null;
            // Steps 0 and 1 both use the hint. At multiples of 8 the hint is retried once and i--
            // repeats the step; after that, hint equals helperIpHint by reference, so the repeated
            // step computes an address. All other steps build the last octet from i alone: i=2
            // gives .1, i=3 gives 255 (skipped), i=4 gives .2, i=5 gives .254, and so on up to
            // i=256 giving .128.
            for (int i = 0; i <= 256; i++) {
                // Search pattern: the hint first, then addresses alternating below and above
                // the device's own last octet, retrying the hint every 8th step
                if (stopped || isLocatorCancelled(mac)) {
                    hint = null;
                    break;
                } else if (i < 2) { 
                	hint = helperIpHint;
                } else if ((i % 8 == 0) && (helperIpHint != null) && (hint != helperIpHint)) {
                    hint = helperIpHint;
                    i--;
                } else {
                    // Even steps give +i/2 and odd steps -(i/2); masking with 0xFF wraps
                    // negatives, so -1 becomes 255.
                    int ip = i >> 1;
                    ip = (i & 1) > 0 ? -ip : ip;
                    ip &= 0xFF;
                    ip <<= 24;
                    ip |= prefix;
                    // Last octets 0 and 255, the network and broadcast addresses of a /24, are
                    // never probed.
                    if (((ip >> 24) & 0xFF) == 0 || ((ip >> 24) & 0xFF) == 255) {
                        continue;
                    }
                    hint = intToIp(ip);
                }
                
                // The hint is null when none is stored, and the device's own address is never
                // probed.
                if (hint != null && !myIpAddress.equals(hint)) {
                    sender.setIpAddress(hint);
                    if (sender.startSession(true)) {
                        Log.i(TAG, "Located authorized Eye-Fi Helper at " + hint);
                        helperLocation = hint;
                        locatingPeer = false;
                        break;
                    }
                }
            }
            sender.close();
        }
        return helperLocation;
    }

    /**
     * Pings only when eyefiCardConnected reports something other than 1 and Wi-Fi is up; a missing
     * upload key is passed on as an empty string.
     */
    public final String probeHint(String mac) {
    	String ip = null;
        if (ConnectivityTask.eyefiCardConnected(context) != 1 &&
                    ConnectivityTask.isWifiConnected(context)) {
            if (helperIpHint != null) {
                String hint = helperIpHint;
                SharedPreferences pref = EyeFiAndroid.mContext. getSharedPreferences("eyefi", Context.MODE_PRIVATE);
                String key = pref.getString("fi.bralanor.android.cached_upload_key", "");
                ip = pingPeer(key, mac);
            }
        }
        return ip;
    	
    }
    
    /**
     * Starts locating Eye-Fi Helper on the wi-fi network
     */
    public final boolean startLocator(final String mac) {
        // The check comes before the increment, so calls made with attempts at 0 to 3 pass and the
        // fifth call without a reset is refused; attempts rises even when the two-argument call
        // then refuses.
        if (attempts > MAX_PROBES) {
            return false;
        }
        attempts++;
        return startLocator(mac, null);
    }
    
    /**
     * Starts locating Eye-Fi Helper on the wi-fi network for given EyeFi card mac address
     */
    public synchronized final boolean startLocator(final String mac, final PeerResults callback) {
    	if (ConnectivityTask.isEyefiCardConnected(context)) {
    		Log.i(TAG, "Eye-Fi Card connected - skip locator");
    		return false;
    	}
    			
        // A MAC starting with 00-18-56, written with colons or dashes, is refused; a MAC shorter
        // than eight characters throws.
        if (mac.replaceAll(":", "-").substring(0, 8).equals("00-18-56")) {
            return false;
        } else if (!ConnectivityTask.isWifiConnected(context)) {
            PeerLocatorTask ts = locatorTasks.get(mac);
            if (ts != null) {
                ts.cancelled = true; 
            }
            return false;
        }
        
        // A search already running for the MAC counts as started: no second task is created and
        // the new callback is not used.
        if (locatorTasks.get(mac) != null) {
            return true;
        }
        
        SharedPreferences pref = EyeFiAndroid.mContext.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
        String key = pref.getString("fi.bralanor.android.cached_upload_key", "");
        // Keys shorter than 32 characters, including the "" default for a missing key, end the
        // call before any task exists.
        if (key.length() < 32) {
            Log.e(TAG, "Invalid upload key");
            return false;
        }
        
        stopped = false;
        PeerLocatorTask ts = new PeerLocatorTask();
        locatorTasks.put(mac, ts);
        ts.callback = callback;
        ts.uploadKey = key;
        ts.mac = mac;
        
    	// From API 11 the thread pool executor is named explicitly, so searches for different MACs
    	// run in parallel.
    	if (Build.VERSION.SDK_INT >= 11) {
    		ts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
    		ts.execute();
    	}

    	return true;
    }

    /**
     * Stops locating Eye-Fi Helper on the wi-fi network
     */
    public synchronized final void stopLocator() {
        stopped = true;        
    }

    /**
     * Returns false once the task has finished and been removed.
     */
    private synchronized boolean isLocatorCancelled(final String mac) {
        PeerLocatorTask ts = locatorTasks.get(mac);
        return ts != null && ts.cancelled;
    }

    public synchronized final void peerLocatorFinished(final String mac) {
        locatorTasks.remove(mac);  
        attempts = 0;
    }
    
    /**
     * Returns the cached address if there is one; otherwise it makes a single ping of the hint,
     * and that result is not cached.
     */
    public final String getPeer(final String mac) {
        PeerEntry pe = peerCache.get(mac);
        if (pe != null) {
            return pe.address;
        }
        return probeHint(mac);
    }

    public final void clearPeer(final String mac) {
        peerCache.remove(mac);
        attempts = 0;
    }
    
    /**
     * Failures reported for an uncached MAC are ignored.
     */
    public final void peerFailure(final String mac) {
        PeerEntry pe = peerCache.get(mac);
        if (pe != null) {
            pe.failures += 1;
            if (pe.failures > MAX_FAILURES) {
                clearPeer(mac);
            }
        }
    }
    
    /**
     * Only losing Wi-Fi matters here: it restarts the attempt count, and status is not read.
     */
    public final void networkEvent(final boolean wifi, final int status) {
        if (!wifi) {
            attempts = 0;
        }
    }
}
