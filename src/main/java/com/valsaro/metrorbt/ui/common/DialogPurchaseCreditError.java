package com.valsaro.metrorbt.ui.common;

import android.content.Context;

import com.valsaro.metrorbt.R;

/**
 * Shown when a credit purchase fails because the credit package is no longer offered
 * (INVALID_PRODUCT).
 */
public class DialogPurchaseCreditError {

    /**
     * The callback, if any, runs after the OK button has dismissed the dialog.
     */
    public static void show(Context context, final Runnable callback) {
        ErrorPopup.show(context, R.string.purchase_failed_popup_title, R.string.purchase_credit_invalid_product_popup_msg, callback);
    }
}
