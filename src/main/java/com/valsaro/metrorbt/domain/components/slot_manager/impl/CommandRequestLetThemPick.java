/*
 * Asks the server for the let-them-pick value of one phone number and hands both an error and the
 * parsed value to an optional result callback. The factory returns null when the phone number, api
 * or token is missing. execute only sends the request, with this object as the listener, and no
 * local controller state is read or changed.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerResultCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandRequestLetThemPick implements ICommand, IListenApiListener<JSONObject> {

    private String mPhoneNumber;
    private IListenApi mApi;
    private String mAccessToken;
    private ISlotManagerResultCallback<String> mCallback;

    private CommandRequestLetThemPick(String phoneNumber, IListenApi api, String accessToken, ISlotManagerResultCallback<String> callback) {
        this.mPhoneNumber = phoneNumber;
        this.mApi = api;
        this.mAccessToken = accessToken;
        this.mCallback = callback;
    }

    public static CommandRequestLetThemPick create(String phoneNumber, IListenApi api, String accessToken, ISlotManagerResultCallback<String> callback) {
        if (phoneNumber == null || api == null || accessToken == null) {
            return null;
        } else {
            return new CommandRequestLetThemPick(phoneNumber, api, accessToken, callback);
        }
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
        // The error and the let-them-pick string are both parsed from the same response, so the
        // callback receives whatever parseLetThemPick returns alongside the error, whatever that
        // error is.
        notifyCaller(SlotApiResultParser.parseError(status, result),
                SlotApiResultParser.parseLetThemPick(result));
    }

    @Override
    public boolean execute() {
        // Always returns true; the outcome arrives later through onDoneListenApi.
        mApi.requestLetThemPick(mAccessToken, mPhoneNumber, this);
        return true;
    }

    private void notifyCaller(SlotManagerError error, String letThemPick) {
        // Exceptions from the callback are printed and not rethrown.
        try {
            if (mCallback == null) return;
            mCallback.onComplete(SlotManagerRequest.REQUEST_LET_THEM_PICK, error, letThemPick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
