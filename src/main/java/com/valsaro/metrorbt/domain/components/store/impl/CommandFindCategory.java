/*
 * Fetches one category for a product type and billing plan type from the listen API, parses it and
 * registers it with the store controller. execute issues getCategory using the enums' wire names,
 * with this object as the listener. onDoneListenApi checks the error, parses the category with the
 * supplied serializer, adds it to the controller and reports through notifyCaller. The
 * StoreRequest given at creation is echoed back unchanged, so one command class can answer for
 * different request kinds.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandFindCategory implements ICommand, IListenApiListener<JSONObject> {
    /**
     * Echoed back to the callback as the request tag instead of a fixed StoreRequest value.
     */
    private StoreRequest mRequest;
    private IStoreController mController;
    private ProductType mProductType;
    private String mCategoryId;
    private BillingPlanType mBillingPlanType;
    private IListenApi mStoreApi;
    private ISerializer mSerializer;
    private IStoreResultCallback mCallback;

    private CommandFindCategory(StoreRequest request, IStoreController controller, ProductType productType, String categoryId, BillingPlanType billingPlanType,
                                IListenApi storeApi, ISerializer serializer, IStoreResultCallback callback) {
        mRequest = request;
        mController = controller;
        mProductType = productType;
        mCategoryId = categoryId;
        mBillingPlanType = billingPlanType;
        mStoreApi = storeApi;
        mSerializer = serializer;
        mCallback = callback;
    }

    public static CommandFindCategory create(StoreRequest request, IStoreController controller, ProductType productType, String categoryId, BillingPlanType billingPlanType,
                                             IListenApi storeApi, ISerializer serializer, IStoreResultCallback callback) {
        // Controller, API, serializer and product type must be present or no command is built;
        // category id and billing plan type are not checked here.
        if (controller == null || storeApi == null || serializer == null)
            return null;

        if (productType == null)
            return null;

        return new CommandFindCategory(request, controller, productType, categoryId, billingPlanType, storeApi, serializer, callback);
    }

    @Override
    public boolean execute() {
        mStoreApi.getCategory(mProductType.toString(), mCategoryId, mBillingPlanType.toString(), this);
        return true;
    }

    private void notifyCaller(StoreError error, ICategory category) {
        try {
            if (mCallback == null)
                return;

            mCallback.onComplete(mRequest, error, category);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDoneListenApi(ListenApiStatus status, JSONObject process) {
        StoreError error = StoreApiResultParser.parseError(status, process);
        ICategory category = null;
        // Parsing and registration happen only on success. If the controller rejects the category,
        // the error becomes CAN_NOT_FOUND_CATEGORY, but the parsed category is still passed to the
        // callback.
        if (error == StoreError.NONE) {
            category = StoreApiResultParser.parseCategory(process, mSerializer);
            if (mController.addCategory(mProductType, category) == false)
                error = StoreError.CAN_NOT_FOUND_CATEGORY;
        }

        notifyCaller(error, category);
    }
}
