/*
 * Checks the database screen against a real device table. A device row is written through the DAO,
 * the screen is opened and made to list rows, and the list is polled until that device appears.
 * The clear button and its confirmation must then leave the table empty. A second test runs the
 * profile table's upgrade step on an empty in-memory database and proves afterwards that the table
 * and its set_label column exist.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.dao.EyeFiDatabase;
import fi.bralanor.android.dao.ProfileInfoDB;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.api.domain.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseActivityTest {

    @Test
    public void dumpsAndClearsTheDeviceTable() throws Exception {
        Application app = SignedInPhone.signedIn();
        SqlDeviceDao devices = new SqlDeviceDao();
        devices.initialize(app);
        Device card = new Device();
        card.setMac("001856aabbcc");
        card.setName("Card");
        devices.insertOrUpdate(card);

        DatabaseActivity dumper = Robolectric.buildActivity(DatabaseActivity.class).setup().get();
        ListView list = (ListView) dumper.findViewById(android.R.id.list);
        // Clicking menu entry 3 is what fills the list, and the rows arrive later, which is why
        // the loop below polls.
        shadowOf(dumper).clickMenuItem(3);
        // the app keeps its database open for the whole process, so earlier tests' devices may be listed too
        String rows = "";
        // Polls at most 200 times with 25 ms sleeps, about five seconds, and rebuilds the text of
        // every row on each pass. The spaces around the pattern stop a longer MAC or name from
        // matching.
        for (int tries = 0; tries < 200 && !rows.contains(" mac=001856aabbcc name=Card "); tries++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            rows = "";
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.toptext)).getText() + "\n";
            }
        }
        // The collected rows serve as the failure message, so a miss shows what was listed.
        assertTrue(rows, rows.contains(" mac=001856aabbcc name=Card "));

        dumper.findViewById(R.id.clearDatabase).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirmation click posted to the main looper before the table is
        // read back.
        ShadowLooper.idleMainLooper();
        assertTrue(devices.getDevices().isEmpty());
        devices.close();
    }

    @Test
    public void anUpgradeBuildsTheProfileTableItLacks() {
        // A null path gives an in-memory database with no tables, so only onUpgrade can create the
        // table that is queried.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        new ProfileInfoDB().onUpgrade(db, 66, EyeFiDatabase.DATABASE_VERSION);
        // rawQuery compiles the statement and throws if the table or column is missing, so no
        // assertion is needed; the cursor is closed at once.
        db.rawQuery("select set_label from " + ProfileInfoDB.PROFILE_INFO_TABLE_NAME, null).close();
        db.close();
    }
}
