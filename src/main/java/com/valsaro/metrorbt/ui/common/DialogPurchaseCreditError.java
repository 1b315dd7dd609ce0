package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.content.DialogInterface;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

/**
 * Shown when a credit purchase fails because the credit package is no longer offered
 * (INVALID_PRODUCT).
 */
public class DialogPurchaseCreditError {

    /**
     * The callback, if any, runs after the OK button has dismissed the dialog.
     */
    public static void show(Context context, final Runnable callback) {
        if (context == null) {
            return;
        }

        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
            builder.setTitle( R.string.purchase_failed_popup_title );
            builder.setMessage( context.getString( R.string.purchase_credit_invalid_product_popup_msg ));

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
        }
    }

}
