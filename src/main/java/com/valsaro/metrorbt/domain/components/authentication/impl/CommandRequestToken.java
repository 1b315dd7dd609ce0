/*
 * Requests a token for a phone number and passes the token string to the callback. execute starts
 * the request with this object as the listener; onDoneListenApi checks the transport status and
 * then the error detail in the JSON body, and reads the "result" value only if both are NONE. The
 * callback receives only the string: "" when either check fails, the result value on success, or
 * null when a successful body has no result.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IPhoneCallback;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandRequestToken  implements ICommand, IListenApiListener<JSONObject> {

    private String mMsisdn;
    private IAuthenticationApi mAuthApi;
    private IPhoneCallback mCallback;



    private CommandRequestToken(String msisdn, IAuthenticationApi api, IPhoneCallback callback) {
        mMsisdn = msisdn;
        mCallback = callback;
        mAuthApi = api;
    }

    /**
     * Only the callback is checked; the number and API are stored as given and used later by
     * execute.
     */
    public static CommandRequestToken create(String msisdn, IAuthenticationApi api, IPhoneCallback callback) {
        if (callback == null) return null;
        return new CommandRequestToken(msisdn, api, callback);
    }

    @Override
    public boolean execute() {
        mAuthApi.requestToken(mMsisdn, this);
        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {
        AuthenticationErrorState errorState = new AuthenticationErrorState();
        errorState.setAuthenticationError(ApiStatusParser.parseApiStatus(status));

        // This default is what the callback receives on every error path, since its onComplete
        // takes no error code.
        String token = "";
        if (errorState.getAuthenticationError() == AuthenticationError.NONE) {
            // The state parsed from the body replaces the status-based one, and only its error
            // enum is checked below.
            errorState = JSONResultParser.parseErrorDetailWithoutParsingResult(response);
            if (errorState.getAuthenticationError() == AuthenticationError.NONE) {
                token = getResultStringFromResponse(response);
            }
        }

        if (mCallback != null) mCallback.onComplete(token);


    }

    private String getResultStringFromResponse(JSONObject response) {
        // Returns null for a null body or a missing "result" key instead of throwing.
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
