/*
 * ImageView subclass that calls an optional hook when the view's animation ends. Callers subclass
 * AnimateOverride, override animateEnd, and register it with setAnimateOverride.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This is a hack override of ImageView class
 * to provide callback when animation has finished
 */
public class AnimImageView extends ImageView {

    
    /**
     * The base animateEnd does nothing, so subclasses override it only for the work they need.
     */
    public static class AnimateOverride {
        
        public void animateEnd() {
        
        }
        
    }
    
    AnimateOverride animateOverride;
    
    public AnimImageView(Context context) {
        this(context, null, 0);
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setAnimateOverride(AnimateOverride animateOverride) {
        this.animateOverride = animateOverride;
    }
    
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Without a registered hook the end of an animation is handled only by the superclass.
        if(animateOverride != null)
            animateOverride.animateEnd();
    }
    
}
