/*
 * Stages a static Wi-Fi address configuration in fields, then writes it into Settings.System
 * through the context's ContentResolver. Call configStaticInfo first, then enableStaticConfig,
 * which writes the values and sets the wifi_use_static_ip flag. disableStaticConfig clears only
 * that flag, and dumpStaticConfig reads the same five keys back and logs them.
 */
package fi.bralanor.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Utilities for configuring Wifi interface
 */
public class WifiUtils {
    
    /**
     * A null field means the matching setting is left untouched when enabling.
     */
    Context context;
    String staticIp;
    String netmask;
    String gateway;
    String dns1;
    String dns2;
    
    
    public WifiUtils(Context ctx) {
        context = ctx;
    }
    
    /**
     * Stores values only and writes nothing. The routes argument becomes the gateway.
     */
    public void configStaticInfo(String ip, String mask, String routes, String dns1, String dns2) {
        this.staticIp = ip;
        this.gateway = routes;
        this.netmask = mask;
        this.dns1 = dns1;
        this.dns2 = dns2; 
    }
    
    public void dumpStaticConfig() {
        ContentResolver cr = context.getContentResolver();        
        // Settings.System.getString returns null for a key that was never written, so the log line
        // may show null values.
        String ip = android.provider.Settings.System.getString(cr, "wifi_static_ip");
        String gw = android.provider.Settings.System.getString(cr, "wifi_static_gateway");
        String mask = android.provider.Settings.System.getString(cr, "wifi_static_netmask");
        String dns1 = android.provider.Settings.System.getString(cr, "wifi_static_dns1");
        String dns2 = android.provider.Settings.System.getString(cr, "wifi_static_dns2");
        Log.i("WifiUtils", String.format("ip= %s, netmask=%s, gateway=%s, dns1=%s, dns2=%s", 
                ip, mask, gw, dns1, dns2));
        
    }
    
    public void enableStaticConfig() {
        ContentResolver cr = context.getContentResolver();        
        // Each null field is skipped, so a value written earlier under that key stays in effect.
        if (staticIp != null) {
            android.provider.Settings.System.putString(cr, "wifi_static_ip", staticIp);
        }
        
        if (netmask != null) {
            android.provider.Settings.System.putString(cr, "wifi_static_netmask", netmask);
        }
        if (gateway != null) {
            android.provider.Settings.System.putString(cr, "wifi_static_gateway", gateway);
        }
        if (dns1 != null) {
            android.provider.Settings.System.putString(cr, "wifi_static_dns1", dns1);
        }
        if (dns2 != null) {
            android.provider.Settings.System.putString(cr, "wifi_static_dns2", dns2);
        }
        // Set after the address values are written, and set even when every field is null, in
        // which case whatever was stored before is used.
        Settings.System.putInt(cr, "wifi_use_static_ip", 1);
        
    }
    
    public void disableStaticConfig() {
        ContentResolver cr = context.getContentResolver();
        // The address keys are kept, so a later enableStaticConfig with no staged values turns
        // them back on unchanged.
        Settings.System.putInt(cr, "wifi_use_static_ip", 0);
    }

}
