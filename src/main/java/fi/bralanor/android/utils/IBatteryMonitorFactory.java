package fi.bralanor.android.utils;

import android.content.Context;

/**
 * Interface for building Battery Monitor.
 */	
public interface IBatteryMonitorFactory {
	/**
	 * Each call builds a monitor for this Context and IBatteryAlerts.
	 */
	public IBatteryMonitor create(Context context,IBatteryAlerts process);
}
