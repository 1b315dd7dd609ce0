package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.content.DialogInterface;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

/**
 * Shown when the server no longer finds one of the user's tones (MYTONE_NOT_FOUND), for
 * example a tone that expired or was removed from the library while a slot still used it.
 */
public class DialogMyToneNotFoundError {

    /**
     * The callback, if any, runs after the OK button has dismissed the dialog.
     */
    public static void show(Context context, final Runnable callback) {
        if (context == null) {
            return;
        }

        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
            builder.setTitle( R.string.mytone_not_found_popup_title );
            builder.setMessage( context.getString( R.string.mytone_not_found_popup_msg ));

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
