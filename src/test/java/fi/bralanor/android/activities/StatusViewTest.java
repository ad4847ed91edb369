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

        StatusView status = Robolectric.buildActivity(StatusView.class,
                new Intent(app, StatusView.class).putExtra("fi.bralanor.android.UPLOAD_INFO_ID", info)).setup().get();
        ProgressBar bar = (ProgressBar) status.findViewById(R.id.progress);
        assertEquals("Receiving: IMG_0001.JPG", ((TextView) status.findViewById(R.id.progress_dnld)).getText().toString());
        assertEquals(40, bar.getProgress());

        // the card receiver's progress broadcast moves the bar
        info.setPercent(80);
        app.sendBroadcast(new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS")
                .putExtra("fi.bralanor.android.STATUS_CODE_ID", 4).putExtra("fi.bralanor.android.UPLOAD_INFO_ID", info));
        ShadowLooper.idleMainLooper();
        assertEquals(80, bar.getProgress());
    }
}
