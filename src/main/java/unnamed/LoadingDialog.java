/*
 * The show factory builds the dialog, sets its message, progress mode, cancel rules and cancel
 * listener, then displays it. It returns the shown instance, so the caller can dismiss it when the
 * work ends.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The progress dialog shown while an editor processes or saves.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog show(Context context, CharSequence message, boolean indeterminate,
                                     boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                     boolean cancelOnTouchOutside) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnCancelListener(cancelListener);
        // Shown before returning, so the dialog is already visible when the caller gets it.
        dialog.show();
        return dialog;
    }
}
