/*
 * Keeps billing plans in insertion order, storing a clone of each plan added so the list owns its
 * entries. Lookup by type scans that order and returns the first match. clone() re-adds every
 * plan, which clones each one again.
 */
package com.valsaro.metrorbt.domain.model.billing.impl;

import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingPlanList implements IBillingPlanList {
    private List<IBillingPlan> mBillingPlans = new ArrayList<>();

    /************************************************************************************
     * About BillingPlan
     ************************************************************************************/

    @Override
    public int getBillingPlanCount() {
        return mBillingPlans.size();
    }

    @Override
    public IBillingPlan getBillingPlan(int position) {
        // Positions outside 0..size-1 give null, never an exception.
        if (position < 0 || position >= mBillingPlans.size()) {
            return null;
        }

        return mBillingPlans.get(position);
    }

    @Override
    public boolean addBillingPlan(IBillingPlan billingPlan) {
        // Null is refused with false; any other plan is added and true is returned.
        if (billingPlan == null) {
            return false;
        }

        // Stores a copy; for a BillingPlan, the copy shares its free product list and music search
        // product with the argument.
        IBillingPlan clonedPlan = billingPlan.clone();
        mBillingPlans.add(clonedPlan);

        return true;
    }

    @Override
    public IBillingPlan findBillingPlanByType(BillingPlanType billingPlanType) {
        IBillingPlan result = null;

        // Enums are compared by identity. With two PREMIUM plans, the one added first is returned,
        // and null comes back when no plan matches or the list is empty.
        for (IBillingPlan plan : mBillingPlans) {
            if (plan.getType() == billingPlanType) {
                result = plan;

                break;
            }
        }

        return result;
    }

    /************************************************************************************
     * About IBillingPlanList
     ************************************************************************************/

    @Override
    public IBillingPlanList clone() {
        BillingPlanList billingPlanList = new BillingPlanList();

        for (IBillingPlan plan : mBillingPlans) {
            billingPlanList.addBillingPlan(plan);
        }

        return billingPlanList;
    }

    /************************************************************************************
     * About Iterable
     ************************************************************************************/

    @Override
    public Iterator<IBillingPlan> iterator() {
        return mBillingPlans.iterator();
    }
}
