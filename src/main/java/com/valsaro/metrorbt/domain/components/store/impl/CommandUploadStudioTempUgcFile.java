/*
 * Uploads a temporary recording file and passes the caller the string the server returns under
 * "result". execute starts uploadStudioTempUgcFile with this object as the listener.
 * onDoneListenApi sends either NONE with that string, or the parsed error code with null. The
 * return after the success notification keeps the fallback notification from firing as well.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandUploadStudioTempUgcFile implements ICommand, IListenApiListener<JSONObject> {

    private IStoreController mController = null;
    private String mUgcFilePath = null;
    private IListenApi mApi = null;
    private String mAccessToken = null;
    private ISerializer mSerializer = null;
    private IStoreResultCallback<String> mCallback = null;

    /**
     * The callback parameter is a raw type and is stored as IStoreResultCallback<String>;
     * onComplete is only ever given a String or null.
     */
    private CommandUploadStudioTempUgcFile(IStoreController controller, ISerializer serializer, String ugcFilePath, IListenApi api, String accessToken, IStoreResultCallback callback) {

        mController = controller;
        mUgcFilePath = ugcFilePath;
        mApi = api;
        mAccessToken = accessToken;
        mSerializer = serializer;
        mCallback = callback;
    }

    public static CommandUploadStudioTempUgcFile create(IStoreController controller, ISerializer serializer, String ugcFilePath, IListenApi api, String accessToken, IStoreResultCallback callback) {

        // callback is the only argument that may be null; without it the upload still runs and
        // updates nothing.
        if (controller == null || serializer == null || api == null || accessToken == null || ugcFilePath == null)
            return null;

        return new CommandUploadStudioTempUgcFile(controller, serializer, ugcFilePath, api, accessToken, callback);
    }

    /*
     * IListenApiListener implementation
     */

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {

        StoreError error = StoreApiResultParser.parseError(status, response);

        // if succeeded we need to parse response from server and send it to caller

        if (error == StoreError.NONE) {

            try {

                StructuredStorageJSON storage = new StructuredStorageJSON(response);

                // When "result" exists, its value is read as a string and delivered together with
                // the NONE code.
                if (storage.isExist("result")) {

                    // parse the result and set to caller callback

                    notifyCaller(error, storage.getValueAsString("result"));
                    // Returning here prevents a second, null-result notification for the same
                    // reply.
                    return;
                }

            } catch (Exception ex) {

                // A failed read falls through with error still NONE and a null result, so callers
                // must treat NONE with null as a missing result.
                ex.printStackTrace();
            }
        }

        // notify caller with parsed error

        notifyCaller(error, null);
    }

    @Override
    public boolean execute() {

        // True only means the upload was started; the result arrives through onDoneListenApi.
        mApi.uploadStudioTempUgcFile(mAccessToken, mUgcFilePath, this);
        return true;
    }

    /*
     * private
     */

    private void notifyCaller(StoreError error, String response) {

        try {

            if (mCallback == null)
                return;

            // Exceptions from the callback are printed and swallowed below, so they never reach
            // the API listener.
            mCallback.onComplete(StoreRequest.UPLOAD_TEMP_REC_FILE, error, response);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }
}
