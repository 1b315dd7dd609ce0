/*
 * Asks the server to change the paid subscription and caches the account it sends back. execute
 * sends the token with this object as listener, and onDoneListenApi later receives the reply. The
 * reply passes two gates in order: the transport status, then the error carried in the JSON body.
 * It then reads the "result" structure into an account for the cache. Every path completes the
 * callback exactly once with a single AuthenticationError. create returns null if the cache,
 * serializer, API or token is null. The callback may be null, in which case the result is dropped.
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

public class CommandChangePaidSubscribe implements ICommand, IListenApiListener<JSONObject> {

    private IAuthenticationApi mAuthApi = null;
    private IAccountCache mAccountCache = null;
    private IAccountSerializer mAccountSerializer = null;
    private IAuthenticationCallback mCallback = null;

    private String mAccessToken = null;

    private CommandChangePaidSubscribe(IAccountCache accountCache, IAccountSerializer accountSerializer, IAuthenticationApi authApi, String accessToken, IAuthenticationCallback callback) {
        this.mAuthApi = authApi;
        this.mAccessToken = accessToken;
        this.mAccountCache = accountCache;
        this.mAccountSerializer = accountSerializer;
        this.mCallback = callback;
    }

    public static CommandChangePaidSubscribe create(IAccountCache accountCache, IAccountSerializer accountSerializer, IAuthenticationApi authApi, String accessToken, IAuthenticationCallback callback) {
        if (accountCache == null) {
            return null;
        }

        if (accountSerializer == null) {
            return null;
        }

        if (authApi == null) {
            return null;
        }

        if (accessToken == null) {
            return null;
        }

        return new CommandChangePaidSubscribe(accountCache, accountSerializer, authApi, accessToken, callback);
    }

    @Override
    public boolean execute() {

        // Returns true at once. The outcome arrives later through onDoneListenApi.
        mAuthApi.changePaidSubscribe(mAccessToken, this);

        return true;
    }

    private void notifyCaller(AuthenticationError error) {
        if (mCallback == null) {
            return;
        }

        mCallback.onComplete(error);
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject responseData) {

        // First gate: a non-NONE transport status goes to the caller unchanged and stops
        // processing.
        AuthenticationError apiStatus = ApiStatusParser.parseApiStatus(status);

        if (apiStatus != AuthenticationError.NONE) {
            notifyCaller(apiStatus);
            return;
        }

        // Second gate: an error reported inside the response body.
        AuthenticationError resultStatus = JSONResultParser.parseError(responseData);

        if (resultStatus != AuthenticationError.NONE) {
            notifyCaller(resultStatus);
            return;
        }

        AuthenticationError error = AuthenticationError.NONE;

        /**
         * Save Account
         */
        try {
            // A missing "result" or a null account still reports NONE and leaves the cache
            // untouched. If reading or caching throws, the caller gets
            // CAN_NOT_HANDLE_CHANGE_PAID_SUBSCRIBER, and the exception is not printed.
            IStructuredStorage storage = new StructuredStorageJSON(responseData);

            if (storage.isExist("result")) {
                IAccount account = mAccountSerializer.readAccount(storage.getStructure("result"));
                if (account != null) {
                    mAccountCache.putAccount(account);
                }
            }
        } catch (Exception e) {
            error = AuthenticationError.CAN_NOT_HANDLE_CHANGE_PAID_SUBSCRIBER;
        }

        notifyCaller(error);
    }
}
