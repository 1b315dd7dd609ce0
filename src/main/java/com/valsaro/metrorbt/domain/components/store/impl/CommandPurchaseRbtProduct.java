/*
 * Buys an Rbt product of a given type and then lets the store controller record it. create returns
 * null when the product type, product, controller, API or access token is null, and the callback
 * is optional. execute sends purchase with the type's string form and the product id, using this
 * object as the listener. onDoneListenApi asks the controller to handle the purchase only when the
 * API reported no error, turning a false result into CAN_NOT_HANDLE_PURCHASED_PRODUCT.
 * notifyCaller then maps the product type to a request tag and reports the outcome.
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
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandPurchaseRbtProduct implements ICommand, IListenApiListener<JSONObject> {
    private IStoreController mController;
    private ProductType mProductType;
    private IRbtProduct mProduct;
    private String mAccessToken;
    private IStoreCallback mCallback;
    private IListenApi mStoreApi;

    private CommandPurchaseRbtProduct(ProductType productType,
                                      IRbtProduct product,
                                      IStoreController controller,
                                      IListenApi storeApi,
                                      String accessToken,
                                      IStoreCallback callback) {
        mStoreApi = storeApi;
        mAccessToken = accessToken;
        mController = controller;
        mProduct = product;
        mProductType = productType;
        mCallback = callback;
    }

    public static CommandPurchaseRbtProduct create(ProductType productType,
                                                   IRbtProduct product,
                                                   IStoreController controller,
                                                   IListenApi storeApi,
                                                   String accessToken,
                                                   IStoreCallback callback) {
        CommandPurchaseRbtProduct command = null;
        // Every required argument is tested in one condition, so any single null yields a null
        // command; the callback is not in the list and may be null.
        if (productType == null ||
                product == null ||
                controller == null ||
                storeApi == null ||
                accessToken == null) {

            command = null;
        } else {
            command = new CommandPurchaseRbtProduct(productType,
                    product,
                    controller,
                    storeApi,
                    accessToken,
                    callback);
        }

        return command;
    }

    @Override
    public boolean execute() {
        mStoreApi.purchase(mAccessToken, mProductType.toString(), mProduct.getId(), this);
        return true;
    }

    /**
     * The callback always receives an empty message string, since this purchase never reads the
     * reply's message.
     */
    private void notifyCaller(StoreError error) {
        try {
            if (mCallback != null) {
                // Music maps to PURCHASE_MUSIC and Status to PURCHASE_STATUS; every other product
                // type, Credit included, is reported as UNKNOWN, so a new purchasable type needs
                // its own case here.
                StoreRequest requestType = StoreRequest.UNKNOWN;
                switch (mProductType) {
                    case Music:
                        requestType = StoreRequest.PURCHASE_MUSIC;
                        break;
                    case Status:
                        requestType = StoreRequest.PURCHASE_STATUS;
                        break;
                    default:
                        break;
                }

                mCallback.onComplete(requestType, error, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDoneListenApi(final ListenApiStatus apiStatus, final JSONObject result) {
        StoreError error = StoreApiResultParser.parseError(apiStatus, result);
        if (error == StoreError.NONE) {
            // Handling happens only after the server accepted the purchase; an exception from the
            // controller is not caught here and would skip notifyCaller.
            if (!mController.handleProductPurchase(mProductType, mProduct)) {
                error = StoreError.CAN_NOT_HANDLE_PURCHASED_PRODUCT;
            }
        }
        notifyCaller(error);
    }
}
