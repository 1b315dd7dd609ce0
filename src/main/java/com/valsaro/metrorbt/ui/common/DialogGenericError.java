/*
 * Shows a generic error alert with a single OK button and runs an optional callback once the user
 * presses OK. The two shorter show overloads pass null for the error code, and for the callback
 * when it is absent. The full overload records whether the callback has started. That way, a
 * failure while building or showing the dialog still runs the callback, but not a second time.
 */
package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.content.DialogInterface;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

public class DialogGenericError {

    public static void show(Context context) {
        DialogGenericError.show(context, null, null);
    }

    public static void show(Context context, String errorCode) {
        DialogGenericError.show(context, errorCode, null);
    }

    public static void show(Context context, String errorCode, final Runnable callback) {
        boolean callbackStarted = false;
        try {
            // For this one code, matched case-insensitively, no dialog appears; the callback runs
            // at once and the method returns.
            if (errorCode != null && errorCode.equalsIgnoreCase("CAN_NOT_CONNECT_TO_SERVER")) {
                if (callback != null) {
                    callbackStarted = true;
                    callback.run();
                }
                return;
            }

            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
            builder.setTitle( R.string.generic_error_popup_title );
            builder.setMessage( context.getString( R.string.generic_error_popup_general_msg ));

            builder.setPositiveButton( R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An exception from dismiss or from the callback is printed and goes no
                    // further than this handler.
                    try {
                        dialog.dismiss();

                        if (callback != null) {
                            callback.run();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // With cancelling and outside touches turned off, OK is the exit that runs the
            // callback.
            builder.setCancelable(false);

            RNAlertDialog alertDialog = builder.createDialog();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // If the callback itself threw in the early branch, callbackStarted is already true,
            // so it does not run again. Errors from this fallback run are printed as well.
            if (!callbackStarted && callback != null) {
                try {
                    callback.run();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
