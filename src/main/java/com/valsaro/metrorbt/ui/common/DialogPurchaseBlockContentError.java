package com.valsaro.metrorbt.ui.common;

import android.content.Context;

import com.valsaro.metrorbt.R;

/**
 * Shown when the account is blocked from buying or downloading content
 * (USER_BLOCK_CONTENT_DOWNLOAD).
 */
public class DialogPurchaseBlockContentError {

    /**
     * The callback, if any, runs after the OK button has dismissed the dialog.
     */
    public static void show(Context context, final Runnable callback) {
        ErrorPopup.show(context, R.string.block_content_download_popup_title, R.string.exception_cases_msg_block_content_download, callback);
    }
}
