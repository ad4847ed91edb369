/*
 * Turns ACTION_BATTERY_CHANGED broadcasts into calls on an IBatteryAlerts listener.
 * monitorBattery(true) registers the receiver with the stored context, and each broadcast is then
 * read. Only when a battery is present and no external power is connected does processEvent turn
 * the level into a percentage and choose hot, low or normal alerts from the health and status
 * codes. With external power, or with no battery reported, the listener is told the state is
 * normal at 100. terminate unregisters the receiver and then notifies the listener, so it must
 * follow a registration.
 */
package fi.bralanor.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryMonitor implements IBatteryMonitor {	
	public static final String TAG = "BatteryMonitor"; 
	/**
	 * Static, so the last plug type and presence are shared by every instance; they only limit the
	 * "Charging" log to one line per change.
	 */
	public static boolean _present = false;
	public static int _plugged = 0;
	protected int minBatteryLevel = EyeFiAndroidConstants.BATTERY_MIN_LEVEL_DEFAULT;
	protected boolean goodBatteryState = true;
	protected int lastStatus = -1;
	protected int lastHealth = -1;
	/**
	 * Kept across events: set on CHARGING, cleared on DISCHARGING, and reused unchanged as the
	 * charging flag for every other status.
	 */
	protected boolean charging = false;
	
	/**
	 * Keep the context used to register the battery receiver and the
	 * listener that receives battery alerts.
	 */ 
	public BatteryMonitor (Context c, IBatteryAlerts alerts) { 
		context = c;
		this.alerts = alerts;
	}

	// public interface methods
	@Override
	public void setMinimumBattery(int minimumLevel) {
		minBatteryLevel = minimumLevel;
	}
	
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() { 
		@Override 
		public final void onReceive(Context context, 
				Intent intent) { 
			// Obtain the battery level, scale, status, health and power
			// parameters from the incoming Intent. 
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); 
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			// Defaults to 0, so a missing extra counts as not plugged in.
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
			// if no power is hooked up and a battery is present, process battery stats
			if (plugged <= 0 && present) {
				// A field still at its -1 default means that extra was missing, so the event is
				// logged and dropped instead of reaching processEvent.
				if (level != -1 && scale != -1 && status != -1 && health != -1)
					processEvent(level, scale, status, health);
				else {
					Log.i("BatteryMonitor", "Invalid battery info");					
				}
			}
			else {
				// This branch is also reached when no battery is present; the statics change only
				// when plugged in with a battery and the plug type or presence differs from the
				// stored values.
				if (plugged > 0 && present && (_plugged != plugged || present != _present)) {
					Log.i(TAG, "Charging");					
					_plugged = plugged;
					_present = present;
				}
				
				// battery state should be considered normal when connected to power
				if (alerts != null)
					alerts.batteryStatusNormal(100, true);
			}
		} 
	}; 
	
	// alerts
	IBatteryAlerts alerts;
	
	// private member data 
	private Context context; 
	
	protected void processEvent(int level, int scale, int status, int health){
		// Converts to a percentage, e.g. level 45 with scale 200 gives 22; a zero scale leaves the
		// raw level.
		if (level >= 0 && scale > 0)
			level = (level * 100) / scale;

		String msg = String.format("level=%d, scale=%d, status=%d, health=%d", level, scale, status, health);
		boolean batteryLow =  level < minBatteryLevel;

		if (alerts != null) {
			switch (health) {
				// Overheat or unspecified failure sends a hot alert and marks the state bad, which
				// also makes the status switch below report low.
				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					goodBatteryState = false;
					alerts.batteryStatusHot(level, false);
					break;
				default:
					goodBatteryState = true;
					break;
			}
			
			switch (status) {
				// CHARGING sets the flag and falls through into FULL, so both report
				// charging=true, and report low if health was bad.
				case BatteryManager.BATTERY_STATUS_CHARGING:
					charging = true;
				case BatteryManager.BATTERY_STATUS_FULL:
					if (!goodBatteryState)
						alerts.batteryStatusLow(level, true);
					else {
						alerts.batteryStatusNormal(level, true);
					}
					break;
				// DISCHARGING clears the flag and falls through; all remaining statuses report low
				// when below minBatteryLevel or unhealthy, using the stored flag, so NOT_CHARGING
				// right after CHARGING still reports charging.
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					charging = false;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
				default:
					// check battery level
					if (batteryLow || !goodBatteryState) {
						alerts.batteryStatusLow(level, charging);
					}
					else {
						alerts.batteryStatusNormal(level, charging);
					}
					break;			
			}
			
			lastStatus = status;
			lastHealth = health;
		}
	}

	@Override
	public void monitorBattery(boolean isMonitoringBattery){
		// watch for battery changes 
		if (isMonitoringBattery) { 
			IntentFilter batteryFilter =  
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 

			// register the battery change receiver, this triggers 
			// the broadcast receiver   
			context.registerReceiver(batteryReceiver, batteryFilter); 
		}
		else {
			// Android throws IllegalArgumentException when the receiver was never registered, so
			// this needs a prior monitorBattery(true).
			context.unregisterReceiver(batteryReceiver);
		}
	}

	@Override
	public void terminate(){
		monitorBattery(false);
		if (alerts != null)
			alerts.terminating();
	}
	
}
