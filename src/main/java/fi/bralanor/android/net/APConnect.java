/*
 * Joins the device to access points whose configurations are stored through an IWifiDao, using the
 * platform WifiManager. findSoftAPs matches the stored configurations against the latest scan
 * results by BSSID. findAndConnectAP disables every configured network and hands the first match
 * to connectAP, which replaces any configuration with the same SSID, adds a WPA-PSK one and
 * records its SSID in attemptedSsid. saveCurrentWifiState records whether Wi-Fi was on, and
 * restoreWifiState uses that record to decide whether to turn Wi-Fi back on. The WifiManager is
 * fetched lazily and cached, and the Context sits in a static field that the static addNetwork
 * also uses.
 */
package fi.bralanor.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.utils.ComponentLock;
import fi.bralanor.android.utils.LockManager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class APConnect implements IAPConnect {

	public static final String TAG = "APConnect";
	
	private boolean active=false;
	private IWifiDao wifiDao;
	
	private boolean wifiWasEnabled = true;
	private WifiInfo connectionInfo;
	private List<ScanResult> scanResults;
	
	/**
	 * SSID, unquoted, of the last configuration connectAP added successfully; while it is non-null
	 * isConnecting returns true, until removeAttemptedAP or disableAttemptedAP clears it.
	 */
	private String attemptedSsid;
	public static final int SCAN_INTERVAL_DEFAULT = 60 * 1000;
	// minimum time between two scans
	public static final int SCAN_INTERVAL_MIN = 6 * 1000;
	public static final int SCAN_INTERVAL_LONG = 5 * 60 * 1000; 

	/**
	 * Earliest time in epoch milliseconds after which another scan may start; 0 lets the first
	 * request scan at once.
	 */
	private long lastScanTime=0;
	/**
	 * Static so addNetwork can open its own DAO without an instance; each constructor call
	 * overwrites it for all instances.
	 */
	private static Context context;
	private WifiManager wifiManager = null;
	private int errorCode;
	/**
	 * Filled by saveCurrentWifiState with the disabled configurations, keyed by network id.
	 */
	private Map<Integer, WifiConfiguration> savedNetworks = new HashMap<Integer, WifiConfiguration>();
	private LockManager lockManager;
	private ComponentLock wifiLock;
	
	/**
	 * Opens the DAO here, but the lock fields stay null until initialize runs, so grabWifiLock and
	 * releaseWifiLock need initialize first.
	 */
	public APConnect(Context context) {
		APConnect.context = context; 
		getMgr();
		wifiDao = new SqlWifiDao();
		wifiDao.initialize(APConnect.context);
		active = false;
	}
		
	@Override
	public void initialize(Context context) {
		lockManager = LockManager.getInstance();
		wifiLock = lockManager.allocateLock(TAG);
	}
	
	@Override
	public final void close() {
		// Nulling the DAO makes a second close do nothing; methods that read wifiDao must not run
		// after close.
		if (wifiDao != null) {
			wifiDao.close();
			wifiDao = null;
		}
	}
	
	@Override
	public void scan() {
		long currentTime = System.currentTimeMillis();
		// A scan at t=1000 sets lastScanTime to 7000, so calls up to t=7000 are ignored and the
		// next one from t=7001 scans.
		if (lastScanTime < currentTime) {
			getMgr().startScan();
			lastScanTime = currentTime + SCAN_INTERVAL_MIN;
		}
	}
	
	
	/**
	 * Stores the configuration through a short-lived DAO rather than the platform, and needs the
	 * static context set by a constructor call. An unsecured network is stored with an empty key.
	 */
	public static void addNetwork(String ssid, String bssid, String key, boolean secured) {
		String line = String.format("Adding network %s:(%s) as %s",ssid,bssid,(secured?"true":"false"));
		IWifiDao dao = new SqlWifiDao();
		dao.initialize(context);
		WifiConfiguration cfg = new WifiConfiguration();
		cfg.SSID=ssid;
		cfg.BSSID=bssid;
		if (secured) {
		    cfg.allowedGroupCiphers = new BitSet(3);
		    cfg.allowedKeyManagement = new BitSet(0);
		    cfg.allowedPairwiseCiphers = new BitSet(2);
		    cfg.allowedProtocols = new BitSet(1);
		    
			cfg.preSharedKey=key;
		} else {
		    cfg.allowedGroupCiphers = new BitSet();
		    cfg.allowedKeyManagement = new BitSet(0);
		    cfg.allowedPairwiseCiphers = new BitSet(0);
		    cfg.allowedProtocols = new BitSet();
			cfg.preSharedKey="";			
		}
		
		dao.addNetwork(cfg);		
		dao.close();
	}
	
	@Override
	public final void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	
	public final WifiManager getMgr() {
		if (wifiManager == null)
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager;
	}

	
	public final boolean isEnabled() {
		return getMgr().isWifiEnabled();
	}
	
	
	/**
	 * Reads scanResults, so a caller must refresh it first, as findSoftAPs does; returns null
	 * whenever Wi-Fi is off.
	 */
	private final ScanResult findScanResult(String bssidIn) {
		if (!isEnabled())
			return null;
		
		// Converts e.g. AA-BB-CC-DD-EE-FF to aa:bb:cc:dd:ee:ff; scan BSSIDs are only lower-cased,
		// so a match needs them in colon form.
		bssidIn = bssidIn.toLowerCase().replaceAll("-",":");
		Iterator<ScanResult> it = scanResults.iterator();
		while (it.hasNext()) {
			ScanResult sr = it.next();
			if (sr.BSSID.toLowerCase().equals(bssidIn)) {
				return sr;
			}
		}
		return null;
	}
	
	
	/**
	 * Configured SSIDs are compared in quoted form, so the caller passes the bare SSID; returns
	 * the first matching id, or null when none matches or the list is null.
	 */
	private final Integer findNetworkId(String ssid) {
		List<WifiConfiguration> configuredNetworks = getMgr().getConfiguredNetworks();
		if (configuredNetworks != null) {
			Iterator<WifiConfiguration> it = configuredNetworks.iterator();
			while (it.hasNext()) {
				WifiConfiguration conf = it.next();
				if (conf.SSID != null) {
					if (conf.SSID.equals("\""+ssid+"\"")) {
						return conf.networkId;
					}
				}
			}
		}
		return null;
	}
	
	
	public final void disableAllNetworks() {
		List<WifiConfiguration> configuredNetworks = getMgr().getConfiguredNetworks();
		if (configuredNetworks == null)
			return;
		Iterator<WifiConfiguration> it = configuredNetworks.iterator();
		while (it.hasNext()) {
			WifiConfiguration conf = it.next();
			getMgr().disableNetwork(conf.networkId);
		}		
	}
	
	
	@Override
    public final void reenableNetworks() {
		// On Android M and later the method does nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			WifiManager wifiMgr = getMgr();
			List<WifiConfiguration> configuredNetworks = wifiMgr.getConfiguredNetworks();
			if (configuredNetworks != null) {
				Iterator<WifiConfiguration> it = configuredNetworks.iterator();
				while (it.hasNext()) {
					WifiConfiguration conf = it.next();
					wifiMgr.enableNetwork(conf.networkId, false);
				}		
			}
		}
	}

	
	public final void reenableNetworks(String attemptedSsid) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			WifiManager wifiMgr = getMgr();
			List<WifiConfiguration> configuredNetworks = wifiMgr.getConfiguredNetworks();
			if (configuredNetworks != null) {
				Iterator<WifiConfiguration> it = configuredNetworks.iterator();
				while (it.hasNext()) {
					WifiConfiguration conf = it.next();
					wifiMgr.enableNetwork(conf.networkId, false);
				}		
			}
		}
	}
	
	
    public final void disableSoftAPNetworks() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// The DAO list is consumed by removing from its head until empty.
			List<WifiConfiguration> softAPs = wifiDao.getNetworks();
			while (softAPs!=null&&softAPs.size()>0) {
				WifiConfiguration conf = softAPs.remove(0);
				if (conf.SSID!=null)
					disableAP(conf.SSID);
			}
		}
	}
	

	public final void removeAllSoftAPNetworks() {
		List<WifiConfiguration> softAPs = wifiDao.getNetworks();
		while (softAPs!=null&&softAPs.size()>0) {
			WifiConfiguration conf = softAPs.remove(0);
			if (conf.SSID!=null)
				removeAPConfigurationBySSID(conf.SSID);
		}
	}
	
	@Override
	public boolean connectAP(WifiConfiguration apIn) {
		// remove existing configurations with same SSID if found
		Integer netId;
		// findNetworkId returns only the first match, so the loop repeats until every
		// configuration with this SSID is gone.
		while ((netId = findNetworkId(apIn.SSID)) != null) {
			getMgr().removeNetwork(netId);
		}

		boolean connected = false;
		
		// The bare SSID is kept for attemptedSsid because findNetworkId adds the quotes itself.
		String ssid = apIn.SSID;
		// before Lollipop the SSID has to be quoted
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			apIn.SSID = '\"' + apIn.SSID + '\"';
		apIn.BSSID = null;
		apIn.priority = 50;
		// must be set to -1 for creating a network
		apIn.networkId = -1;

		// With no key, nothing is added and false is returned, after the same-SSID configurations
		// have already been removed.
		if (apIn.preSharedKey != null && apIn.preSharedKey.length() > 0) {
			// WifiConfiguration treats a quoted preSharedKey as an ASCII passphrase.
			apIn.preSharedKey = '\"' + apIn.preSharedKey + '\"';

			apIn.allowedAuthAlgorithms = new BitSet();
			apIn.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

			apIn.allowedKeyManagement = new BitSet();
			apIn.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			apIn.allowedPairwiseCiphers = new BitSet();
			apIn.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

			apIn.allowedGroupCiphers = new BitSet();
			apIn.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

			apIn.allowedProtocols = new BitSet();
			apIn.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			// addNetwork returns -1 on failure, which leaves attemptedSsid unchanged.
			netId = getMgr().addNetwork(apIn);
			if (netId == -1) {
				Log.e(TAG, "addNetwork failed");
			} else {
				// Disconnect, enable with disableOthers set, then reconnect, so the device moves
				// to the new network instead of staying on the current one.
				getMgr().disconnect();

				getMgr().enableNetwork(netId, true);
				
				getMgr().reconnect();
				
				attemptedSsid = ssid;
				
				connected = true;
			}
		}
		
		return connected;
	}
	
	
	/**
	 * Case and dots, dashes and colons are ignored, so 00-AA-BB-CC-DD-EE, 00:aa:bb:cc:dd:ee and
	 * 00aa.bbcc.ddee all reduce to 00aabbccddee and match.
	 */
	public static boolean matchBSSID(String a, String b) {
		a = a.toLowerCase().replaceAll("[\\.\\-:]","");
		b = b.toLowerCase().replaceAll("[\\.\\-:]","");
		return a.equals(b);
	}
	
	
	/**
	 * Keeps the list free of duplicate BSSIDs under matchBSSID's rules; the first entry seen wins.
	 */
	private static void addIfAbsent(List<WifiConfiguration> softAPs, WifiConfiguration ap) {
		boolean found = false;
		String bssid = ap.BSSID;
		Iterator<WifiConfiguration> it = softAPs.iterator();
		while (it.hasNext()) {
			String bssid2 = it.next().BSSID;
			if (matchBSSID(bssid, bssid2)) {
				found=true;
				break;
			}
		}
		if (!found) {
			softAPs.add(ap);
		}
	}
	
	@Override
	public List<WifiConfiguration> findSoftAPs() {
		// Stays null, rather than an empty list, when there are no scan results or no stored
		// configuration is in range.
		List<WifiConfiguration> softAPs = null;
		
		List<WifiConfiguration> softAPsCfgs = wifiDao.getNetworks();

		// Refreshes the shared scanResults that findScanResult reads.
		scanResults = getMgr().getScanResults();
		if (scanResults != null && scanResults.size()>0) {
			Iterator<WifiConfiguration> it = softAPsCfgs.iterator();
			while (it.hasNext()) {
				WifiConfiguration ap = it.next();
				ScanResult sr = findScanResult(ap.BSSID);
				if (sr!=null) {
					if (softAPs == null)
						softAPs = new ArrayList<WifiConfiguration>();
					addIfAbsent(softAPs, ap);
				}
			}
		}
		
		return softAPs;
	}
	
	@Override
	public WifiConfiguration findSoftAP(String bssid) {
		// Searches stored configurations only, without checking whether the AP is in range.
		WifiConfiguration softAP = null;
		List<WifiConfiguration> softAPsCfgs = wifiDao.getNetworks();
		Iterator<WifiConfiguration> it = softAPsCfgs.iterator();
		while (it.hasNext()) {
			softAP = it.next();
			if (matchBSSID(softAP.BSSID, bssid))
				return softAP;
		}
		softAP = null;
		return softAP;
	}
	
	@Override
	public boolean findAndConnectAP(boolean scan) {
		// True means a configuration was handed to connectAP, whatever connectAP itself returned.
		boolean rv=false;
		scanResults = getMgr().getScanResults();		
		List<WifiConfiguration> softAPs = findSoftAPs();
		if (softAPs != null && softAPs.size() > 0) {
			// Every saved network is disabled first so none of them competes with the access point
			// being joined.
			disableAllNetworks();
			
			connectAP(softAPs.remove(0));
			rv = true;
		} else {
			Log.i(TAG,"No APs found");
			
			long currentTime = System.currentTimeMillis();
			// none found, rescan (throttled)
			if (lastScanTime < currentTime&&scan) {
				getMgr().startScan();
				lastScanTime = currentTime + SCAN_INTERVAL_MIN;
			}
		}
		
		return rv;
	}

	@Override
	public void saveCurrentWifiState() {
		// The connection info is captured only when Wi-Fi is on; otherwise the previous value is
		// kept.
		wifiWasEnabled = isEnabled();		
		if (wifiWasEnabled) {
			connectionInfo = getMgr().getConnectionInfo();
		}
		
		List<WifiConfiguration> configuredNetworks = getMgr().getConfiguredNetworks();
		if (configuredNetworks != null) {
			savedNetworks.clear();
			Iterator<WifiConfiguration> it = configuredNetworks.iterator();
			
			while (it.hasNext()) {
	        	WifiConfiguration conf = it.next();
	        	if (conf.status == WifiConfiguration.Status.DISABLED) {
	        		savedNetworks.put(conf.networkId, conf);
	        	}
	        }
		}
	}
	
	@Override
	public boolean enableWifi() {
		return true;
	}
	
	
	public boolean turnOnWifi(boolean sw) {
        try {
    		// false turns Wi-Fi off; any Throwable is logged and yields false.
    		return getMgr().setWifiEnabled(sw);
        } catch (Throwable t) {
			Log.e(TAG, "Unable to disable wifi: "+t.getMessage());
        }
		return false;
	}

	@Override
	public void removeAPConfigurationBySSID(String ssid) {
		Integer netId = findNetworkId(ssid);
		if (netId!=null) {
			getMgr().removeNetwork(netId);
		}
	}

	@Override
	public void removeAttemptedAP() {
		if (attemptedSsid!=null) {
			Integer netId = findNetworkId(attemptedSsid);
			if (netId!=null) {
				getMgr().removeNetwork(netId);
			}
			attemptedSsid = null;
		}
	}
	
	
	/**
	 * Clears attemptedSsid even when no matching configuration remains, so isConnecting becomes
	 * false either way.
	 */
	public void disableAttemptedAP() {
		if (attemptedSsid!=null) {
			Integer netId = findNetworkId(attemptedSsid);
			if (netId!=null) {
				getMgr().disableNetwork(netId);
			}
			attemptedSsid = null;
		}
	}

	
	public void disableAP(String ssid) {
		Integer netId = findNetworkId(ssid);
		if (netId!=null) {
			getMgr().disableNetwork(netId);
		}
	}
	
	@Override
	public boolean restoreWifiState(boolean turnOffWifi) {
		
		boolean rv = false;
        
		reenableNetworks();
        // Wi-Fi state is read before any switch-off, so it is turned back on only if it was on
        // both when saved and on entry here.
        boolean connected = isEnabled();
        
		if (turnOffWifi) {
			try {
				getMgr().setWifiEnabled(false);
			} catch (Throwable t) {
				Log.e(TAG, "Unable to disable wifi: "+t.getMessage());
				// Returns false only when switching off throws; otherwise the result is true
				// unless re-enabling throws.
				return rv;
			}
		}

        synchronized(this) {
	        try {
				// 500*2/100 is 10, so it waits about 10 ms; an interrupt just ends the wait early.
				wait(500*2/100);
			} catch (InterruptedException e1) {
			}
        }

		try {
			if (wifiWasEnabled && connected)
				getMgr().setWifiEnabled(true);
			rv = true;
		} catch (Throwable t) {
			Log.e(TAG, "Unable to change wifi: "+t.getMessage());
		}
		
		return rv;
	}


	public boolean isConnecting() {
		return attemptedSsid != null;
	}

	@Override
	public boolean pingEyeFiAP() {
		return false;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public boolean grabWifiLock() {
   		// Acquires with 0 then 1, and releaseWifiLock releases in reverse order, 1 then 0.
   		lockManager.acquireLock(0,wifiLock);
   		lockManager.acquireLock(1,wifiLock);
		
		return true;
	}

	@Override
	public boolean releaseWifiLock() {
   		lockManager.releaseLock(1,wifiLock);
   		lockManager.releaseLock(0,wifiLock);
		return true;
	}

	@Override
	public boolean isConnected() {
		// Uses EyeFiAndroid.mContext rather than the context passed to the constructor.
		ConnectivityManager connectivityManager = 
			(ConnectivityManager)EyeFiAndroid.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		
	        if (activeNetInfo == null) { 
	        	return false;
	        }
	         
	        int activeNetType = activeNetInfo.getType();
	         
	        if(activeNetInfo.isConnected() && activeNetType==ConnectivityManager.TYPE_WIFI) {
	            WifiManager wifiManager = (WifiManager)EyeFiAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
	            String _bssidCanonical = wifiManager.getConnectionInfo().getBSSID();
	            // connected AP is recognised by its BSSID vendor prefix
	            if (_bssidCanonical != null &&
	            	ConnectivityTask.canonicalMac(_bssidCanonical).substring(0,8).equals("00-18-56")) {
	            	return true;
				}
	        }	                 
	        return false;
	}	

}
