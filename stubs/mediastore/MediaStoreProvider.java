// Stand-in for the device's media store (content authority "media"), which Robolectric, the app's
// host here, does not have. A plain ContentProvider over an in-memory SQLite database with the external
// volume's tables the app uses: images/media, video/media and their thumbnails, with the columns
// the app reads and writes. Like the real store it fills date_added and date_modified on insert,
// tells observers of every change and opens a row's _data file (which is how the platform's
// thumbnail calls read an image). The start and the tests register it:
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] TABLES = {
        "images_media", "video_media", "images_thumbnails", "video_thumbnails"
    };

    private static final String MEDIA_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, _size INTEGER, title TEXT, description TEXT, mime_type TEXT,"
            + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, latitude REAL, longitude REAL,"
            + " orientation INTEGER DEFAULT 0, mini_thumb_magic INTEGER)";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // even codes are whole tables, odd codes one row of the table TABLES[code / 2]
        for (int i = 0; i < TABLES.length; i++) {
            String path = "*/" + TABLES[i].replace('_', '/');
            MATCHER.addURI("media", path, 2 * i);
            MATCHER.addURI("media", path + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images_media " + MEDIA_COLUMNS);
                db.execSQL("CREATE TABLE video_media " + MEDIA_COLUMNS);
                db.execSQL("CREATE TABLE images_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
                db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown media URI " + uri);
        }
        return code;
    }

    /** The selection, narrowed to the row when the URI names one; its id then comes first in args(). */
    private static String where(int code, String selection) {
        if (code % 2 == 0) {
            return selection;
        }
        return selection == null || selection.length() == 0 ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, int code, String[] selectionArgs) {
        if (code % 2 == 0) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor c = helper.getReadableDatabase().query(TABLES[code / 2], projection, where(code, selection),
                args(uri, code, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        if (code < 4) {
            long now = System.currentTimeMillis() / 1000;
            String data = row.getAsString("_data");
            if (!row.containsKey("date_added")) {
                row.put("date_added", now);
            }
            if (!row.containsKey("date_modified")) {
                row.put("date_modified", data == null ? now : new File(data).lastModified() / 1000);
            }
        }
        long id = helper.getWritableDatabase().insert(TABLES[code / 2], null, row);
        if (id < 0) {
            return null;
        }
        Uri inserted = ContentUris.withAppendedId(uri, id);
        notifyChange(inserted);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().update(TABLES[code / 2], values, where(code, selection), args(uri, code, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().delete(TABLES[code / 2], where(code, selection), args(uri, code, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** A row's MIME type; the platform checks it before it opens the row's file as an image. */
    @Override
    public String getType(Uri uri) {
        return match(uri) < 4 ? column(uri, "mime_type") : null;
    }

    private String column(Uri uri, String column) {
        int code = match(uri);
        if (code % 2 == 0) {
            return null;
        }
        Cursor c = query(uri, new String[] { column }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = column(uri, "_data");
        if (data == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
