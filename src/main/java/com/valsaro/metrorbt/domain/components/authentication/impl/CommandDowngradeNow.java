/*
 * Asks the server to downgrade at once and caches the account it returns. execute calls downgrade
 * with the token and this object as listener. onDoneListenApi checks the transport status, then
 * the body error, then stores the "result" account. The callback gets exactly one
 * AuthenticationError. create returns null for a null cache, API or token. The callback may be
 * null.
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
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandDowngradeNow implements ICommand, IListenApiListener<JSONObject> {

    private IAuthenticationApi mAuthApi = null;
    private IAccountCache mAccountCache = null;
    private IAccountSerializer mAccountSerializer = null;
    private IAuthenticationCallback mCallback = null;

    private String mAccessToken = null;

    private CommandDowngradeNow(IAccountCache accountCache, IAccountSerializer accountSerializer, IAuthenticationApi authApi, String accessToken, IAuthenticationCallback callback) {
        this.mAuthApi = authApi;
        this.mAccessToken = accessToken;
        this.mAccountCache = accountCache;

        this.mAccountSerializer = accountSerializer;

        this.mCallback = callback;
    }

    public static CommandDowngradeNow create(IAccountCache accountCache, IAccountSerializer accountSerializer, IAuthenticationApi authApi, String accessToken, IAuthenticationCallback callback) {
        if (accountCache == null) {
            return null;
        }

        if (authApi == null) {
            return null;
        }

        if (accessToken == null) {
            return null;
        }

        return new CommandDowngradeNow(accountCache, accountSerializer, authApi, accessToken, callback);
    }

    @Override
    public boolean execute() {

        // Asynchronous: returns true before any reply arrives.
        mAuthApi.downgrade(mAccessToken, this);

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
        // All steps share one try. If any of them throws, the exception is printed and the
        // caller gets UNKNOWN.
        try {
            // A non-NONE transport status is passed on unchanged and ends handling.
            AuthenticationError apiStatus = ApiStatusParser.parseApiStatus(status);

            if (apiStatus != AuthenticationError.NONE) {
                notifyCaller(apiStatus);
                return;
            }

            // Error code embedded in the JSON body, checked only once the transport succeeded.
            AuthenticationError resultStatus = JSONResultParser.parseError(responseData);

            if (resultStatus != AuthenticationError.NONE) {
                notifyCaller(resultStatus);
                return;
            }

            /**
             * Save Account
             */
            StructuredStorageJSON storage = new StructuredStorageJSON(responseData);

            // As with the paid-subscription change, a reply without "result" or with an unreadable
            // account still counts as success and leaves the cache as it was.
            if (storage.isExist("result")) {
                IAccount account = mAccountSerializer.readAccount(storage.getStructure("result"));

                if (account != null) {
                    mAccountCache.putAccount(account);
                }
            }
            // Reached only after both gates report NONE.
            notifyCaller(AuthenticationError.NONE);
        } catch (Exception e) {
            e.printStackTrace();
            notifyCaller(AuthenticationError.UNKNOWN);
        }
    }
}
