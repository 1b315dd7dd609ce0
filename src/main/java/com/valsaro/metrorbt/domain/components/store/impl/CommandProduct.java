/*
 * Fetches a single Rbt product by type and id and delivers it, or a store error, through a store
 * result callback. create returns null for a null serializer, a null or empty type or id, a null
 * API or a null callback. execute calls product with this object as the listener. onDoneListenApi
 * parses the product only when the reply carries no store error, then passes the error and the
 * product together to the callback.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandProduct implements ICommand, IListenApiListener<JSONObject> {
    private IRbtProductSerializer mSerializer;
    private String mProductType;
    private String mProductId;
    private IListenApi mStoreApi;
    private IStoreResultCallback<IRbtProduct> mCallback;

    private CommandProduct(IRbtProductSerializer serializer,
                           String productType,
                           String productId,
                           IListenApi storeApi,
                           IStoreResultCallback<IRbtProduct> callback) {
        mSerializer = serializer;
        mProductType = productType;
        mProductId = productId;
        mStoreApi = storeApi;
        mCallback = callback;
    }

    public static CommandProduct create(IRbtProductSerializer serializer,
                                        String productType,
                                        String productId,
                                        IListenApi storeApi,
                                        IStoreResultCallback<IRbtProduct> callback) {
        CommandProduct command = null;

        // The serializer is tested apart from the other arguments but with the same outcome: null
        // means no command.
        if (serializer == null) {
            return null;
        }

        // TextUtils.isEmpty treats both null and "" as empty, so a type or id of "" is rejected
        // just like null.
        if (!TextUtils.isEmpty(productType) &&
                !TextUtils.isEmpty(productId) &&
                storeApi != null &&
                callback != null) {
            command = new CommandProduct(serializer,
                    productType,
                    productId,
                    storeApi,
                    callback);
        }

        return command;
    }

    @Override
    public boolean execute() {
        // The type is sent as the raw string given to create, not converted from a ProductType.
        mStoreApi.product(mProductType,
                mProductId,
                this);
        return false;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus apiStatus, JSONObject result) {
        try {
            StoreError error = StoreApiResultParser.parseError(apiStatus, result);
            // product stays null on any error, so the callback receives either a product with NONE
            // or null with the parsed error.
            IRbtProduct product = null;
            if (error == StoreError.NONE) {
                product = StoreApiResultParser.parseRbtProduct(result, mSerializer);
            }

            mCallback.onComplete(StoreRequest.GET_BILLING_PLAN_LIST, error, product);
        } catch (Exception ex) {
            // An exception from parsing or from the callback is printed and not rethrown.
            ex.printStackTrace();
        }
    }
}
