/*
 * Ordered, iterable list of billing plans with index access, adding, lookup of a plan by its type,
 * and copying.
 */
package com.valsaro.metrorbt.domain.model.billing;

public interface IBillingPlanList extends Iterable<IBillingPlan> {
    int getBillingPlanCount();

    IBillingPlan getBillingPlan(int position);
    boolean addBillingPlan(IBillingPlan billingPlan);

    IBillingPlan findBillingPlanByType(BillingPlanType billingPlanType);

    IBillingPlanList clone();
}
