/*
 * Saved Wi-Fi networks as WifiConfiguration objects: add, list all, fetch by BSSID and SSID, and
 * delete by either one.
 */
package fi.bralanor.android.dao;

import android.net.wifi.WifiConfiguration;

import java.util.List;

public interface IWifiDao extends IDao {

	boolean addNetwork(WifiConfiguration cur);

	List<WifiConfiguration> getNetworks();

	WifiConfiguration getNetwork(String bssid, String ssid);
	
	public boolean delNetworkBySSID(String ssid);

	boolean delNetworkByBSSID(String bssid);

}
