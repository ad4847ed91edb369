/*
 * Loads fonts from the app's assets on first request and caches each one in a static Typeface
 * field, so every Theme instance shares the same loaded fonts. initialize must run before any
 * getter, because it stores the Context that each later asset load goes through; it also loads the
 * digital font eagerly. getTypeface(family, style) routes a family code to a per-family loader.
 * Each loader creates its typeface from a fixed asset path the first time a style is asked for and
 * returns the cached object afterwards. setTypeface and resetTypeface only write or clear the appl
 * fields.
 */
package fi.bralanor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * Keeps resources (mainly fonts) in one place so that dependencies towards
 * files and resources are decoupled and can be changed in one go.
 */
public class Theme {

    public static final String TAG = "Theme";
    
    public static final String FONT_MUSEO_SANS_300 = "fonts/MuseoSans-300.ttf";
    public static final String FONT_MUSEO_SANS_500 = "fonts/MuseoSans-500.ttf";
    public static final String FONT_MUSEO_SLAB_500 = "fonts/MuseoSlab-500.ttf";
    
    
    /**
     * Set by initialize and null until then, so every loader below depends on initialize having
     * run.
     */
    private Context context;
    
    /**
     * Family codes read by getTypeface(int, int). They are separate from the Typeface style
     * constants, which run from NORMAL (0) to BOLD_ITALIC (3).
     */
    public static final int MUSEO_SANS_100 = 10;
    public static final int MUSEO_SANS_300 = 11;
    public static final int MUSEO_SANS_500 = 12;
    public static final int MUSEO_SLAB = 20;
    
    /**
     * Null means not yet loaded. Being static, a font loaded once is reused by every Theme
     * instance for the life of the process.
     */
    public static Typeface sans100Typeface_normal;
    public static Typeface sans500Typeface_normal;
    public static Typeface sansTypeface_normal;
    public static Typeface sansTypeface_bold;
    public static Typeface slabTypeface_normal;
    public static Typeface slabTypeface_bold;
    public static Typeface slabTypeface_italic;
    public static Typeface defTypeface_normal;
    public static Typeface defTypeface_bold;
    public static Typeface defTypeface_italic;
    /**
     * Filled only by setTypeface and cleared by resetTypeface; none of the getters here read them.
     */
    public static Typeface applTypeface_normal;
    public static Typeface applTypeface_bold;
    public static Typeface applTypeface_italic;
    
    public static Typeface digital;
    
   
    
    public void initialize(Context ctx) {
        context = ctx;
        // Loaded at once rather than lazily, and always replaced on a repeated initialize.
        digital = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/trebucbd.ttf");
    }
                
    

    public Typeface getTypeface(int style) {
        // NORMAL and ITALIC share the Museo Sans 300 cache, and BOLD uses the 500 weight. Any
        // other style, for example BOLD_ITALIC (3), falls out of the switch and gets null.
        switch (style) {
        case Typeface.NORMAL:
        case Typeface.ITALIC:
            if (defTypeface_normal == null) {
                defTypeface_normal = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    FONT_MUSEO_SANS_300);
            }
            return defTypeface_normal;
        case Typeface.BOLD:
            if (defTypeface_bold == null) {
                defTypeface_bold = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    FONT_MUSEO_SANS_500);
            }
            return defTypeface_bold;    
        }   
        return null;
    }

    /**
     * Picks a typeface of the given font family; unknown families fall back
     * to the default typeface.
     */
    public Typeface getTypeface(int minSdkVersion, int style) {
        // Codes 10, 11 and 20 have their own loaders. Any other value goes to getTypeface(style),
        // including MUSEO_SANS_500 (12), so getTypefaceSans500 is reached only by a direct call.
        switch (minSdkVersion) {
        case MUSEO_SANS_100:
            return getTypefaceSans100(style);
        case MUSEO_SANS_300:
            return getTypefaceSans300(style);
        case MUSEO_SLAB:
            return getTypefaceSlab(style);
        default:
            return getTypeface(style);
        }   
    }
    
    
    
    
    public Typeface getTypefaceSans100(int style) {
        // All three recognised styles map to one cached instance, so style only decides between
        // that typeface and null.
        switch (style) {
        case Typeface.NORMAL:
        case Typeface.BOLD:
        case Typeface.ITALIC:
            if (sans100Typeface_normal == null) {
                sans100Typeface_normal = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    FONT_MUSEO_SANS_300);
            }
            return sans100Typeface_normal;
       
        }   
        return null;
    }
    
    public Typeface getTypefaceSans300(int style) {
        switch (style) {
        case Typeface.NORMAL:
        case Typeface.BOLD:
        case Typeface.ITALIC:
            // Reads and fills the same sans100Typeface_normal cache as getTypefaceSans100, so the
            // two methods hand out the same object.
            if (sans100Typeface_normal == null) {
                sans100Typeface_normal = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    FONT_MUSEO_SANS_300);
            }
            return sans100Typeface_normal;
       
        }   
        return null;
    }
    
    public Typeface getTypefaceSans500(int style) {
        switch (style) {
        case Typeface.NORMAL:
        case Typeface.BOLD:
        case Typeface.ITALIC:
            // Same pattern with the 500 weight: one instance for all three styles, and null for
            // BOLD_ITALIC.
            if (sans500Typeface_normal == null) {
                sans500Typeface_normal = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    FONT_MUSEO_SANS_500);
            }
            return sans500Typeface_normal;
       
        }   
        return null;
    }
    
    
    public Typeface getTypefaceSlab(int style) {
        // Keeps a separate cache per style, although all three load the same slab asset; style 3
        // returns null.
        switch (style) {
        case Typeface.NORMAL:
            if (slabTypeface_normal == null) {
                slabTypeface_normal = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    FONT_MUSEO_SLAB_500);
            }
            return slabTypeface_normal;
        case Typeface.BOLD:
            if (slabTypeface_bold == null) {
                slabTypeface_bold = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    FONT_MUSEO_SLAB_500);
            }
            return slabTypeface_bold;
        case Typeface.ITALIC:
            if (slabTypeface_italic == null) {
                slabTypeface_italic = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    FONT_MUSEO_SLAB_500);
            }
            return slabTypeface_italic;
        }   
        return null;
    }
    
    

    public boolean setTypeface(Typeface typeface, int style) {
        // A style outside NORMAL, BOLD and ITALIC stores nothing, yet the method still returns
        // true.
        switch (style) {
        case Typeface.NORMAL:
            applTypeface_normal = typeface;
            break;
        case Typeface.BOLD:
            applTypeface_bold = typeface;
            break;
        case Typeface.ITALIC:
            applTypeface_italic = typeface;
            break;
        }
        return true;
    }

    public boolean resetTypeface() {
        applTypeface_normal = null;
        applTypeface_bold = null;
        applTypeface_italic = null;
        return true;
    }

    public Bitmap getBackground() {
        // No background bitmap is provided, so callers must handle null.
        return null;

    }
    
  

}
