/*
 * Registers one LocationListener with the LocationManager and forwards each fix to the
 * IGpsCallbacks callback, with its provider name mapped to a GpsLogger code. Every change of
 * settings (initialize, setFrequency and the two transitions) runs requestUpdates again, which
 * drops all registrations and registers afresh with the current frequency, distance and mode. stop
 * removes the listener until the next change of settings.
 */
package fi.bralanor.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import fi.bralanor.android.domain.GpsLogger;

/**
 * Requests location updates from the LocationManager and hands each fix to
 * the callback. The GPS provider is used while requesting; while sleeping only
 * the network (when enabled) and passive providers are used.
 */
public class GPS {
	public static final String TAG = "GPS";

	private final LocationManager locationManager;
	private IGpsCallbacks callback;
	private int frequency;
	private int minDistance;
	/**
	 * Starts true, so the first request made by initialize includes the GPS provider.
	 */
	private boolean gpsRequesting = true;
	private boolean networkEnabled = true;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// A fix that arrives before setCallback, or after it is set to null, is dropped.
			if (callback != null) {
				callback.locationUpdate(location.getTime(), location.getLatitude(), location.getLongitude(),
						location.getAltitude(), location.getAccuracy(), providerCode(location.getProvider()));
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public GPS(Context c) {
		locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setCallback(IGpsCallbacks cb) {
		callback = cb;
	}

	/**
	 * @param frequency minimum time between updates in ms
	 * @param minDistance minimum distance between updates in meters
	 */
	public void initialize(int frequency, int minDistance) {
		this.frequency = frequency;
		this.minDistance = minDistance;
		requestUpdates();
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
		requestUpdates();
	}

	public void stop() {
		locationManager.removeUpdates(listener);
	}

	public void gpsTransitionRequesting() {
		gpsRequesting = true;
		requestUpdates();
	}

	public void gpsTransitionSleeping(boolean txEnabled) {
		gpsRequesting = false;
		networkEnabled = txEnabled;
		requestUpdates();
	}

	private void requestUpdates() {
		// Removing first ensures a re-request leaves no registration with an old frequency or an
		// old set of providers.
		locationManager.removeUpdates(listener);
		// Updates are delivered on the caller's looper if its thread has one, and otherwise on the
		// main thread.
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		for (String provider : locationManager.getAllProviders()) {
			int code = providerCode(provider);
			// Sleeping with txEnabled false leaves only the passive provider registered; providers
			// that map to code 0 are never registered.
			if ((code == GpsLogger.GPS_PROVIDER && !gpsRequesting)
					|| (code == GpsLogger.NETWORK_PROVIDER && !networkEnabled) || code == 0) {
				continue;
			}
			try {
				locationManager.requestLocationUpdates(provider, frequency, minDistance, listener, looper);
			} catch (SecurityException e) {
				Log.e(TAG, "No permission for " + provider);
			}
		}
	}

	private static int providerCode(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			return GpsLogger.GPS_PROVIDER;
		} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			return GpsLogger.NETWORK_PROVIDER;
		} else if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
			return GpsLogger.PASSIVE_PROVIDER;
		}
		// Any provider name other than the three known ones maps to 0, which requestUpdates treats
		// as "skip".
		return 0;
	}
}
