/*
 * Handles the result of a carrier-billing plan change made while a progress dialog was showing,
 * and closes that dialog before anything else. Only CHANGE_BILLING_PLAN results are acted on, and
 * the StoreError picks exactly one reaction. NONE logs a success event, shows a toast and makes
 * the fragment's slot people adapter rebind its rows. Token, deposit, product, content-block,
 * subscription, MSISDN and billing-token errors each route to a matching dialog, toast or
 * exception screen, and any other value shows a generic toast.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.DialogInterface;
import android.widget.Toast;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogPurchaseBlockContentError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.DialogUpgradeBillingPlanError;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

class FragmentPeople2$22$1$1 implements IStoreCallback {

    final FragmentPeople2$22$1 this$2;
    /**
     * Passed in when the callback is created; it must be a dialog that is already showing, because
     * onComplete hides it on every call.
     */
    final DialogProgress val$dialogProgress;

    FragmentPeople2$22$1$1(FragmentPeople2$22$1 fragmentpeople2$22$1, DialogProgress dialogprogress) {
        this$2 = fragmentpeople2$22$1;
        val$dialogProgress = dialogprogress;
    }

    public void onComplete(StoreRequest storerequest, StoreError storeerror, String s) { //IStoreOnComplete implemetion
        // The dialog is hidden even when the request type is not CHANGE_BILLING_PLAN and nothing
        // else runs.
        val$dialogProgress.hide();
        if(storerequest == StoreRequest.CHANGE_BILLING_PLAN) {
            if(storeerror == StoreError.NONE) {
                GAUtils.sendEventToGA(this$2.this$1.this$0.getActivity(), "People", this$2.this$1.val$opener, "PremiumUpgradeSuccess", "CarrierBilling", null);
                Toast.makeText(this$2.this$1.this$0.getActivity(), this$2.this$1.this$0.getString(R.string.popup_upgrade_premium_no_credits_title), Toast.LENGTH_SHORT).show();
                // The list rebinds only after a successful change, so the rows can reflect the new
                // plan.
                this$2.this$1.this$0.mSlotPeopleAdapter.notifyDataSetChanged();
            } else
            if(storeerror == StoreError.INVALID_TOKEN) {
                DialogTokenExpire.show(this$2.this$1.this$0.getActivity());
            } else
            if(storeerror == StoreError.INSUFFICIENT_DEPOSIT) {
                // Not enough deposit is only a short toast, with no dialog to handle.
                Toast.makeText(this$2.this$1.this$0.getActivity(), this$2.this$1.this$0.getString(R.string.popup_upgrade_failed_toast_msg), Toast.LENGTH_SHORT).show();
            } else
            if(storeerror == StoreError.INVALID_PRODUCT) {
                DialogUpgradeBillingPlanError.show(this$2.this$1.this$0.getActivity(), null);
            } else
            if(storeerror == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
                DialogPurchaseBlockContentError.show(this$2.this$1.this$0.getActivity(), null);
            } else
            if(storeerror == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                // Subscription-status and MSISDN problems leave this screen for the exception-case
                // activity.
                ExceptionCasesActivity.suspendedCustomerException(this$2.this$1.this$0.getActivity());
            } else
            if(storeerror == StoreError.SUSPENDED_MSISDN) {
                ExceptionCasesActivity.suspendedMsisdnException(this$2.this$1.this$0.getActivity());
            } else
            if(storeerror == StoreError.INVALID_BILLING_TOKEN) {
                // The positive button of this message dialog only dismisses it.
                DialogMessage.show(this$2.this$1.this$0.getActivity(), R.string.exception_cases_msg_invalid_billing_token, R.string.exception_cases_msg_error, R.string.common_btn_no_unsubscribe_title, new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialoginterface, int i) {
                        dialoginterface.dismiss();
                    }

                }, true);
            } else
            {
                // This is the fallback for any error value not handled above.
                Toast.makeText(this$2.this$1.this$0.getActivity(), this$2.this$1.this$0.getString(R.string.popup_title_empty), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
