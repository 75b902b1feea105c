/*
 * Builds and shows a non-cancelable alert dialog with a single OK button. The two shorter methods
 * fill in defaults and pass through to showAlertDialog. Pressing OK closes the dialog. It also
 * clears NfcReaderService.alertShown when mode is 1, and finishes the activity when the caller
 * asked for that.
 */
package com.obrolio.android.nfcservice.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.android.nfcservice.NfcReaderService;
import com.obrolio.android.nfcservice.R;

public class DialogHelper {

    /**
     * Sentinel icon id. When this value is passed to showAlertDialog, the error icon is shown in
     * place of a caller-supplied drawable.
     */
    public static int noIcon = -1;

    private static int errorIcon = R.drawable.indicator_input_error;

    /**
     * Example: showMessage(ctx, "x", 1) gives an untitled dialog with the error icon, and its OK
     * button clears alertShown.
     */
    public static void showMessage(final Context context, String message, final int mode){
        showTitledMessage(context, message, null, mode);
    }

    public static void showTitledMessage(final Context context, String message, String title, final int mode){
        // No icon is passed on, so the dialog always gets the error icon.
        showAlertDialog(context, message, -1, title, false, mode);
    }

    /**
     * When finishOnClose is true, context must be an Activity, or the cast in the OK handler
     * throws ClassCastException. Any icon other than noIcon must be a valid drawable id, or
     * getDrawable throws Resources.NotFoundException.
     */
    public static void showAlertDialog(final Context context, String message, int icon, String title, final boolean finishOnClose, final int mode){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back presses and outside taps cannot dismiss the dialog, so the OK handler is the only
        // path that resets the flag and finishes the activity.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        if (mode == 1) {
                            NfcReaderService.alertShown = false;
                        }
                        if(finishOnClose) {
                            ((Activity) context).finish();
                        }
                    }
                });

        if(title != null){
            builder.setTitle(title);
        }
        if(icon != noIcon){
            Drawable icn = context.getResources().getDrawable(icon);
            if(icn != null){
                builder.setIcon(icn);
            }
        }else{
            builder.setIcon(context.getResources().getDrawable(errorIcon));
        }

        final AlertDialog alert = builder.create();
        alert.show();

    }
}
