/*
 * Sends a purchase payload together with the chosen billing plan's type and id to the store server
 * for verification. It then applies the plan through the controller, using the account the server
 * returns. On NONE, onDoneListenApi reads that account from "result" through the serializer and
 * calls handleBillingPlanUpgrade. A missing result or a thrown exception becomes CAN_NOT_VERIFY,
 * while a controller refusal becomes CAN_NOT_HANDLE_BILLING_PLAN_CHANGE. The caller receives the
 * code with an empty string payload.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandVerifyPurchasedMrcBillingPlan implements ICommand, IListenApiListener<JSONObject> {

    private String mPayload = null;
    private IBillingPlan mNewBillingPlan = null;
    private ISerializer mSerializer = null;
    private IListenApi mStoreApi = null;
    private String mAccessToken = null;
    private IStoreController mController = null;
    private IStoreCallback mCallback = null;

    private CommandVerifyPurchasedMrcBillingPlan(String payload, IBillingPlan newBillingPlan, IStoreController controller, ISerializer serializer, IListenApi api, String accessToken, IStoreCallback callback) {

        mStoreApi = api;
        mPayload = payload;
        mAccessToken = accessToken;
        mNewBillingPlan = newBillingPlan;
        mController = controller;
        mSerializer = serializer;
        mCallback = callback;
    }

    public static CommandVerifyPurchasedMrcBillingPlan create(String payload, IBillingPlan newBillingPlan, IStoreController controller, ISerializer serializer, IListenApi api, String accessToken, IStoreCallback callback) {

        if (newBillingPlan == null)
            return null;

        // controller and callback are not checked here. A null controller throws inside
        // onDoneListenApi's try block and is reported as CAN_NOT_VERIFY.
        if (serializer == null || api == null || accessToken == null)
            return null;

        return new CommandVerifyPurchasedMrcBillingPlan(payload, newBillingPlan, controller, serializer, api, accessToken, callback);
    }

    @Override
    public boolean execute() {

        // The plan type is passed as getType returns it, without the toString conversion used when
        // upgrading a plan.
        mStoreApi.verifyPurchasedMrcBillingPlan(mAccessToken, mPayload, mNewBillingPlan.getType(), mNewBillingPlan.getId(), this);

        return true;
    }

    /*
     * private
     */

    private void notifyCaller(StoreError error) {

        try {

            if (mCallback == null)
                return;

            // The payload is always the empty string; only the error code carries the outcome.
            mCallback.onComplete(StoreRequest.VERIFY_PURCHASED_MRC_BILLING_PLAN, error, "");

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /*
     * IListenApiListener implementation
     */

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {

        StoreError error = StoreApiResultParser.parseError(status, response);

        // account has arrived, try to parse it and send back to caller but before we need to pass it to controller

        if (error == StoreError.NONE) {

            try {

                IStructuredStorage storage = new StructuredStorageJSON(response);

                if (storage.isExist("result")) {

                    // parse account and notify controller

                    IAccount account = mSerializer.readAccount(storage.getStructure("result"));

                    // The server has verified the purchase here, so a false return means only the
                    // local plan change failed.
                    if (!mController.handleBillingPlanUpgrade(account, mNewBillingPlan)) {

                        // upgrade is failed

                        error = StoreError.CAN_NOT_HANDLE_BILLING_PLAN_CHANGE;
                    }

                } else {

                    // A success reply without "result" is treated as unverified, since no account
                    // can be applied.
                    error = StoreError.CAN_NOT_VERIFY;
                }

            } catch (Exception ex) {

                // Exceptions from parsing or from the controller also become CAN_NOT_VERIFY,
                // replacing the earlier NONE.
                error = StoreError.CAN_NOT_VERIFY;
                ex.printStackTrace();
            }
        }

        // notify caller

        notifyCaller(error);
    }
}
