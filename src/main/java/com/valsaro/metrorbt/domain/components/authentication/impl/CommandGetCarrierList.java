/*
 * Fetches the carrier list for a region and hands the parsed list to a callback, or null when
 * anything fails. execute starts the request; onDoneListenApi checks the transport status, then
 * pulls the "result" array out of the JSON body and lets the account serializer turn it into an
 * ICarrierList. Both parsing helpers catch and print their exceptions, so failures become a null
 * list instead of propagating, and the callback gets no error code to say which step failed.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.ICarrierList;
import com.valsaro.metrorbt.domain.components.authentication.ICarrierListCallback;
import com.valsaro.metrorbt.domain.components.serializer.IAccountSerializer;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandGetCarrierList implements ICommand, IListenApiListener<JSONObject> {

    private ICarrierListCallback mCallback;
    private IAuthenticationApi mAuthApi;
    private String mRegion;
    private IAccountSerializer mSerializer;

    private CommandGetCarrierList(String region, IAuthenticationApi api, IAccountSerializer serializer, ICarrierListCallback callback) {
        mAuthApi = api;
        mSerializer = serializer;
        mCallback = callback;
        mRegion = region;
    }

    /**
     * Region may be null; only the API and serializer are required, and the factory returns null
     * when either is missing.
     */
    public static CommandGetCarrierList create(String region, IAuthenticationApi api, IAccountSerializer serializer, ICarrierListCallback callback) {
        if (api == null || serializer == null) return null;
        return new CommandGetCarrierList(region, api, serializer, callback);
    }


    @Override
    public boolean execute() {
        // Passes this object as the listener, so the response comes back through onDoneListenApi;
        // the second argument is sent as null.
        mAuthApi.getCarrierList(mRegion, null, this);
        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {
        AuthenticationError error = ApiStatusParser.parseApiStatus(status);
        ICarrierList carrierList = null;
        // Only the transport status gates parsing here; the body is not run through
        // JSONResultParser as the account commands do.
        if (error == AuthenticationError.NONE) {
            carrierList = readCarrierListFromResponse(response);
        }
        notifyCaller(carrierList);
    }

    private void notifyCaller(ICarrierList list) {
        if (mCallback == null) return;
        mCallback.onComplete(list);

    }

    /**
     * When the body lacks a result array the serializer is handed null storage, and whatever it
     * returns or throws for that case ends up as the list or as null.
     */
    private ICarrierList readCarrierListFromResponse(JSONObject response) {
        ICarrierList carrierList = null;
        try {
            IIndexedStorage storage = getResultArrayFromResponse(response);
            carrierList = mSerializer.readCarrierList(storage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carrierList;
    }

    private IIndexedStorage getResultArrayFromResponse(JSONObject response) {
        // A null body yields null storage rather than an exception.
        if (response == null) return null;

        IIndexedStorage storage = null;
        try {
            StructuredStorageJSON structuredStorage = new StructuredStorageJSON(response);
            // A body without a "result" key is treated like a null body and yields null storage.
            if (structuredStorage.isExist("result")) {
                storage = structuredStorage.getArray("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storage;
    }

}
