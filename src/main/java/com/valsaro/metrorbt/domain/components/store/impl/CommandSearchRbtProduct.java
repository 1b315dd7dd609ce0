/*
 * Runs one paged product search against the store API and hands the parsed page to a paged-list
 * handler. create checks the arguments and builds the command. execute starts the search with this
 * object as the listener. onDoneListenApi parses the reply, gives the page to the handler under
 * the requested offset, then runs the completion callback. When the reply reports an error, the
 * handler is still called, but with a null page.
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

public class CommandSearchRbtProduct implements ICommand, IListenApiListener<JSONObject> {

    private Runnable mCallback = null;
    private IRbtProductSerializer mSerializer = null;
    private String mBillingPlanType = null;
    private IListenApi mStoreApi = null;
    private ProductType mProductType = null;
    private String mKeyword = null;
    private int mOffset = 0;
    private int mLimit = 0;
    private IPagedListHandler<IRbtProductList> mListHandler = null;

    private CommandSearchRbtProduct(ProductType productType, String billingPlanType, String keyword, int offset, int limit, IPagedListHandler<IRbtProductList> handler, IListenApi api, IRbtProductSerializer serializer, Runnable callback) {

        mProductType = productType;
        mBillingPlanType = billingPlanType;
        mKeyword = keyword;
        mOffset = offset;
        mLimit = limit;
        mListHandler = handler;
        mStoreApi = api;
        mSerializer = serializer;
        mCallback = callback;
    }

    public static CommandSearchRbtProduct create(ProductType productType, final String billingPlanType, String keyword, int offset, int limit, IPagedListHandler<IRbtProductList> handler, IListenApi api, IRbtProductSerializer serializer, Runnable callback) {

        // A null required argument or a negative offset or limit yields null instead of a command,
        // so callers must check the result. A limit of 0 passes, and billingPlanType is not
        // checked and may be null.
        if (keyword == null || productType == null || offset < 0 || limit < 0 || api == null || serializer == null || handler == null || callback == null)
            return null;

        return new CommandSearchRbtProduct(productType, billingPlanType, keyword, offset, limit, handler, api, serializer, callback);
    }

    @Override
    public boolean execute() {

        // The product type is sent in its toString form, and the fixed null and true arguments go
        // to search as they stand.
        mStoreApi.search(mProductType.toString(), mBillingPlanType, mKeyword, mOffset, mLimit, null, true, this);

        // True only means the request was started; the outcome arrives later in onDoneListenApi.
        return true;
    }

    /*
     * IListenApiListener implementation
     */

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {

        try {

            IRbtProductList result = null;

            // A page is parsed only when parseError reports NONE; any other code leaves result
            // null.
            if (StoreApiResultParser.parseError(status, response) == StoreError.NONE) {

                result = StoreApiResultParser.parseRbtProducts(response, mSerializer);
            }

            // The handler runs before the callback, so it already holds the page when the callback
            // fires. For example, a command created with offset 20 calls handleNextPage(20, page).
            mListHandler.handleNextPage(mOffset, result);
            mCallback.run();

        } catch (Exception e) {

            // Exceptions from parsing, the handler or the callback end here. If one is thrown
            // before mCallback.run, the callback is skipped for this reply.
            e.printStackTrace();
        }
    }
}
