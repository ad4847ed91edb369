/*
 * Declares the operations used to find and join stored access points, save and later restore the
 * previous Wi-Fi state, and hold a Wi-Fi lock meanwhile.
 */
package fi.bralanor.android.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import java.util.List;

public interface IAPConnect {

	public abstract void initialize(Context context);

	public abstract void close();

	public abstract void scan();

	public abstract void setActive(boolean state);

	public abstract boolean isActive();

	public abstract boolean connectAP(WifiConfiguration config);

	public abstract List<WifiConfiguration> findSoftAPs();

	public abstract WifiConfiguration findSoftAP(String bssid);

	/**
	 * rescan lets the implementation start a throttled scan when no stored access point is in
	 * range.
	 */
	public abstract boolean findAndConnectAP(boolean rescan);

	public abstract void saveCurrentWifiState();

	public abstract boolean enableWifi();

	public abstract void removeAPConfigurationBySSID(String ssid);

	public abstract void removeAttemptedAP();

	/**
	 * forceOff turns Wi-Fi off before the saved state is restored.
	 */
	public abstract boolean restoreWifiState(boolean forceOff);

	public abstract void reenableNetworks();

	public abstract boolean pingEyeFiAP();
	
	public abstract int getErrorCode();
	
	public abstract boolean grabWifiLock();
	
	public abstract boolean releaseWifiLock();

	public abstract boolean isConnected();

}
