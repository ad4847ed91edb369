/*
 * Robolectric tests check two things: that the application class named in the manifest starts,
 * publishes itself as the static context and broadcasts a preference update, and that one
 * receiving thread's upload callbacks drive a single notification through start, progress and
 * finish. The second test shares state with the running app through static fields: mRxThreadCount
 * numbers the thread and cardNotifyMgr hands out the notification id. The callbacks post their
 * work to the main looper, so every call is followed by idleMainLooper before the shadow
 * notification manager is read.
 */
package fi.bralanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import fi.bralanor.card.EyeFiCardUpload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The runner creates the manifest's application before each test, so the static fields read below
 * are already set by its start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class EyeFiAndroidTest {

	@Test
	public void applicationStartsFromTheManifestAndAnnouncesItsPreferences() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof EyeFiAndroid);
		assertEquals(app, EyeFiAndroid.mContext);
		// The broadcast must have been sent during application start-up, because the test body
		// sends nothing before this check.
		assertTrue(hasBroadcast("fi.bralanor.android.events.EyeFiPreferenceUpdate"));
	}

	@Test
	public void cardTransferStatusPostsThenUpdatesTheTransferNotification() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// as MasterServerThread hands a receiving thread its notification id
		MultiServerThread receiver = new MultiServerThread(null, EyeFiAndroid.mRxThreadCount++, null);
		EyeFiCardUpload upload = new EyeFiCardUpload();
		upload.setId(EyeFiAndroid.cardNotifyMgr.getNextRxUploadNotifyId());
		upload.setFileName("IMG_0001.JPG");
		// The notification manager keys notifications by int while the upload keeps its id as a
		// long, so the id is narrowed here for lookups.
		int id = (int) upload.getId();

		receiver.onStartUpload(upload);
		// Without idling, the posted notification update has not run yet and getNotification would
		// still return the previous state.
		ShadowLooper.idleMainLooper();
		Notification started = notifications.getNotification(id);
		assertNotNull(started);
		// While the transfer runs the notification must carry the ongoing flag, and finishing must
		// clear it again on the same id.
		assertTrue((started.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(0, progressOf(app, started));

		upload.setPercent(40);
		receiver.onUpdateUpload(upload);
		ShadowLooper.idleMainLooper();
		assertEquals(40, progressOf(app, notifications.getNotification(id)));

		upload.setPercent(100);
		upload.setStatusCode(0);
		receiver.onFinishUpload(upload, true);
		ShadowLooper.idleMainLooper();
		Notification finished = notifications.getNotification(id);
		assertEquals(0, finished.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("IMG_0001.JPG", finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * A notification holds RemoteViews, not views, so applying them under a throwaway FrameLayout
	 * builds a real view tree whose ProgressBar can be read.
	 */
	private static int progressOf(Context context, Notification notification) {
		FrameLayout parent = new FrameLayout(context);
		ProgressBar bar = (ProgressBar) notification.contentView.apply(context, parent)
				.findViewById(R.id.progress_bar);
		return bar.getProgress();
	}

	/**
	 * Matching is by action only, and an intent with a null action never matches because
	 * equals(null) is false.
	 */
	private static boolean hasBroadcast(String action) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
