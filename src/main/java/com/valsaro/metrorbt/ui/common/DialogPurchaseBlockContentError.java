package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.content.DialogInterface;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

/**
 * Shown when the account is blocked from buying or downloading content
 * (USER_BLOCK_CONTENT_DOWNLOAD).
 */
public class DialogPurchaseBlockContentError {

    /**
     * The callback, if any, runs after the OK button has dismissed the dialog.
     */
    public static void show(Context context, final Runnable callback) {
        if (context == null) {
            return;
        }

        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
            builder.setTitle( R.string.block_content_download_popup_title );
            builder.setMessage( context.getString( R.string.exception_cases_msg_block_content_download ));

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
