/*
 * Checks the single-transfer screen. It opens on the file name and percent given in its intent. It
 * then follows the card receiver's status broadcasts, code 4 for progress and 5 for a finished
 * file, and switches to a new file's name when that file's progress arrives. It also checks that
 * broadcasts still move the bar after the screen was stopped and brought back.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.SignedInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatusViewTest {

    @Test
    public void showsTheTransferAndFollowsItsProgress() throws Exception {
        Application app = SignedInPhone.signedIn();
        RxUploadInfo info = new RxUploadInfo();
        info.setFileName("IMG_0001.JPG");
        info.setNotifyId(200);
        info.setPercent(40);

        // The info in the intent sets the first label and the bar before any broadcast arrives.
        ActivityController<StatusView> controller = Robolectric.buildActivity(StatusView.class,
                new Intent(app, StatusView.class).putExtra("fi.bralanor.android.UPLOAD_INFO_ID", info)).setup();
        StatusView status = controller.get();
        ProgressBar bar = (ProgressBar) status.findViewById(R.id.progress);
        assertEquals("Receiving: IMG_0001.JPG", ((TextView) status.findViewById(R.id.progress_dnld)).getText().toString());
        assertEquals(40, bar.getProgress());

        // the card receiver's progress broadcast moves the bar
        info.setPercent(80);
        // The same info is resent at 80 percent, so the bar now follows the broadcast rather than
        // the intent.
        receiverStatus(app, 4, info);
        assertEquals(80, bar.getProgress());

        // its finish fills the bar, and the next file's progress moves it
        info.setPercent(100);
        info.setComplete(true);
        // Code 5 with complete set leaves the bar full at 100.
        receiverStatus(app, 5, info);
        assertEquals(100, bar.getProgress());
        RxUploadInfo next = new RxUploadInfo();
        next.setFileName("IMG_0002.JPG");
        next.setNotifyId(201);
        next.setPercent(30);
        // A progress report for another file replaces the label and sets the bar to that file's
        // 30.
        receiverStatus(app, 4, next);
        assertEquals("Receiving: IMG_0002.JPG", ((TextView) status.findViewById(R.id.progress_dnld)).getText().toString());
        assertEquals(30, bar.getProgress());

        // back on screen after it was stopped, the bar moves again
        controller.pause().stop().restart().start().resume();
        next.setPercent(60);
        receiverStatus(app, 4, next);
        assertEquals(60, bar.getProgress());
    }

    /**
     * Sends the status broadcast and drains the main looper so registered receivers have run
     * before the caller asserts.
     */
    private static void receiverStatus(Application app, int code, RxUploadInfo info) {
        app.sendBroadcast(new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS")
                .putExtra("fi.bralanor.android.STATUS_CODE_ID", code).putExtra("fi.bralanor.android.UPLOAD_INFO_ID", info));
        ShadowLooper.idleMainLooper();
    }
}
