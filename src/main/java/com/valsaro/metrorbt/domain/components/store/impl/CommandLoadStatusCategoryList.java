/*
 * Fetches all status products of one status category and reports them through a store result
 * callback tagged GET_STATUS_CATEGORY_LIST. create returns null when the category, API, serializer
 * or callback is missing. execute asks getToneProductList for the Status product type, using the
 * category's string form as the category id and 0 for both offset and limit. onDoneListenApi turns
 * the response into a status list and then reduces every outcome to one of two results. Either the
 * callback gets a non-empty list with no error, or it gets a null list with
 * CAN_NOT_FOUND_CATEGORY.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StatusCategory;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandLoadStatusCategoryList implements ICommand, IListenApiListener<JSONObject> {
    private StatusCategory mStatusCategory;
    private IListenApi mStoreApi;
    private IRbtProductSerializer mSerializer;
    private IStoreResultCallback<IStatusList> mCallback;

    private CommandLoadStatusCategoryList(StatusCategory statusCategory,
                                          IListenApi storeApi,
                                          IRbtProductSerializer serializer,
                                          IStoreResultCallback<IStatusList> callback) {
        mStatusCategory = statusCategory;
        mStoreApi = storeApi;
        mSerializer = serializer;
        mCallback = callback;
    }

    public static CommandLoadStatusCategoryList create(StatusCategory statusCategory,
                                                       IListenApi storeApi,
                                                       IRbtProductSerializer serializer,
                                                       IStoreResultCallback<IStatusList> callback) {
        if (statusCategory == null ||
                storeApi == null ||
                serializer == null ||
                callback == null)
            return null;

        return new CommandLoadStatusCategoryList(
                statusCategory, storeApi, serializer, callback);
    }

    @Override
    public boolean execute() {
        // Offset and limit are both 0 because this command does no paging; whatever the API
        // returns for these values is the whole result.
        mStoreApi.getToneProductList(ProductType.Status.toString(),
                mStatusCategory.toString(),
                0, 0,
                null,
                true,
                this);
        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus apiStatus, JSONObject result) {
        // This runs outside the try, so an exception from parseError is not caught by this method.
        StoreError error = StoreApiResultParser.parseError(apiStatus, result);
        try {
            IStatusList list = null;
            if (error == StoreError.NONE) {
                list = StoreApiResultParser.parseStatusProducts(result, mSerializer);
            }

            // The error is reset here and decided by the list alone: an API failure leaves list
            // null and is reported as CAN_NOT_FOUND_CATEGORY. A successful reply with 0 statuses
            // gets the same error with a null list, so callers never see an empty list.
            error = StoreError.NONE;
            if (list == null || list.getStatusCount() < 1) {
                error = StoreError.CAN_NOT_FOUND_CATEGORY;
                list = null;
            }

            mCallback.onComplete(StoreRequest.GET_STATUS_CATEGORY_LIST,
                    error,
                    list);
        } catch (Exception ex) {
            // An exception from parsing or from the callback is printed and not rethrown, and the
            // callback is not reached if parsing threw.
            ex.printStackTrace();
        }
    }
}
