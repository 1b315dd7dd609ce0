/*
 * View click listener that dismisses its dialog, logs a premium-upgrade event and starts the
 * subscription flow for the given plan. It sets the product id and the plan on the fragment before
 * calling requestPayloadAndSubscribe.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.app.Dialog;
import android.view.View;

import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.ui.common.GAUtils;

class FragmentPeople2$25$2 implements android.view.View.OnClickListener {

    final FragmentPeople2$25 this$1;
    final Dialog val$dialog;
    final IBillingPlan  val$premiumPlan;

    FragmentPeople2$25$2(FragmentPeople2$25 fragmentpeople2$25, Dialog dialog,IBillingPlan premiumPlan) {
        this$1 = fragmentpeople2$25;
        val$dialog = dialog;
        val$premiumPlan = premiumPlan;
    }

    public void onClick(View view) {
        // A null dialog skips the whole block, so no event is logged and no purchase starts.
        if(val$dialog != null) {
            val$dialog.dismiss();
            GAUtils.sendEventToGA(this$1.val$context, "General", "Accounts", "PremiumUpgradeAccess", null, null);
            // The fragment fields must be set before the next call reads them.
            this$1.this$0.mSku = val$premiumPlan.getGiabProductId();
            this$1.this$0.mBillingPlanForIAB = val$premiumPlan;
            this$1.this$0.requestPayloadAndSubscribe();
        }
    }
}
