package fi.bralanor.android.utils;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;

public class MockBatteryMonitor extends BatteryMonitor implements
		IBatteryMonitor {
    public static final String TAG = "BatteryMonitor";
    public MockBatteryMonitor(Context context, IBatteryAlerts alerts) {
    	super(context, alerts);
    }

	@Override
	public void monitorBattery(boolean enable) {
		handler.postDelayed(ticker, 15000);
	}
	
    @Override
	public void terminate() {
    	monitorBattery(false);
		if (alerts != null) {
			alerts.terminating();
		}
    }
    private int batteryStatus = BatteryManager.BATTERY_STATUS_CHARGING;
    private int batteryLevel = 50;
    private int plugType = 3;
    private Handler handler = new Handler();
    /**
     * Reports the current values first, then steps them. The levels go 50, 40, 30, 20, 10, then
     * back to 20 with the status flipped. plugType becomes 2 once the level falls below 30.
     */
    private Runnable ticker = new Runnable() {
    
    		@Override
    		public final void run() {
    			processEvent(batteryLevel, 100, 
    					batteryStatus, plugType);
    			batteryLevel -= 10;
    			if (batteryLevel < 10) {
    				batteryLevel = 20;
    				if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
    					batteryStatus = BatteryManager.BATTERY_STATUS_DISCHARGING;
    				} else {
    					batteryStatus = BatteryManager.BATTERY_STATUS_CHARGING;
    				}
    			}
    			if (batteryLevel < 30) {
    				plugType = 2;
    			}
    			handler.postDelayed(ticker, 15000);
    		}
    
    };
}
