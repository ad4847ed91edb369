/*
 * Puts the home-screen widget on a Robolectric host, runs the update service that the widget asks
 * for, and then checks the texts the widget shows before and after receiver and uploader status
 * broadcasts. The ProviderUpdates shadow is registered for the whole class, so that updates the
 * service sends for the provider as a whole reach the widget by its id. The test reads the views
 * again after each update, because each update replaces them.
 */
package fi.bralanor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.activities.UploadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EyeFiAppWidgetTest.ProviderUpdates.class)
public class EyeFiAppWidgetTest {

    /** The home screen's part that the host leaves out: an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        /**
         * Fans an update for the whole provider out to each widget id it owns, so getViewFor
         * returns the updated views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Reads the text of one TextView inside the widget's inflated views, failing with a
     * ClassCastException if the id is not a TextView.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetCountsTransfersAndOpensHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Adding the widget should make the provider start its update service, which the next line
        // picks up from the queue of started services.
        int id = widgets.createWidget(EyeFiAppWidget.class, R.layout.app_widget);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EyeFiAppWidgetUpdateService.class.getName(), started.getComponent().getClassName());
        // Runs one start command by hand, because Robolectric only records service starts; until
        // then the widget has no texts.
        Robolectric.buildService(EyeFiAppWidgetUpdateService.class, started).create().startCommand(0, 1);
        View widget = widgets.getViewFor(id);
        assertEquals("Idle", text(widget, R.id.uploadSummary));
        assertEquals("0 received", text(widget, R.id.uploadingInSummary));

        // a photo received from the card, then an upload starting
        RxUploadInfo info = new RxUploadInfo();
        info.setFileName("IMG_0001.JPG");
        // Status code 5 from the receiver and code 2 from the uploader both carry the same file
        // info; the assertions below expect one received file and an upload in progress.
        app.sendBroadcast(new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS")
                .putExtra("fi.bralanor.android.STATUS_CODE_ID", 5).putExtra("fi.bralanor.android.UPLOAD_INFO_ID", info));
        app.sendBroadcast(new Intent("fi.bralanor.android.UPLOADER_SERVICE_STATUS")
                .putExtra("fi.bralanor.android.STATUS_CODE_ID", 2).putExtra("fi.bralanor.android.UPLOAD_INFO_ID", info));
        // The broadcasts are delivered through the main looper, so it must be idled before the
        // widget's views change.
        ShadowLooper.idleMainLooper();
        // Each update replaces the widget's views, so the earlier View would still show the old
        // texts.
        widget = widgets.getViewFor(id);
        assertEquals("Uploading…", text(widget, R.id.uploadSummary));
        assertEquals("1 received", text(widget, R.id.uploadingInSummary));
        assertEquals("0 uploaded", text(widget, R.id.uploadingOutSummary));

        // A click anywhere on the widget is expected to start UploadActivity.
        widget.performClick();
        assertEquals(UploadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
