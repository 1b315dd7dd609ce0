/*
 * Dialog-button listener that logs a premium-upgrade event, copies the chosen plan's in-app
 * product id and the plan itself onto the fragment, and then calls requestPayloadAndSubscribe.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.DialogInterface;

import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.ui.common.GAUtils;

class FragmentPeople2$24$1 implements android.content.DialogInterface.OnClickListener {

    final FragmentPeople2$24 this$1;
    final IBillingPlan val$premiumPlan;

    FragmentPeople2$24$1(FragmentPeople2$24 fragmentpeople2$24, IBillingPlan ibillingplan) {
        this$1 = fragmentpeople2$24;
        val$premiumPlan = ibillingplan;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        GAUtils.sendEventToGA(this$1.val$context, "General", "Accounts", "PremiumUpgradeAccess", null, null);
        // Both fields are set before requestPayloadAndSubscribe runs, so that call works on this
        // plan.
        this$1.this$0.mSku = val$premiumPlan.getGiabProductId();
        this$1.this$0.mBillingPlanForIAB = val$premiumPlan;
        this$1.this$0.requestPayloadAndSubscribe();
    }
}
