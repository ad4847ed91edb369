/*
 * Follows a chain of activity launches: each pass builds the activity named by the current intent,
 * runs pending main-looper work, dumps the visible texts and a picture, then takes the next intent
 * that activity started. The chain ends after five screens, when an activity starts nothing, or
 * when an intent names no component.
 */
package fi.bralanor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (its host here): launches the manifest's launcher activity with the real
 * application, runs it to resumed, follows the screens it opens, prints the texts each shows and writes a PNG of
 * each window to target/screens/. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Registered under the "media" authority, so that activities querying the media store get
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Null when the package declares no launcher activity, in which case the loop never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int n = 1; intent != null && intent.getComponent() != null && n <= 5; n++) {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Robolectric's setup runs the activity through create, start, postCreate and resume,
            // and makes it visible.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs the work posted to the main thread during setup, so the texts and picture show
            // its results.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
            printTexts(root);
            // Bitmap.createBitmap throws on a zero width or height, so a window that was never
            // laid out gets no picture.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The step number keeps files in launch order: the second screen, of type X, is
                // saved as 2-X.png.
                File png = new File(dir, n + "-" + type.getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("   picture: " + png);
            }
            // Returns null once this activity has started nothing more, which ends the loop.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in child order, so the printed texts follow the
            // layout's order.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
