package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.utils.MimeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyViewTest {

    @Test
    public void monthsListThePhotosAndOpenHomeOnTheChosenMonth() throws Exception {
        Application app = SignedInPhone.signedIn();
        UploadActivityTest.addPhoto(app, "IMG_0001.JPG", Color.RED);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MONTH, -2);
        earlier.set(Calendar.DAY_OF_MONTH, 15);
        long[] old = { UploadActivityTest.addPhoto(app, "IMG_0002.JPG", Color.BLUE),
                UploadActivityTest.addPhoto(app, "IMG_0003.JPG", Color.GREEN) };
        for (int i = 0; i < old.length; i++) {
            ContentValues taken = new ContentValues();
            taken.put("datetaken", earlier.getTimeInMillis() + i * 60000L);
            app.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, old[i]),
                    taken, null, null);
        }
        ShadowLooper.idleMainLooper();

        DailyView months = Robolectric.buildActivity(DailyView.class).setup().get();
        GridView grid = (GridView) months.findViewById(R.id.daygrid);
        assertEquals(2, grid.getAdapter().getCount());
        String label = ((TextView) grid.getChildAt(1).findViewById(R.id.day)).getText().toString();
        assertTrue(label, label.matches(new SimpleDateFormat("MMM").format(earlier.getTime()) + " +\\(2\\)"));

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent home = shadowOf(months).getNextStartedActivity();
        UploadActivity gallery = Robolectric.buildActivity(UploadActivity.class, home).setup().get();
        GridView photos = (GridView) gallery.findViewById(R.id.gallery);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(MimeType.encodeFileId(old[0], '\u0001'), photos.getAdapter().getItemId(0));
    }
}
