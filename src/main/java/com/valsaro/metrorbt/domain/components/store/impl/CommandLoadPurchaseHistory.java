/*
 * Requests one page of the user's purchase history, authenticated by an access token, and delivers
 * it to a paged list handler. create checks that offset and limit are non-negative and that the
 * handler, API, serializer, token and callback are all non-null; otherwise it returns null.
 * execute issues the history call with every purchase kind switched on and registers this object
 * as the listener. onDoneListenApi turns the response into a list only when no store error was
 * parsed. It then gives that list to the handler under the requested offset and runs the callback.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.IPurchaseHistorySerializer;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistoryList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandLoadPurchaseHistory implements ICommand, IListenApiListener<JSONObject> {
    /**
     * These fixed filters are passed to history on every call, so each request asks for status,
     * credit, music and monthly charge entries alike; changing one changes every history page this
     * command loads.
     */
    private static final boolean INCLUDE_STATUS_PURCHASE = true;
    private static final boolean INCLUDE_CREDIT_PURCHASE = true;
    private static final boolean INCLUDE_MUSIC_PURCHASE = true;
    private static final boolean INCLUDE_MONTHLY_CHARGE = true;

    private IListenApi mStoreApi;
    private IPurchaseHistorySerializer mSerializer;
    private IPagedListHandler<IPurchaseHistoryList> mListHandler;
    private String mAccessToken;
    private int mOffset;
    private int mLimit;
    private Runnable mCallback;

    private CommandLoadPurchaseHistory(int offset, int limit,
                                       IPagedListHandler<IPurchaseHistoryList> listHandler,
                                       IListenApi storeApi, IPurchaseHistorySerializer serializer,
                                       String accessToken, Runnable callback) {
        mListHandler = listHandler;
        mStoreApi = storeApi;
        mSerializer = serializer;
        mOffset = offset;
        mLimit = limit;
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static CommandLoadPurchaseHistory create(int offset, int limit,
                                                    IPagedListHandler<IPurchaseHistoryList> listHandler,
                                                    IListenApi storeApi, IPurchaseHistorySerializer serializer,
                                                    String accessToken, Runnable callback) {
        CommandLoadPurchaseHistory command = null;

        if (offset >= 0 &&
                limit >= 0 &&
                listHandler != null &&
                storeApi != null &&
                serializer != null &&
                accessToken != null &&
                callback != null) {
            command = new CommandLoadPurchaseHistory(
                    offset, limit, listHandler, storeApi, serializer, accessToken, callback);
        }

        return command;
    }

    @Override
    public boolean execute() {
        // The argument order must match history's parameter list: token, offset, limit, the four
        // include flags, then the listener.
        mStoreApi.history(mAccessToken, mOffset, mLimit,
                INCLUDE_STATUS_PURCHASE,
                INCLUDE_CREDIT_PURCHASE,
                INCLUDE_MUSIC_PURCHASE,
                INCLUDE_MONTHLY_CHARGE,
                this);
        return false;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus apiStatus, JSONObject result) {
        try {
            IPurchaseHistoryList list = null;
            // A failed call still reaches the handler, with a null list under the same offset, so
            // paging can stop without a separate error path.
            StoreError error = StoreApiResultParser.parseError(apiStatus, result);
            if (error == StoreError.NONE) {
                list = StoreApiResultParser.parsePurchaseHistories(result, mSerializer);
            }
            mListHandler.handleNextPage(mOffset, list);
            mCallback.run();
        } catch (Exception ex) {
            // Anything thrown by parsing, the handler or the callback is printed and not passed
            // on; the callback is skipped when the throw happens before it.
            ex.printStackTrace();
        }
    }
}
