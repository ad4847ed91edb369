/*
 * Exercises the photo provider through the content resolver: insert two rows, read the type of a
 * row URI, update one row, query with sorting and with a selection, and show that a selection on a
 * row URI cannot reach other rows.
 */
package fi.bralanor.android.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EyeFiViewProviderTest {

    /**
     * The server id sets the display name and the server file id; the taken time fills all three
     * date columns.
     */
    private static ContentValues photo(long serverId, long taken) {
        ContentValues values = new ContentValues();
        values.put("date_modified", taken);
        values.put("datetaken", taken);
        values.put("display_name", "IMG_" + serverId + ".JPG");
        values.put("mime_type", "image/jpeg");
        values.put("signature", "0123456789abcdef0123456789abcdef");
        values.put("online_source", 1);
        values.put("server_file_id", serverId);
        values.put("media_type", 1);
        values.put("date_added", taken);
        return values;
    }

    @Test
    public void answersInsertQueryAndUpdateOnItsUris() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri first = resolver.insert(EyeFiViewProvider.CONTENT_URI, photo(501, 2000L));
        // The second photo is taken earlier (1000) than the first (2000).
        Uri second = resolver.insert(EyeFiViewProvider.CONTENT_URI, photo(502, 1000L));
        assertEquals("vnd.android.cursor.item/vnd.eyefi.view", resolver.getType(first));

        ContentValues described = new ContentValues();
        described.put("description", "Harbour");
        // Updating by the row URI changes one row.
        assertEquals(1, resolver.update(second, described, null, null));

        Cursor all = resolver.query(EyeFiViewProvider.CONTENT_URI, new String[] { "server_file_id", "description" },
                null, null, EyeFiViewProvider.SORT_ORDER_DATE_TAKEN);
        // Sorted by date taken, the earlier photo, 502, comes first, and it carries the new
        // description.
        assertEquals(2, all.getCount());
        all.moveToFirst();
        assertEquals(502, all.getLong(0));
        assertEquals("Harbour", all.getString(1));
        all.close();

        // The row URI and the selection are applied together; the selection matches, so the row is
        // found.
        Cursor one = resolver.query(first, new String[] { "display_name" }, "media_type = ?", new String[] { "1" }, null);
        one.moveToFirst();
        assertEquals("IMG_501.JPG", one.getString(0));
        one.close();

        // a selection with OR still holds to the row of the URI
        assertEquals(1, resolver.update(second, described, "media_type = 2 OR media_type = 1", null));
        Cursor either = resolver.query(first, new String[] { "description" }, "media_type = ? OR media_type = ?",
                new String[] { "2", "1" }, null);
        // Only the first row comes back, and its description is still null because only the second
        // was described.
        assertEquals(1, either.getCount());
        either.moveToFirst();
        assertEquals(null, either.getString(0));
        either.close();
    }
}
