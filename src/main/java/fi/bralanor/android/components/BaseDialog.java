package fi.bralanor.android.components;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base dialog constructor for common layout
 *  
 *
 */

public class BaseDialog extends Dialog {

    /**
     * Default constructor.
     * 
     * See {@link Dialog#Dialog(Context)}
     * 
     */
    public BaseDialog(Context context, int theme) {
        super(context, theme != 0 ? theme : android.R.style.Theme_Dialog);
        // Must run before any content is added, because requestWindowFeature throws once the
        // window decor exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
