/*
 * Asks the store API for a payload of a given type for a phone number and returns it through a
 * store result callback tagged REQUEST_PAYLOAD. create requires the API, the callback and the
 * payload type, but lets msisdn be null. When the reply has no store error, onDoneListenApi parses
 * the payload. If that payload is non-empty, it is saved in the GIAB_PURCHASE_ORDER_ID preference
 * before it is reported.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandRequestPayload implements ICommand, IListenApiListener<JSONObject> {
    private PayloadType mPayloadType;
    private String mMsisdn;
    private IStoreResultCallback<String> mCallback;
    private IListenApi mStoreApi;

    private CommandRequestPayload(PayloadType payloadType,
                                  String msisdn,
                                  IStoreResultCallback<String> callback,
                                  IListenApi storeApi) {
        mPayloadType = payloadType;
        mMsisdn = msisdn;
        mStoreApi = storeApi;
        mCallback = callback;
    }

    public static CommandRequestPayload create(PayloadType payloadType,
                                               String msisdn,
                                               IStoreResultCallback<String> callback,
                                               IListenApi storeApi) {
        CommandRequestPayload command = null;

        // msisdn is not checked, so a null value is passed to requestPayload as is.
        if (storeApi != null && callback != null && payloadType != null) {
            command = new CommandRequestPayload(payloadType, msisdn, callback, storeApi);
        }

        return command;
    }

    @Override
    public boolean execute() {
        mStoreApi.requestPayload(mPayloadType, mMsisdn, this);
        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus apiStatus, JSONObject result) {
        try {
            StoreError error = StoreApiResultParser.parseError(apiStatus, result);
            // payload starts as "" rather than null, so on error the callback receives an empty
            // string with the parsed error.
            String payload = "";
            if (error == StoreError.NONE) {
                payload = StoreApiResultParser.parsePayload(result);
                // The preference is written only for a non-empty payload, so a failed or empty
                // reply leaves the value stored earlier in place.
                if (!TextUtils.isEmpty(payload)) {
                    ListenAppConfig.Preference.GIAB_PURCHASE_ORDER_ID.setValue(payload);
                }
            }

            mCallback.onComplete(StoreRequest.REQUEST_PAYLOAD, error, payload);
        } catch (Exception ex) {
            // An exception from parsing, the preference write or the callback is printed and not
            // rethrown, and the callback is not run if the exception came before it.
            ex.printStackTrace();
        }
    }
}
