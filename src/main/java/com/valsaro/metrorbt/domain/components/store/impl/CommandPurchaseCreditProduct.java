/*
 * Buys a credit product for the signed-in user and then lets the store controller apply it. create
 * returns null when the product, controller, API or access token is null, but the callback may be
 * null. execute sends a purchase of the Credit product type for the product's id. When the API
 * answers, onDoneListenApi parses the error and the reply's message, and only on success asks the
 * controller to handle the credit. A refusal from the controller becomes
 * CAN_NOT_HANDLE_PURCHASED_CREDIT, and the final error and message are reported under
 * PURCHASE_CREDIT.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandPurchaseCreditProduct implements ICommand, IListenApiListener<JSONObject> {
    private IStoreController mController;
    private ICreditProduct mProduct;
    private String mAccessToken;
    private IStoreCallback mCallback;
    private IListenApi mStoreApi;

    private CommandPurchaseCreditProduct(ICreditProduct product,
                                         IStoreController controller,
                                         IListenApi storeApi,
                                         String accessToken,
                                         IStoreCallback callback) {
        mStoreApi = storeApi;
        mAccessToken = accessToken;
        mController = controller;
        mProduct = product;
        mCallback = callback;
    }

    public static CommandPurchaseCreditProduct create(ICreditProduct product,
                                                      IStoreController controller,
                                                      IListenApi storeApi,
                                                      String accessToken,
                                                      IStoreCallback callback) {
        CommandPurchaseCreditProduct command = null;
        // The product is checked first on its own, the other required arguments are checked
        // together below, and the callback is left out of both checks.
        if (product == null) {
            return null;
        }

        if (controller != null && storeApi != null && accessToken != null) {
            command = new CommandPurchaseCreditProduct(product, controller, storeApi, accessToken, callback);
        }

        return command;
    }

    @Override
    public boolean execute() {
        mStoreApi.purchase(mAccessToken, ProductType.Credit.toString(), mProduct.getId(), this);
        return true;
    }

    /**
     * With a null callback the result is dropped silently; an exception thrown by the callback is
     * printed and not passed back to onDoneListenApi.
     */
    private void notifyCaller(StoreError error, String message) {
        try {
            if (mCallback != null) {
                mCallback.onComplete(StoreRequest.PURCHASE_CREDIT, error, message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDoneListenApi(final ListenApiStatus apiStatus, final JSONObject result) {
        StoreError error = StoreApiResultParser.parseError(apiStatus, result);
        // The message is parsed for every reply, success or failure, and is forwarded unchanged
        // alongside the error.
        String message = StoreApiResultParser.parseApiResultMessage(result);
        if (error == StoreError.NONE) {
            // The controller runs only after the server accepted the purchase; this call is
            // outside any try block, so an exception from it skips notifyCaller.
            if (!mController.handleCreditPurchase(mProduct)) {
                error = StoreError.CAN_NOT_HANDLE_PURCHASED_CREDIT;
            }
        }

        notifyCaller(error, message);
    }
}
