/*
 * Requests the default billing plan for a region and billing plan type and parses the response
 * into a single IBillingPlan. create rejects a missing region, API or serializer, and execute
 * calls getOriginalDefaultBillingPlan with this object as the listener. onDoneListenApi maps the
 * response to a StoreError, parses the plan only on NONE and reports both through notifyCaller.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.IBillingPlanSerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandGetOriginalDefaultBillingPlanList implements ICommand, IListenApiListener<JSONObject> {
    private String mRegion;
    /**
     * Passed to the API as given; it is not checked for null.
     */
    private String mBillingPlanType;
    private IBillingPlanSerializer mSerializer;
    private IListenApi mStoreApi;
    private IStoreResultCallback<IBillingPlan> mCallback;

    private CommandGetOriginalDefaultBillingPlanList(String region, String billingPlanType, IBillingPlanSerializer serializer,
                                                     IListenApi storeApi, IStoreResultCallback<IBillingPlan> callback) {
        mRegion = region;
        mBillingPlanType = billingPlanType;
        mSerializer = serializer;
        mStoreApi = storeApi;
        mCallback = callback;
    }

    public static CommandGetOriginalDefaultBillingPlanList create(String region, String billingPlanType, IBillingPlanSerializer serializer,
                                                                  IListenApi storeApi, IStoreResultCallback<IBillingPlan> callback) {
        if (storeApi == null || region == null || serializer == null)
            return null;

        return new CommandGetOriginalDefaultBillingPlanList(region, billingPlanType, serializer, storeApi, callback);
    }

    @Override
    public boolean execute() {
        // Returns true once the request is issued; the result comes later through onDoneListenApi.
        mStoreApi.getOriginalDefaultBillingPlan(mRegion, mBillingPlanType, this);
        return true;
    }

    private void notifyCaller(StoreError error, IBillingPlan billingPlan) {
        try {
            if (mCallback == null)
                return;

            mCallback.onComplete(StoreRequest.GET_BILLING_PLAN_LIST, error, billingPlan);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDoneListenApi(ListenApiStatus status, JSONObject process) {
        StoreError error = StoreApiResultParser.parseError(status, process);

        // Null unless the error is NONE, so a failing request delivers its error with no plan.
        IBillingPlan billingPlan = null;
        if (error == StoreError.NONE) {
            billingPlan = StoreApiResultParser.parseBillingPlan(process, mSerializer);
        }

        notifyCaller(error, billingPlan);
    }
}
