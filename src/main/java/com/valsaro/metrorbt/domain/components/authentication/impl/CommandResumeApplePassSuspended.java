/*
 * Asks the server to resume a suspended pass for the account behind the access token and, on
 * success, caches the account returned in the response. onDoneListenApi builds an
 * AuthenticationErrorState from the transport status, swaps in the detailed state parsed from the
 * JSON body when that status is NONE, and then reads the "result" structure through the account
 * serializer. The callback receives the whole error-state object rather than a bare enum, so
 * detail parsed from the body reaches the caller.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAccountCache;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.serializer.IAccountSerializer;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandResumeApplePassSuspended  implements ICommand,IListenApiListener<JSONObject> {

    private IAuthenticationCallback mCallback;
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private IAccountSerializer mAccountSerializer;

    private CommandResumeApplePassSuspended(IAccountCache accountCache, IAccountSerializer accountSerializer, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        mAuthApi = api;
        mAccessToken = accessToken;
        mAccountCache = accountCache;
        mCallback = callback;
        mAccountSerializer =accountSerializer;

    }

    /**
     * Returns null when the cache, API or token is missing; the serializer is stored as given.
     */
    public static CommandResumeApplePassSuspended create(IAccountCache cache, IAccountSerializer serializer, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        if (cache == null || api == null || accessToken == null) return null;
        return new CommandResumeApplePassSuspended(cache, serializer, api, accessToken, callback);
    }


    @Override
    public boolean execute() {
        // Only the token is sent, with this object as the listener for the response.
        mAuthApi.resumeApplePassSuspended(mAccessToken,  this);
        return true;
    }

    private void notifyCaller(AuthenticationErrorState state) {
        if (mCallback == null) return;
        mCallback.onComplete(state);

    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {
        AuthenticationErrorState errorState = new AuthenticationErrorState();
        errorState.setAuthenticationError(ApiStatusParser.parseApiStatus(status));


        if (errorState.getAuthenticationError() == AuthenticationError.NONE) {
            // The status-based state is replaced by the one parsed from the body, so whatever the
            // parser records there is what the caller sees.
            errorState = JSONResultParser.parseErrorDetail(response);
        }
        if (errorState.getAuthenticationError() == AuthenticationError.NONE) {
            IStructuredStorage structuredStorage = new StructuredStorageJSON(response);
            // A success body without a "result" key leaves the cache untouched and still reports
            // NONE.
            if (structuredStorage.isExist("result")) {
                // Any exception while reading or caching the account sets UNKNOWN on the same
                // state object that is then passed to the callback.
                try {
                    IAccount account = mAccountSerializer.readAccount(structuredStorage.getStructure("result"));
                    mAccountCache.putAccount(account);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorState.setAuthenticationError(AuthenticationError.UNKNOWN);
                }
            }
        }



        // Called on every path, success or failure, but only when a callback was supplied.
        notifyCaller(errorState);
    }
}
