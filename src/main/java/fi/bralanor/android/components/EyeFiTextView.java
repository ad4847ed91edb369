/*
 * A TextView whose typeface always comes from the app theme. The constructor turns a font name
 * from its XML attributes into a numeric id. The setTypeface override then ignores the typeface it
 * is given and asks EyeFiAndroid.getAppTheme() for the one matching that id and the requested
 * style.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;

public class EyeFiTextView extends TextView {

    // font id passed to the app theme's getTypeface
    int fontId;

    public EyeFiTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public EyeFiTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        // Reads the first attribute of the EyeFiTextView styleable as the font name; recycle
        // releases the array once it has been read.
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.EyeFiTextView, defStyle, 0);
        String fontName = (String) t.getText(0);
        t.recycle();

        // Known names map to 10, 11, 12 or 20, and a missing or unknown name falls back to 12.
        if (fontName != null)
        {
            if (fontName.equals("museoSans100"))
            {
                fontId = 10;
            }
            else if (fontName.equals("museoSans300"))
            {
                fontId = 11;
            }
            else if (fontName.equals("museoSans500"))
            {
                fontId = 12;
            }
            else if (fontName.equals("museoSlab"))
            {
                fontId = 20;
            }
            else
            {
                fontId = 12;
            }
        }
        else
        {
            fontId = 12;
        }

        // Reapplies the current style now that fontId is set, so the themed typeface uses the
        // resolved id rather than the 0 the field holds during the super constructor.
        Typeface current = getTypeface();
        setTypeface(current, current != null ? current.getStyle() : Typeface.NORMAL);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        
        Typeface t = EyeFiAndroid.getAppTheme().getTypeface(fontId, style);
        super.setTypeface(t, style);
    }
}
