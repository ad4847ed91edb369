/*
 * Checks that the GPS logger rejects coarse fixes and fixes too soon after another, and that it
 * tags a time with the nearest accepted fix inside the given window, or with none.
 */
package fi.bralanor.android.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsLoggerTest {

	@Test
	public void tagsWithTheNearestLoggedFixInRange() {
		GpsLogger logger = new GpsLogger(RuntimeEnvironment.getApplication());
		logger.initialize(60000, 3600000, 0);
		long t = 100000000L;
		assertFalse(logger.locationUpdate(t - 50000, 9, 9, 0, 150, GpsLogger.GPS_PROVIDER)); // too coarse
		// The two accepted fixes lie 600 s before t and 300 s after it.
		assertTrue(logger.locationUpdate(t - 600000, 1, 1, 0, 20, GpsLogger.GPS_PROVIDER));
		assertTrue(logger.locationUpdate(t + 300000, 2, 2, 0, 20, GpsLogger.GPS_PROVIDER));
		assertFalse(logger.locationUpdate(t + 330000, 9, 9, 0, 5, GpsLogger.GPS_PROVIDER)); // too soon after

		assertEquals(2, logger.getClosestLocation(t, 3600000, 3600000).lat, 0); // the later fix is nearer
		// At t − 400 s the first fix is 200 s away and the second 700 s, so the first is chosen.
		assertEquals(1, logger.getClosestLocation(t - 400000, 3600000, 3600000).lat, 0);
		assertNull(logger.getClosestLocation(t + 5000000, 3600000, 3600000)); // none within the hour
		logger.close();
	}
}
