/*
 * Fetches one page of notices from the store API and hands it to a paged list handler. A caller
 * builds the command through create, which returns null unless offset and limit are non-negative
 * and every collaborator is present. execute then starts the asynchronous getNoticeList request
 * with this object as the listener. When the API answers, onDoneListenApi parses the error and
 * parses the notices only on success. It then passes the page to the handler under the original
 * offset and finally runs the callback.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.INoticeSerializer;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.model.notice.INoticeList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandLoadNotice implements ICommand, IListenApiListener<JSONObject> {
    private IListenApi mStoreApi;
    private IPagedListHandler<INoticeList> mListHandler;
    private int mOffset = 0;
    private int mLimit = 0;
    private INoticeSerializer mSerializer = null;
    private Runnable mCallback = null;

    private CommandLoadNotice(int offset, int limit,
                              IPagedListHandler<INoticeList> listHandler,
                              IListenApi storeApi, INoticeSerializer serializer,
                              Runnable callback) {

        mStoreApi = storeApi;
        mSerializer = serializer;
        mOffset = offset;
        mLimit = limit;
        mListHandler = listHandler;
        mCallback = callback;
    }

    /**
     * Validation lives here rather than in the constructor, so a null return is the only sign of
     * bad arguments; for example, an offset of -1 or a null callback yields null.
     */
    public static CommandLoadNotice create(int offset, int limit,
                                           IPagedListHandler<INoticeList> listHandler,
                                           IListenApi storeApi, INoticeSerializer serializer,
                                           Runnable callback) {
        CommandLoadNotice command = null;

        if (offset >= 0 &&
                limit >= 0 &&
                storeApi != null &&
                serializer != null &&
                callback != null &&
                listHandler != null) {
            command = new CommandLoadNotice(
                    offset, limit, listHandler, storeApi, serializer, callback);
        }

        return command;
    }

    @Override
    public boolean execute() {
        mStoreApi.getNoticeList(mOffset, mLimit, this);
        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus apiStatus, JSONObject result) {
        try {
            INoticeList noticeList = null;
            // On any error the handler still receives the page, with a null list under the same
            // offset, so it can close the request; the callback runs only after the handler
            // returns.
            StoreError error = StoreApiResultParser.parseError(apiStatus, result);
            if (error == StoreError.NONE) {
                noticeList = StoreApiResultParser.parseNotices(result, mSerializer);
            }

            mListHandler.handleNextPage(mOffset, noticeList);

            mCallback.run();
        } catch (Exception ex) {
            // Exceptions from parsing, the handler or the callback end here and are printed; if
            // one is thrown before the callback, the callback is not run.
            ex.printStackTrace();
        }
    }
}
