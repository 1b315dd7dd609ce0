/*
 * Asks the store server to move the account to a new billing plan, and applies the change locally
 * only once the server confirms it. execute sends the plan's type and id. On success,
 * onDoneListenApi reads the account from the reply's "result" through the account serializer and
 * lets the controller apply the plan. A missing result, a thrown exception or a controller refusal
 * becomes CAN_NOT_HANDLE_BILLING_PLAN_CHANGE. The caller receives only the error code, with an
 * empty string payload.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.serializer.IAccountSerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandUpgradeBillingPlan implements ICommand, IListenApiListener<JSONObject> {

    private IBillingPlan mNewBillingPlan = null;
    private IAccountSerializer mAccountSerializer = null;
    private IListenApi mStoreApi = null;
    private String mAccessToken = null;
    private IStoreController mController = null;
    private IStoreCallback mCallback = null;

    private CommandUpgradeBillingPlan(IBillingPlan newBillingPlan, IAccountSerializer accountSerializer, IStoreController controller, IListenApi api, String accessToken, IStoreCallback callback) {

        mStoreApi = api;
        mAccessToken = accessToken;
        mController = controller;
        mNewBillingPlan = newBillingPlan;
        mAccountSerializer = accountSerializer;
        mCallback = callback;
    }

    public static CommandUpgradeBillingPlan create(IBillingPlan newBillingPlan, IAccountSerializer accountSerializer, IStoreController controller, IListenApi api, String accessToken, IStoreCallback callback) {

        // newBillingPlan, accountSerializer and callback are not checked here. A null plan is
        // reported by execute as INVALID_PARAMETER. A null serializer throws inside
        // onDoneListenApi's try block and ends up as CAN_NOT_HANDLE_BILLING_PLAN_CHANGE.
        if (controller == null || api == null || accessToken == null)
            return null;

        return new CommandUpgradeBillingPlan(newBillingPlan, accountSerializer, controller, api, accessToken, callback);
    }

    /*
     * implementation
     */

    @Override
    public boolean execute() {

        // A null plan is reported synchronously as INVALID_PARAMETER, and execute returns false
        // without sending a request.
        if (mNewBillingPlan == null) {

            notifyCaller(StoreError.INVALID_PARAMETER);
            return false;
        }

        // The plan's type is sent in its toString form together with its id.
        mStoreApi.upgradeBillingPlan(mAccessToken, mNewBillingPlan.getType().toString(), mNewBillingPlan.getId(), this);

        return true;
    }

    /*
     * private
     */

    private void notifyCaller(StoreError error) {

        try {

            if (mCallback == null)
                return;

            // Only the error code carries meaning for the caller; the payload is always the empty
            // string.
            mCallback.onComplete(StoreRequest.CHANGE_BILLING_PLAN, error, "");

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /*
     * IListenApiListener implementation
     */

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {

        // A non-NONE code, such as a server-side failure, skips the account step entirely and
        // reaches the caller unchanged.
        StoreError error = StoreApiResultParser.parseError(status, response);

        // account has arrived, try to parse it and send back to caller but before we need to pass it to controller

        if (error == StoreError.NONE) {

            try {

                IStructuredStorage storage = new StructuredStorageJSON(response);

                if (storage.isExist("result")) {

                    // parse account and notify controller

                    IAccount account = mAccountSerializer.readAccount(storage.getStructure("result"));

                    // A false return means the controller could not apply the account and plan, so
                    // the server's success is turned into an error.
                    if (!mController.handleBillingPlanUpgrade(account, mNewBillingPlan)) {

                        // upgrade is failed

                        error = StoreError.CAN_NOT_HANDLE_BILLING_PLAN_CHANGE;
                    }

                } else {

                    // A success reply without "result" counts as a failed change, because there is
                    // no account to give the controller.
                    error = StoreError.CAN_NOT_HANDLE_BILLING_PLAN_CHANGE;
                }

            } catch (Exception ex) {

                // Exceptions from parsing or from the controller also count as a failed change, so
                // the caller sees NONE only when the controller accepted the account.
                error = StoreError.CAN_NOT_HANDLE_BILLING_PLAN_CHANGE;
                ex.printStackTrace();
            }
        }

        // notify caller

        notifyCaller(error);
    }
}
