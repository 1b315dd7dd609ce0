/*
 * Deletes a purchased RBT on the server and then updates the local store controller. execute sends
 * the tone's type name and id through deleteMyTone, with this object as the listener.
 * onDoneListenApi parses the error and, only on success, asks the controller to drop the item
 * before reporting. The purchased RBT is passed back to the callback whatever the outcome.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandDeletePurchasedRbt implements ICommand, IListenApiListener<JSONObject> {
    private IListenApi mStoreApi;
    private String mAccessToken;
    private IStoreController mController;
    private IPurchasedRbt mPurchasedRbt;
    private IStoreResultCallback<IPurchasedRbt> mCallback;

    private CommandDeletePurchasedRbt(IPurchasedRbt purchasedRbt, IStoreController controller, IListenApi storeApi, String accessToken,
                                      IStoreResultCallback<IPurchasedRbt> callback) {
        mStoreApi = storeApi;
        mAccessToken = accessToken;
        mController = controller;
        mPurchasedRbt = purchasedRbt;
        mCallback = callback;
    }

    public static CommandDeletePurchasedRbt create(IPurchasedRbt purchasedRbt, IStoreController controller, IListenApi storeApi,
                                                   String accessToken, IStoreResultCallback<IPurchasedRbt> callback) {
        // Controller, API and token are required; a null purchased RBT still builds a command and
        // is rejected when it runs.
        if (controller == null || storeApi == null || accessToken == null)
            return null;

        return new CommandDeletePurchasedRbt(purchasedRbt, controller, storeApi, accessToken, callback);
    }

    @Override
    public boolean execute() {
        // A missing item is reported as INVALID_PARAMETER at once, with a null result and no
        // server call.
        if (mPurchasedRbt == null) {

            notifyCaller(StoreError.INVALID_PARAMETER, null);
            return false;
        }

        mStoreApi.deleteMyTone(mAccessToken, mPurchasedRbt.getRbt().getType().toString(), mPurchasedRbt.getRbt().getId(), this);
        return true;
    }

    private void notifyCaller(StoreError error, IPurchasedRbt purchasedRbt) {
        try {
            if (mCallback == null)
                return;

            mCallback.onComplete(StoreRequest.DELETE_PURCHASED_RBT, error, purchasedRbt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDoneListenApi(ListenApiStatus status, JSONObject process) {
        StoreError error = StoreApiResultParser.parseError(status, process);

        // Local removal runs only after the server confirmed the delete. If the controller
        // refuses, success turns into CAN_NOT_HANDLE_DELETE_PURCHASED_RBT: NONE plus a false
        // return gives that error, while the server-side delete stands.
        if (error == StoreError.NONE && mController.handleDeletedPurchasedRbt(mPurchasedRbt) == false)
            error = StoreError.CAN_NOT_HANDLE_DELETE_PURCHASED_RBT;

        notifyCaller(error, mPurchasedRbt);
    }
}
