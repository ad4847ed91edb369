package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.GridView;
import android.widget.PopupWindow;

import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.components.OverlayImageView;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.utils.MimeType;

import mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Writes a JPEG under DCIM and adds it to the media store as the card receiver does. */
    static long addPhoto(Context context, String name, int color) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", name);
        values.put("_size", file.length());
        values.put("datetaken", System.currentTimeMillis());
        values.put("mime_type", "image/jpeg");
        return ContentUris.parseId(context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
    }

    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void registeredLaunchShowsThePhonesPhotos() throws Exception {
        SignedInPhone.signedIn();
        long red = addPhoto(app, "IMG_0001.JPG", Color.RED);
        long blue = addPhoto(app, "IMG_0002.JPG", Color.BLUE);
        // the media manager's observer hears of the new rows
        ShadowLooper.idleMainLooper();

        Activity activity = launch();

        assertTrue(activity instanceof UploadActivity);
        GridView gallery = (GridView) activity.findViewById(R.id.gallery);
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals(MimeType.encodeFileId(red, '\u0001'), gallery.getAdapter().getItemId(0));
        assertEquals(MimeType.encodeFileId(blue, '\u0001'), gallery.getAdapter().getItemId(1));

        // the grid shows both cells; the image loader's threads make their thumbnails from the files
        int[] colors = { Color.RED, Color.BLUE };
        for (int i = 0; i < 2; i++) {
            OverlayImageView cell = (OverlayImageView) gallery.getChildAt(i);
            Bitmap thumb = SignedInPhone.await(() -> cell.getImageBitmap() != ImageLoader.graybox ? cell.getImageBitmap() : null);
            int pixel = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
            assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(colors[i])) < 16
                    && Math.abs(Color.blue(pixel) - Color.blue(colors[i])) < 16);
        }
    }

    @Test
    public void shareHandsThePickedPhotosToTheShareScreen() throws Exception {
        SignedInPhone.signedIn();
        long red = addPhoto(app, "IMG_0001.JPG", Color.RED);
        long blue = addPhoto(app, "IMG_0002.JPG", Color.BLUE);
        addPhoto(app, "IMG_0003.JPG", Color.GREEN);
        ShadowLooper.idleMainLooper();
        UploadActivity activity = (UploadActivity) launch();
        View share = activity.findViewById(R.id.share);
        GridView gallery = (GridView) activity.findViewById(R.id.gallery);

        share.performClick();
        assertTrue(activity.isInMultiSelectMode());
        gallery.performItemClick(gallery.getChildAt(0), 0, gallery.getAdapter().getItemId(0));
        gallery.performItemClick(gallery.getChildAt(1), 1, gallery.getAdapter().getItemId(1));
        share.performClick();

        assertFalse(activity.isInMultiSelectMode());
        // the popup lists the share targets; the only one here is the app's own share screen
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup targets = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
        assertEquals(1, targets.getChildCount());
        targets.getChildAt(0).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareOnlineActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(new HashSet<Object>(Arrays.asList(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, red),
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, blue))),
                new HashSet<Object>(sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void actionBarOpensSettingsStatusAndHelp() throws Exception {
        SignedInPhone.signedIn();
        Activity activity = launch();
        Menu menu = ViewImageActivityTest.find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();

        // the status and settings buttons in the bar, and help as the menu routes it
        menu.getItem(0).getActionView().findViewById(R.id.button).performClick();
        assertEquals(StatusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.findItem(R.id.menuitem_settings).getActionView().findViewById(R.id.button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.menuitem_help, 0);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullStoragePostsItsNoticeWhenTheGalleryOpens() throws Exception {
        SignedInPhone.signedIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);

        launch();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(801));
    }

    @Test
    public void unregisteredLaunchOpensTheSignInScreen() throws Exception {
        Activity activity = launch();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutApplication.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
