package com.valsaro.metrorbt.ui.common;

import android.content.Context;

import com.valsaro.metrorbt.R;

/**
 * Shown when the server no longer finds one of the user's tones (MYTONE_NOT_FOUND), for
 * example a tone that expired or was removed from the library while a slot still used it.
 */
public class DialogMyToneNotFoundError {

    /**
     * The callback, if any, runs after the OK button has dismissed the dialog.
     */
    public static void show(Context context, final Runnable callback) {
        ErrorPopup.show(context, R.string.mytone_not_found_popup_title, R.string.mytone_not_found_popup_msg, callback);
    }
}
