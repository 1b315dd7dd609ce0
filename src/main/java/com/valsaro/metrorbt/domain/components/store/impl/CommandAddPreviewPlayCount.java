/*
 * Sends a batch of preview play counts to the listen API and reports the resulting StoreError
 * under ADD_PLAY_COUNT. The payload is checked in execute rather than in create, so an empty list
 * still yields a command that fails when run. The command registers itself as the API listener,
 * and onDoneListenApi maps the response to an error for notifyCaller.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.PreviewPlayCountPair;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.List;

import org.json.JSONObject;

public class CommandAddPreviewPlayCount implements ICommand, IListenApiListener<JSONObject> {
    private IListenApi mStoreApi;
    private List<PreviewPlayCountPair> mPreviewPlayCountSet;
    private IStoreCallback mCallback;

    private CommandAddPreviewPlayCount(List<PreviewPlayCountPair> previewPlayCountSet, IListenApi storeApi,
                                       IStoreCallback callback) {
        mStoreApi = storeApi;
        mPreviewPlayCountSet = previewPlayCountSet;
        mCallback = callback;
    }

    public static CommandAddPreviewPlayCount create(List<PreviewPlayCountPair> previewPlayCountSet, IListenApi storeApi,
                                                    IStoreCallback callback) {
        // Only the API is required here; a null callback just silences the result.
        if (storeApi == null)
            return null;

        return new CommandAddPreviewPlayCount(previewPlayCountSet, storeApi, callback);
    }

    @Override
    public boolean execute() {
        // A null or empty list is reported as INVALID_PARAMETER synchronously and no request is
        // sent, so execute returns false.
        if (mPreviewPlayCountSet == null || mPreviewPlayCountSet.size() <= 0) {
            notifyCaller(StoreError.INVALID_PARAMETER);
            return false;
        }

        mStoreApi.addPreviewPlayCount(mPreviewPlayCountSet, this);
        return true;
    }

    private void notifyCaller(StoreError error) {
        try {
            if (mCallback == null)
                return;

            mCallback.onComplete(StoreRequest.ADD_PLAY_COUNT, error, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDoneListenApi(ListenApiStatus status, JSONObject process) {
        StoreError error = StoreApiResultParser.parseError(status, process);

        notifyCaller(error);
    }
}
