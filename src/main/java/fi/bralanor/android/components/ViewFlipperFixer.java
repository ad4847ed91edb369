/*
 * A ViewFlipper with the two standard constructors that changes only its detach step, based on the
 * API level.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class ViewFlipperFixer extends ViewFlipper {

    public ViewFlipperFixer(Context context) {
        super(context);
    }

    public ViewFlipperFixer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * On API levels 7 to 10 an IllegalArgumentException thrown while detaching
     * is caught and flipping is stopped instead.
     */
    @Override
    protected void onDetachedFromWindow() {

        if (Build.VERSION.SDK_INT == 7 || Build.VERSION.SDK_INT == 8
                || Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10) {
            try {
                super.onDetachedFromWindow();
            } catch (IllegalArgumentException e) {
                // When the exception is caught, the superclass detach ended early, so stopping the
                // flipping is the only cleanup done on those levels.
                stopFlipping();
            }
        } else {
            super.onDetachedFromWindow();
        }
    }
}
