/*
 * Sends a credit-purchase payload and product id to the store server for verification. Once the
 * server accepts them, the controller credits the purchased product. execute only forwards the
 * stored values. onDoneListenApi turns the reply into a StoreError and, for NONE, calls
 * handleCreditPurchase with the product held since creation. The caller receives just the final
 * error code.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandVerifyPurchasedCredit implements ICommand, IListenApiListener<JSONObject> {

    private String mPayload = null;
    private String mProductId = null;
    private ICreditProduct mProduct = null;
    private IListenApi mStoreApi = null;
    private String mAccessToken = null;
    private IStoreController mController = null;
    private IStoreCallback mCallback = null;

    private CommandVerifyPurchasedCredit(String payload, String productId, ICreditProduct product, IStoreController controller, IListenApi api, String accessToken, IStoreCallback callback) {

        mStoreApi = api;
        mAccessToken = accessToken;
        mPayload = payload;
        mProductId = productId;
        mController = controller;
        mProduct = product;
        mCallback = callback;
    }

    public static CommandVerifyPurchasedCredit create(String payload, String productId, ICreditProduct product, IStoreController controller, IListenApi api, String accessToken, IStoreCallback callback) {

        // The product is required because the controller is handed it after verification; payload,
        // productId and callback may be null.
        if (product == null)
            return null;

        if (controller == null || api == null || accessToken == null)
            return null;

        return new CommandVerifyPurchasedCredit(payload, productId, product, controller, api, accessToken, callback);
    }

    @Override
    public boolean execute() {

        // payload and productId are forwarded exactly as given, including null.
        mStoreApi.verifyPurchasedCredit(mAccessToken, mPayload, mProductId, this);

        return true;
    }

    /*
     * private
     */

    private void notifyCaller(StoreError error) {

        try {

            if (mCallback == null)
                return;

            // The payload is always the empty string; callers read only the error code.
            mCallback.onComplete(StoreRequest.VERIFY_PURCHASED_CREDIT, error, "");

        } catch (Exception ex) {

            // Exceptions from the callback are printed and swallowed so they do not escape the
            // listener.
            ex.printStackTrace();
        }
    }

    /*
     * IListenApiListener implementation
     */

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {

        StoreError error = StoreApiResultParser.parseError(status, response);

        // the result from server is received, if it was succeeded notify controller

        if (error == StoreError.NONE && !mController.handleCreditPurchase(mProduct)) {

            // Because of the short-circuit &&, the controller is consulted only after a successful
            // verification. Its false return replaces NONE with this code.
            error = StoreError.CAN_NOT_HANDLE_PURCHASED_CREDIT;
        }

        // notify caller

        notifyCaller(error);
    }
}
