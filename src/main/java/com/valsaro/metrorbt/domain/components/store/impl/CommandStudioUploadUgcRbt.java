/*
 * Uploads a user-made recording file under a title and registers the resulting purchased item.
 * execute starts uploadStudioUgcRbt with this object as the listener. On success, onDoneListenApi
 * reads the reply's "result" structure through the serializer into a purchased item and hands it
 * to the controller's handleUploadUgc. It then sends the error code and the whole reply text to
 * the callback. Parsing or controller failures are printed but do not change the reported error.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandStudioUploadUgcRbt implements ICommand, IListenApiListener<JSONObject> {

    private IStoreController mController = null;
    private String mUgcFilePath = null;
    private String mUgcTitle = null;
    private IListenApi mApi = null;
    private String mAccessToken = null;
    private ISerializer mSerializer = null;
    private IStoreCallback mCallback = null;

    private CommandStudioUploadUgcRbt(IStoreController controller, ISerializer serializer, String ugcFilePath, String ugcTitle, IListenApi api, String accessToken, IStoreCallback callback) {

        mController = controller;
        mUgcFilePath = ugcFilePath;
        mUgcTitle = ugcTitle;
        mApi = api;
        mAccessToken = accessToken;
        mSerializer = serializer;
        mCallback = callback;
    }

    public static CommandStudioUploadUgcRbt create(IStoreController controller, ISerializer serializer, String ugcFilePath, String ugcTitle, IListenApi api, String accessToken, IStoreCallback callback) {

        // Every argument except callback must be non-null; a null callback is accepted and simply
        // suppresses notification.
        if (controller == null || serializer == null || ugcTitle == null || api == null || accessToken == null || ugcFilePath == null)
            return null;

        return new CommandStudioUploadUgcRbt(controller, serializer, ugcFilePath, ugcTitle, api, accessToken, callback);
    }

    /*
     * IListenApiListener implementation
     */

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {

        StoreError error = StoreApiResultParser.parseError(status, response);

        // purchased rbt has arrived, try to parse it and pass it to controller

        if (error == StoreError.NONE) {

            try {

                StructuredStorageJSON storage = new StructuredStorageJSON(response);

                // A success reply without a "result" key is skipped and is still reported to the
                // caller as NONE.
                if (storage.isExist("result")) {

                    // parse and create the purchased rbt

                    IPurchasedRbt purchasedRbt = mSerializer.readPurchasedRbt(storage.getStructure("result"));

                    // A null item from the serializer is not passed on, and the caller still sees
                    // NONE.
                    if (purchasedRbt != null) {

                        // set to controller

                        mController.handleUploadUgc(purchasedRbt);
                    }
                }

            } catch (Exception ex) {

                // Exceptions from parsing or from handleUploadUgc are only printed; error stays
                // NONE, so the caller cannot tell that the controller was not updated.
                ex.printStackTrace();
            }
        }

        // notify caller

        String result = response.toString();

        // The caller receives the full reply as JSON text, not the parsed item, on both success
        // and failure.
        notifyCaller(error, result);
    }

    @Override
    public boolean execute() {

        // True means the upload was started; completion arrives through onDoneListenApi.
        mApi.uploadStudioUgcRbt(mAccessToken, mUgcFilePath, mUgcTitle, this);

        return true;
    }

    /*
     * private
     */

    private void notifyCaller(StoreError error, String response) {

        try {

            if (mCallback == null)
                return;

            // Exceptions from the callback are caught below, so they do not escape into the API
            // listener.
            mCallback.onComplete(StoreRequest.UPLOAD_UGC_RBT, error, response);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }
}
