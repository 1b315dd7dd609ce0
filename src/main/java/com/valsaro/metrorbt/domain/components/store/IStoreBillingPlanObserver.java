/*
 * Notified with the billing plan that results from an upgrade.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;

public interface IStoreBillingPlanObserver {

	void onUpgradeBillingPlan(IBillingPlan upgradedBillingPlan);
}
