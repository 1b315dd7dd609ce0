/*
 * Asks the server to precheck a phone number for a carrier and returns a precheck key string plus
 * an error code to the callback. onDoneListenApi layers its checks: transport status first, then
 * the error detail in the JSON body, and only when both are NONE is the "result" value read as a
 * string. Because the callback gets both values, it can tell a failure from an empty key by
 * looking at the error.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IPrecheckingAuthKeyCallback;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandPrecheckMSISDN implements ICommand, IListenApiListener<JSONObject> {

    private String mMsisdn;
    private String mCarrierId;
    private IAuthenticationApi mAuthApi;
    private IPrecheckingAuthKeyCallback mCallback;



    private CommandPrecheckMSISDN(String msisdn, String carrierId, IAuthenticationApi api, IPrecheckingAuthKeyCallback callback) {
        mMsisdn = msisdn;
        mCarrierId = carrierId;
        mCallback = callback;
        mAuthApi = api;
    }

    /**
     * Only the callback is required; the number, carrier id and API are stored as given.
     */
    public static CommandPrecheckMSISDN create(String msisdn, String carrierId, IAuthenticationApi api, IPrecheckingAuthKeyCallback callback) {
        if (callback == null) return null;
        else  return new CommandPrecheckMSISDN(msisdn, carrierId, api, callback);

    }

    @Override
    public boolean execute() {
        mAuthApi.precheckMSISDN(mMsisdn, mCarrierId, this);
        return true;
    }


    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {
        AuthenticationErrorState errorState = new AuthenticationErrorState();
        errorState.setAuthenticationError(ApiStatusParser.parseApiStatus(status));

        // Starts as the empty string, so on any error the callback gets "" rather than null.
        String preCheckKeyAuth = "";
        if (errorState.getAuthenticationError() == AuthenticationError.NONE) {
            // The whole state object is replaced by the one parsed from the body; the result field
            // is read separately by getResultStringFromResponse.
            errorState = JSONResultParser.parseErrorDetailWithoutParsingResult(response);
            if (errorState.getAuthenticationError() == AuthenticationError.NONE) {
                preCheckKeyAuth = getResultStringFromResponse(response);
            }
        }

        if (mCallback != null) mCallback.onComplete(preCheckKeyAuth, errorState.getAuthenticationError());


    }

    private String getResultStringFromResponse(JSONObject response) {
        // Returns null for a null body or a missing "result" key, so even with NONE the key passed
        // on can be null rather than empty.
        if (response == null) return null;

        String result = null;
        try {
            StructuredStorageJSON structuredStorage = new StructuredStorageJSON(response);
            if (structuredStorage.isExist("result")) {
                result = structuredStorage.getValueAsString("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
