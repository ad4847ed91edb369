/*
 * Shows a dialog whose only content is a ProgressBar, styled with the CenteredDialog theme. The
 * shorter show overloads fill in defaults and delegate down to the six-argument form, which ends
 * up not cancelable with no cancel listener unless the caller says otherwise. That form sets title
 * and cancel behaviour, sizes the window, adds the bar and shows the dialog before returning it.
 */
package fi.bralanor.android.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import fi.bralanor.android.R;

/**
 * Progress Dialog that is aligned in the center
 * of the screen.
 *  
 *
 */

public class CenteredProgressDialog extends Dialog {

    
    public static CenteredProgressDialog show(Context context,
        CharSequence title, CharSequence message) {
      return show(context, title, message, false);
    }

    public static CenteredProgressDialog show(Context context,
        CharSequence title, CharSequence message, boolean indeterminate) {
      return show(context, title, message, indeterminate, false, null);
    }

    public static CenteredProgressDialog show(Context context,
        CharSequence title, CharSequence message, boolean indeterminate,
        boolean cancelable) {
      return show(context, title, message, indeterminate, cancelable, null);
    }
    
    public static CenteredProgressDialog show(Context context,
            CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
          CenteredProgressDialog dialog = new CenteredProgressDialog(context);
          dialog.setTitle(title);
          dialog.setCancelable(cancelable);
          dialog.setOnCancelListener(cancelListener);
          // The window is fixed at 100 by 100 pixels before content is added; the wrap-content bar
          // sits inside that area.
          dialog.getWindow().setLayout(100, 100);
          dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT));
          // The dialog is already showing when returned, so the caller only keeps the reference to
          // dismiss or cancel it.
          dialog.show();
          return dialog;
        }

    public CenteredProgressDialog(Context context) {
        super(context, R.style.CenteredDialog);
    }
}
