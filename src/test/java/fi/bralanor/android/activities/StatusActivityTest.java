/*
 * Checks the upload queue screen against rows written straight into the server-upload table. Two
 * photos are queued for the View gallery, and the list must show them with their status text. A
 * progress broadcast from the uploader must move the first row's bar to 40. Context menu picks
 * must then remove rows until the no-uploads notice shows.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.utils.EyeFiMediaInfo;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

    @Rule
    public final SignedInPhone phone = new SignedInPhone();

    /** Picks an entry of the row's context menu, as a long press on it offers them. */
    private static void pick(StatusActivity activity, ListView list, int position, int item) {
        // The info carries the picked row's view and position with an id of 0, which is what a
        // long press on that row would attach.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, 0);
        // An anonymous subclass hands the activity the info built above when it asks the item for
        // it.
        activity.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void queueIsListedWithProgressAndRowsAreRemoved() throws Exception {
        // two photos shared to the View gallery, as the share screen queues them
        SqlServerUploadDao dao = new SqlServerUploadDao();
        dao.initialize(phone.app);
        for (String name : new String[] {"IMG_0001.JPG", "IMG_0002.JPG"}) {
            // Each row goes to the gallery (-3) as the share screen queues it, with the photo id
            // from phone.addPhoto and the phone's MAC.
            dao.addUpload(phone.addPhoto(name, 1), Arrays.asList(-3, -1), EyeFiMediaInfo.encodeMimeType("image/jpeg"), "",
                    8, 2, SignedInPhone.MAC, null, null);
        }
        // The DAO is closed before the screen opens and loads the queue.
        dao.close();

        final StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.queueList);
        // The adapter is set later, so the test waits for both rows to be laid out.
        SignedInPhone.await(() -> list.getAdapter() != null && list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("IMG_0001.JPG", ((TextView) row.findViewById(R.id.headline)).getText().toString());
        assertEquals("Uploading to View gallery", ((TextView) row.findViewById(R.id.status_text)).getText().toString());

        // the uploader's progress report moves the row's bar
        RxUploadInfo info = new RxUploadInfo();
        info.setFileName("IMG_0001.JPG");
        info.setPercent(40);
        info.setProfileId(-3);
        // The report names the first row's file and the gallery profile, with status code 4 and 40
        // percent.
        phone.app.sendBroadcast(new Intent("fi.bralanor.android.UPLOADER_SERVICE_STATUS")
                .putExtra("fi.bralanor.android.UPLOAD_INFO_ID", info).putExtra("fi.bralanor.android.STATUS_CODE_ID", 4));
        SignedInPhone.await(() -> ((ProgressBar) list.getChildAt(0).findViewById(R.id.progress_bar)).getProgress() == 40);

        // Item 1 on position 1 removes the second row and leaves IMG_0001.JPG alone.
        pick(activity, list, 1, 1);
        SignedInPhone.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("IMG_0001.JPG", ((TextView) list.getChildAt(0).findViewById(R.id.headline)).getText().toString());

        // Item 3 on the remaining row must empty the queue, which brings up the no-uploads notice.
        pick(activity, list, 0, 3);
        SignedInPhone.await(() -> activity.findViewById(R.id.no_uploads).getVisibility() == View.VISIBLE);
        activity.finish();
    }
}
