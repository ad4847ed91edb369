/*
 * Drives the developer grid, which has six items. The first four start the given screens in order,
 * the fifth toggles card receiving, and the sixth writes the GPS log to external storage as a GPX
 * file. One GPS entry is stored first so the file's track point can be checked.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.dao.sql.SqlGPSDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeveloperActivityTest {

    @Test
    public void itemsDumpTheGpsLogToggleTheReceiverAndOpenTheirScreens() throws Exception {
        Application app = SignedInPhone.signedIn();
        // External storage must report mounted, or the dump would have nowhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SqlGPSDao gps = new SqlGPSDao();
        gps.initialize(app);
        // The timestamp is in milliseconds, followed by latitude 60.5 and longitude 24.25, which
        // the GPX output prints with six decimals as 60.500000 and 24.250000.
        gps.addEntry(1700000000000L, 60.5, 24.25, 12.0, 5.0, 1);
        gps.close();

        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        GridView grid = (GridView) developer.findViewById(R.id.home_grid);
        assertEquals(6, grid.getChildCount());

        Class<?>[] screens = { NextStepsActivity.class, DatabaseActivity.class, SettingsActivity.class, StatusView.class };
        // getNextStartedActivity removes each intent it returns, so every pass checks only the
        // screen that its own click started.
        for (int i = 0; i < screens.length; i++) {
            grid.getChildAt(i).performClick();
            Intent opened = shadowOf(developer).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }

        // the receiver item switches card receiving off and on again
        grid.getChildAt(4).performClick();
        // listenerEnabled is static, and the second click turns it back on so the flag ends where
        // it began.
        assertFalse(EyeFiAndroid.listenerEnabled);
        grid.getChildAt(4).performClick();
        assertTrue(EyeFiAndroid.listenerEnabled);

        grid.getChildAt(5).performClick();
        // Only files whose names start with gpslog_ count, and exactly one is expected. listFiles
        // returns null if the directory was never made, which fails at the length check.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Android/data/fi.bralanor.android/files")
                .listFiles((dir, name) -> name.startsWith("gpslog_"));
        assertEquals(1, logs.length);
        String gpx = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(gpx.contains("<trkpt lat=\"60.500000\" lon=\"24.250000\">"));
        // The closing tag at the very end shows that the whole file was written.
        assertTrue(gpx.endsWith("</gpx>"));
    }
}
