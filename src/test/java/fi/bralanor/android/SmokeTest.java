package fi.bralanor.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void loadsTheManifestAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("fi.bralanor.android", app.getPackageName());
        assertEquals("Eye-Fi", app.getString(R.string.app_name));
    }
}
