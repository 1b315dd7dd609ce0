package com.valsaro.metrorbt.ui.common;

import android.content.Context;

import com.valsaro.metrorbt.R;

public class DialogGenericError {

    public static void show(Context context) {
        DialogGenericError.show(context, null, null);
    }

    public static void show(Context context, String errorCode) {
        DialogGenericError.show(context, errorCode, null);
    }

    public static void show(Context context, String errorCode, final Runnable callback) {
        try {
            // Case-insensitive. For this code no dialog is shown and the callback runs at once.
            if (errorCode != null && errorCode.equalsIgnoreCase("CAN_NOT_CONNECT_TO_SERVER")) {
                if (callback != null) {
                    callback.run();
                }
                return;
            }

            ErrorPopup.show(context, R.string.generic_error_popup_title, R.string.generic_error_popup_general_msg, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
