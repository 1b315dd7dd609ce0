/*
 * Loads the billing plan list for a region from the listen API and parses it with a billing plan
 * serializer. execute forwards region, billing plan type and service billing type as strings, with
 * this object as the listener. onDoneListenApi parses the list only when the error is NONE, then
 * hands error and list to notifyCaller under GET_BILLING_PLAN_LIST.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.IBillingPlanSerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandGetBillingPlanList implements ICommand, IListenApiListener<JSONObject> {
    private String mRegion;
    private String mBillingPlanType;
    private String mServiceBillingType;
    private IBillingPlanSerializer mSerializer;
    private IListenApi mStoreApi;
    private IStoreResultCallback<IBillingPlanList> mCallback;

    private CommandGetBillingPlanList(String region, String billingPlanType, String serviceBillingType, IBillingPlanSerializer serializer,
                                      IListenApi storeApi, IStoreResultCallback<IBillingPlanList> callback) {
        mRegion = region;
        mBillingPlanType = billingPlanType;
        mServiceBillingType = serviceBillingType;
        mSerializer = serializer;
        mStoreApi = storeApi;
        mCallback = callback;
    }

    public static CommandGetBillingPlanList create(String region, String billingPlanType, String serviceBillingType, IBillingPlanSerializer serializer,
                                                   IListenApi storeApi, IStoreResultCallback<IBillingPlanList> callback) {
        // Region, API and serializer are required; the two type strings may be null and are passed
        // on as given.
        if (storeApi == null || region == null || serializer == null)
            return null;

        return new CommandGetBillingPlanList(region, billingPlanType, serviceBillingType, serializer, storeApi, callback);
    }

    @Override
    public boolean execute() {
        // The call is asynchronous; returning true means only that it was issued.
        mStoreApi.getBillingPlanList(mRegion, mBillingPlanType, mServiceBillingType, this);
        return true;
    }

    private void notifyCaller(StoreError error, IBillingPlanList billingPlanList) {
        try {
            if (mCallback == null)
                return;

            mCallback.onComplete(StoreRequest.GET_BILLING_PLAN_LIST, error, billingPlanList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDoneListenApi(ListenApiStatus status, JSONObject process) {
        StoreError error = StoreApiResultParser.parseError(status, process);

        // Stays null on any error, so callbacks get either a list with NONE or an error with null.
        IBillingPlanList billingPlanList = null;
        if (error == StoreError.NONE) {
            billingPlanList = StoreApiResultParser.parseBillingPlanList(process, mSerializer);
        }

        notifyCaller(error, billingPlanList);
    }
}
