package com.valsaro.metrorbt.ui.common;

import android.content.Context;

import com.valsaro.metrorbt.R;

/**
 * Shown when a billing plan upgrade fails because the plan is no longer offered
 * (INVALID_PRODUCT).
 */
public class DialogUpgradeBillingPlanError {

    /**
     * The callback, if any, runs after the OK button has dismissed the dialog.
     */
    public static void show(Context context, final Runnable callback) {
        ErrorPopup.show(context, R.string.upgrade_failed_popup_title, R.string.error_upgrade_invalid_product_msg, callback);
    }
}
