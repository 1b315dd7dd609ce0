/*
 * Reloads the full account from the server using an access token and stores it in the account
 * cache. execute issues getAccount with this object as the listener; onDoneListenApi checks the
 * transport status, then the JSON error, and on success reads the "result" structure through the
 * account serializer and puts the account into the cache. The callback receives one
 * AuthenticationError, which stays NONE even when the body has no result or the serializer yields
 * null, since those cases skip the cache write without changing the error.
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

public class CommandRefreshAuthStatus implements ICommand, IListenApiListener<JSONObject> {

    private IAuthenticationCallback mCallback;
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private IAccountSerializer mAccountSerializer;

    private CommandRefreshAuthStatus(IAccountCache accountCache, IAccountSerializer accountSerializer, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        mAccountCache = accountCache;
        mAuthApi = api;
        mAccessToken = accessToken;
        mAccountSerializer = accountSerializer;
        mCallback = callback;

    }

    /**
     * All four collaborators must be non-null or the factory returns null; only the callback may
     * be absent, in which case the outcome is dropped.
     */
    public static CommandRefreshAuthStatus create(IAccountCache cache, IAccountSerializer serializer, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        if (cache == null || serializer == null || api == null || accessToken == null) return null;
        else return new CommandRefreshAuthStatus(cache, serializer, api, accessToken, callback);

    }

    @Override
    public boolean execute() {
        mAuthApi.getAccount(mAccessToken, this);
        return true;
    }

    private void notifyCaller(AuthenticationError error) {
        if (mCallback == null) return;
        mCallback.onComplete(error);

    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {
        // An exception thrown before notifyCaller is printed and the caller gets UNKNOWN.
        try {
            AuthenticationError error = ApiStatusParser.parseApiStatus(status);
            // The body's error is consulted only after a clean transport status.
            if (error == AuthenticationError.NONE) {
                error = JSONResultParser.parseError(response);
            }
            // The cache is replaced only on success; any error leaves the previously cached
            // account in place.
            if (error == AuthenticationError.NONE) {
                IStructuredStorage structuredStorage = new StructuredStorageJSON(response);
                if (structuredStorage.isExist("result")) {
                    IStructuredStorage result = structuredStorage.getStructure("result");
                    // Converts the nested result structure into an account; a null return is
                    // skipped rather than cached.
                    IAccount acct = mAccountSerializer.readAccount(result);
                    if (acct != null) {
                        mAccountCache.putAccount(acct);
                    }
                }
            }
            notifyCaller(error);
        } catch (Exception e) {
            e.printStackTrace();
            notifyCaller(AuthenticationError.UNKNOWN);
        }

    }
}
