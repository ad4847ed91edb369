package fi.bralanor.android.utils;

/**
 * Core interface for Battery Monitor
 */
public interface IBatteryMonitor {

	/**
	 * Implementations are obtained from IBatteryMonitorFactory.create.
	 */
	public void monitorBattery(boolean start);
	public void setMinimumBattery(int level);
	public void terminate();

}
