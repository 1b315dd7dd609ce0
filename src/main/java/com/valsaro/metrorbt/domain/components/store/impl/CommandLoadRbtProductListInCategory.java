/*
 * Loads one page of Rbt products of a given product type inside one category and passes it to a
 * paged list handler. create returns null for a null category id, product type, API, serializer,
 * handler or callback, and for any negative offset or limit, so a built command always has every
 * field set. execute sends getToneProductList with the product type's string form and the category
 * id, then waits for onDoneListenApi. That method parses products only when no store error was
 * found. It hands the result to the handler under the requested offset and then runs the callback.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.IRbtProductSerializer;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandLoadRbtProductListInCategory implements ICommand, IListenApiListener<JSONObject> {
    private ProductType mProductType;
    private String mCategoryId;
    private int mOffset;
    private int mLimit;
    private IPagedListHandler<IRbtProductList> mListHandler;
    private IListenApi mStoreApi;
    private IRbtProductSerializer mSerializer;
    private Runnable mCallback;

    private CommandLoadRbtProductListInCategory(ProductType productType, String categoryId,
                                                int offset, int limit,
                                                IPagedListHandler<IRbtProductList> listHandler, IListenApi api,
                                                IRbtProductSerializer serializer,
                                                Runnable callback) {
        mProductType = productType;
        mCategoryId = categoryId;
        mOffset = offset;
        mLimit = limit;
        mListHandler = listHandler;
        mStoreApi = api;
        mSerializer = serializer;
        mCallback = callback;
    }

    public static CommandLoadRbtProductListInCategory create(ProductType productType, String categoryId,
                                                             int offset, int limit,
                                                             IPagedListHandler<IRbtProductList> listHandler,
                                                             IListenApi api, IRbtProductSerializer serializer,
                                                             Runnable callback) {
        // The conditions are joined with ||, so the first failing one returns null; a limit of 0
        // passes, and what it asks for is left to the API.
        if (categoryId == null ||
                productType == null ||
                offset < 0 ||
                limit < 0 ||
                api == null ||
                serializer == null ||
                listHandler == null ||
                callback == null)

            return null;

        return new CommandLoadRbtProductListInCategory(
                productType, categoryId, offset, limit,
                listHandler, api, serializer,
                callback);
    }

    @Override
    public boolean execute() {
        // The product type is sent as its toString value, the fifth argument as null and the sixth
        // as true; the status category command in this package passes the same two values.
        mStoreApi.getToneProductList(mProductType.toString(),
                mCategoryId,
                mOffset,
                mLimit,
                null,
                true,
                this);
        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus apiStatus, JSONObject result) {
        // Unlike the notice and history commands, the error is parsed outside the try block, so an
        // exception thrown by parseError itself is not caught by this method.
        StoreError error = StoreApiResultParser.parseError(apiStatus, result);
        try {
            IRbtProductList list = null;
            if (error == StoreError.NONE) {
                list = StoreApiResultParser.parseRbtProducts(result, mSerializer);
            }

            // On error the handler receives a null list for this offset, and the callback runs
            // only after the handler has returned.
            mListHandler.handleNextPage(mOffset, list);
            mCallback.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
