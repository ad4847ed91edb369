package fi.bralanor.android.utils;

/**
 * Receives the battery state changes found by a battery monitor.
 */
public interface IBatteryAlerts {

	public void batteryStatusNormal(int level, boolean charging);

	public void batteryStatusLow(int level, boolean charging);

	public void batteryStatusHot(int level, boolean charging);

	public void terminating();
}
