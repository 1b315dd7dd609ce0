package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.content.DialogInterface;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

/**
 * The error popup the Dialog*Error classes show: a title, a message and an OK button, not
 * cancelable.
 */
final class ErrorPopup {

    private ErrorPopup() {
    }

    /**
     * Shows the error popup with its title and message and one OK button. The callback, if any,
     * runs after the OK button has dismissed the dialog, or at once if showing fails.
     */
    static void show(Context context, int titleId, int messageId, final Runnable callback) {
        if (context == null) {
            return;
        }

        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
            builder.setTitle( titleId );
            builder.setMessage( context.getString( messageId ));

            builder.setPositiveButton( R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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

            // Not cancelable, so the callback always runs from the OK button.
            builder.setCancelable(false);

            RNAlertDialog alertDialog = builder.createDialog();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                try {
                    callback.run();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
