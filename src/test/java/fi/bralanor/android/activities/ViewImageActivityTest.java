/*
 * Drives the photo viewer end to end under Robolectric with native graphics: each test seeds two
 * photos, the first red and the second blue, takes the viewer intent from a tap on the gallery's
 * first photo, then checks what the viewer shows and what its menu actions do to the stored photo.
 * Static helpers find a view by type, wait for a page's bitmap to take the expected shape, and
 * read the orientation back from both the media store and the file's EXIF. The newer viewer is
 * swiped, rotated, described and shared; the older one is only shown and rotated.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.components.EyeFiViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The fixed 480 by 800 dp screen gives the pager a real width for the swipe's fractions, and
 * native graphics give real bitmaps and image matrices to measure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ViewImageActivityTest {

    /**
     * Depth-first search that checks the root before its children and returns the first view of
     * the type, or null when there is none; a non-group view ends the loop at once because of the
     * instanceof test.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the page shows a portrait picture, once its image loaders have put one of the expected shape on it. */
    static boolean showsPortrait(ImageView image, boolean portrait) throws Exception {
        RectF shown = new RectF();
        // Up to 200 rounds, each sleeping 25 ms of real time and then running 25 ms of the main
        // looper, so the page has about five seconds of each to get its bitmap.
        for (int tries = 0; tries < 200; tries++) {
            Bitmap bitmap = image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
            if (bitmap != null) {
                shown.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The bitmap's bounds are mapped through the view's matrix so that the shape is
                // the one displayed; a 40 by 30 bitmap drawn turned a quarter maps to 30 wide and
                // 40 high.
                image.getImageMatrix().mapRect(shown);
                // The loop stops early only on the expected shape, so it waits past a bitmap of
                // the other shape.
                if (shown.height() > shown.width() == portrait) {
                    break;
                }
            }
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        // After a timeout this gives the last shape seen, so the caller's assert fails on it; if
        // no bitmap ever appeared, the empty rectangle gives false.
        return shown.height() > shown.width();
    }

    static ImageView page(ViewImageActivity viewer, int position) {
        // Needs the adapter to have created the fragment at that position and its view already.
        return (ImageView) viewer.adapter.getFragment(position).getView().findViewById(R.id.vimage);
    }

    /** Opens the home screen and taps the gallery's first photo; returns the viewer intent that the gallery forms. */
    static Intent openFirstPhoto(Application app) {
        UploadActivity home = Robolectric.buildActivity(UploadActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        GridView gallery = (GridView) home.findViewById(R.id.gallery);
        // Clicking child 0 needs the grid to be laid out by the setup above.
        gallery.performItemClick(gallery.getChildAt(0), 0, gallery.getAdapter().getItemId(0));
        // The viewer is not built here; the caller builds it from this intent, or retargets it
        // first.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The photo's orientation, as the media store and the file's EXIF give it. */
    static void assertTurnedRight(Application app, long id) throws Exception {
        Cursor row = app.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                new String[] { "orientation", "_data" }, null, null, null);
        row.moveToFirst();
        // The media store keeps the turn in degrees, and the EXIF tag keeps the matching
        // orientation constant.
        assertEquals(90, row.getInt(0));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(row.getString(1)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        row.close();
    }

    private Application app;
    private long red;
    private long blue;

    @Before
    public void setUp() throws Exception {
        // The application comes back signed in, so the gallery and viewer start as a user's would.
        app = SignedInPhone.signedIn();
        red = UploadActivityTest.addPhoto(app, "IMG_0001.JPG", Color.RED);
        blue = UploadActivityTest.addPhoto(app, "IMG_0002.JPG", Color.BLUE);
        // the host's native graphics set up their JNI constants on first use: here, not on a loader thread
        MediaStore.Images.Thumbnails.getThumbnail(app.getContentResolver(), blue, MediaStore.Images.Thumbnails.MINI_KIND, null);
        // Runs the main-looper work that the two additions and the thumbnail call left queued,
        // before any activity starts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void viewerSwipesRotatesSharesAndShowsExif() throws Exception {
        // the gallery opens the viewer on the tapped photo
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, openFirstPhoto(app)).setup().get();
        // The title is the photo's position and the photo count.
        assertEquals("1 of 2", viewer.getSupportActionBar().getTitle());

        // a swipe to the left turns to the second photo
        EyeFiViewPager pager = (EyeFiViewPager) viewer.findViewById(R.id.pager);
        long t = SystemClock.uptimeMillis();
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        // The down event at 90% of the width, eight moves 10 ms apart that each step 10% further
        // left, and the up event at 10% at t + 90 ms make a fast drag across most of the pager.
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        }
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // A full second on the looper lets the pager settle on the new page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 2", viewer.getSupportActionBar().getTitle());
        // The seeded photo is wider than tall, so the page must still show landscape before the
        // rotate.
        assertFalse(showsPortrait(page(viewer, 1), false));

        // rotate right: the file's EXIF, the media store and the shown page turn to portrait
        Menu menu = find(viewer.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        // Runs the item's action as a tap on it would.
        menu.performIdentifierAction(R.id.action_menu_rotate_right, 0);
        ShadowLooper.idleMainLooper();
        assertTurnedRight(app, blue);
        assertTrue(showsPortrait(page(viewer, 1), true));

        // details: the EXIF popup names the photo
        menu.performIdentifierAction(R.id.action_menu_details, 0);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup rows = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
        // The first row of the popup holds the file name.
        assertEquals("IMG_0002.JPG", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());

        // share: the action provider lists the app's share screen and hands it the shown photo
        viewer.getWindow().getDecorView().findViewById(R.id.abs__expand_activities_button).performClick();
        ListView targets = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        // Exactly one target is listed, the app's own share screen.
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ShareOnlineActivity.class.getName(), sent.getComponent().getClassName());
        // The shared stream is the content URI of the page shown, which is the second photo after
        // the swipe.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, blue),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void olderViewerShowsAndRotates() throws Exception {
        // the gallery's viewer intent, which names this viewer below Android 3
        Intent open = openFirstPhoto(app).setClass(app, ViewImage.class);
        // The same gallery intent is pointed at the older viewer class before the activity is
        // built.
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, open).setup().get();
        ImageView image = (ImageView) ((ViewFlipper) viewer.findViewById(R.id.viewflipper)).getCurrentView().findViewById(R.id.vimage);
        // Before the rotate, the first photo shows landscape.
        assertFalse(showsPortrait(image, false));

        find(viewer.getWindow().getDecorView(), ActionMenuView.class).getMenu()
                .performIdentifierAction(R.id.action_menu_rotate_right, 0);
        // No looper run comes before this check, so the test expects the rotate action to have
        // updated the store and the file by the time it returns.
        assertTurnedRight(app, red);
        // The image is looked up again through the flipper's current view, so the check follows
        // the view shown after the rotate.
        image = (ImageView) ((ViewFlipper) viewer.findViewById(R.id.viewflipper)).getCurrentView().findViewById(R.id.vimage);
        assertTrue(showsPortrait(image, true));
    }
}
