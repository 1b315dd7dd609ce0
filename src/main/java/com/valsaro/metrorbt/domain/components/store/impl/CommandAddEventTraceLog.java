/*
 * Asks the listen API to record a trace event of a given type and source, then reports the outcome
 * to an optional store callback. create checks the API and access token, and execute starts the
 * asynchronous call with this object as the listener. onDoneListenApi then turns the response into
 * a StoreError and hands it to notifyCaller.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandAddEventTraceLog implements ICommand, IListenApiListener<JSONObject> {
    private IListenApi mStoreApi;
    private String mAccessToken;
    private IStoreCallback mCallback;

    private String mTraceEventType;
    private String mTraceEventSource;

    private CommandAddEventTraceLog(IListenApi storeApi, String accessToken, String traceEventType, String traceEventSource,
                                    IStoreCallback callback) {
        mStoreApi = storeApi;
        mAccessToken = accessToken;
        mCallback = callback;

        mTraceEventType = traceEventType;
        mTraceEventSource = traceEventSource;
    }

    /**
     * Returns null instead of a command when the API or access token is missing; event type,
     * source and callback may be null.
     */
    public static CommandAddEventTraceLog create(IListenApi storeApi, String accessToken, String traceEventType, String traceEventSource,
                                                 IStoreCallback callback) {
        if (storeApi == null || accessToken == null)
            return null;

        return new CommandAddEventTraceLog(storeApi, accessToken, traceEventType, traceEventSource, callback);
    }

    @Override
    public boolean execute() {
        mStoreApi.addEventTraceLog(mAccessToken, mTraceEventType, mTraceEventSource, this);
        // True only means the request was issued; the result arrives later through
        // onDoneListenApi.
        return true;
    }

    private void notifyCaller(StoreError error) {
        try {
            if (mCallback == null)
                return;

            // The result argument is an empty string, so only the error carries the outcome.
            mCallback.onComplete(StoreRequest.TRACE, error, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDoneListenApi(ListenApiStatus status, JSONObject process) {
        StoreError error = StoreApiResultParser.parseError(status, process);

        notifyCaller(error);
    }
}
