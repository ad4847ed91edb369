/*
 * Asks a native library for the mount points of a given filesystem type. The library is loaded
 * once when the class loads. getMountPoints never returns null and returns an empty array whenever
 * native access fails.
 */
package fi.bralanor.android.utils;

import android.util.Log;

public class MountPoints {
	static boolean libraryLoaded = false;
	static {
		try {
			System.loadLibrary("eyefiutils");
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError ule) {
			Log.e("eyefiutils", "Unable to load library");
			libraryLoaded = false;
			ule.printStackTrace();
		}
	}
	private native String[] getMountPointsN(String fsType);
	
	public String [] getMountPoints(String fsType) {
		String [] mountPoints;
		if (libraryLoaded) {
			try {
				mountPoints = getMountPointsN(fsType);
				// A null from native code is mapped to an empty array so callers can always
				// iterate.
				if (mountPoints == null) {
					mountPoints = new String [0];
				}
			} catch (UnsatisfiedLinkError ule) {
				mountPoints = new String [0];
				Log.e("getMountPoints", "Unable to access lib to get mount points");
			}
		} else {
			mountPoints = new String [0];
		}
		return mountPoints;
	}

}
