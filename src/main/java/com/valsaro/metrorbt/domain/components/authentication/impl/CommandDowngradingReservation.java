/*
 * Sends the token and the stored reserve flag to setDowngradingReservation and handles the reply
 * on this object. Processing runs in the same order as the other account commands: transport
 * status, then body error, then the "result" account goes into the cache. Here, though, a reply
 * without "result" counts as a failure. The callback gets exactly one AuthenticationError. create
 * returns null for a null cache, API or token.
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

public class CommandDowngradingReservation implements ICommand, IListenApiListener<JSONObject> {

    private IAuthenticationApi mAuthApi = null;
    private IAccountCache mAccountCache = null;
    private IAccountSerializer mAccountSerializer = null;
    private IAuthenticationCallback mCallback = null;

    /**
     * The constructor always overwrites this default with the value given to create.
     */
    private boolean mReserve = true;

    private String mAccessToken = null;

    private CommandDowngradingReservation(boolean reserve, IAccountCache accountCache, IAccountSerializer accountSerializer, IAuthenticationApi authApi, String accessToken, IAuthenticationCallback callback) {
        this.mAuthApi = authApi;
        this.mAccessToken = accessToken;
        this.mAccountCache = accountCache;
        this.mAccountSerializer = accountSerializer;
        this.mCallback = callback;
        this.mReserve = reserve;
    }

    /**
     * reserve is not checked and goes to the server unchanged. The callback may be null.
     */
    public static CommandDowngradingReservation create(boolean reserve, IAccountCache accountCache, IAccountSerializer accountSerializer, IAuthenticationApi authApi, String accessToken, IAuthenticationCallback callback) {
        if (accountCache == null) {
            return null;
        }

        if (authApi == null) {
            return null;
        }

        if (accessToken == null) {
            return null;
        }

        return new CommandDowngradingReservation(reserve, accountCache, accountSerializer, authApi, accessToken, callback);
    }

    @Override
    public boolean execute() {

        // Returns true right away. The reply comes later through onDoneListenApi.
        mAuthApi.setDowngradingReservation(mAccessToken, mReserve, this);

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

        // A non-NONE transport status reaches the caller unchanged.
        AuthenticationError apiStatus = ApiStatusParser.parseApiStatus(status);

        if (apiStatus != AuthenticationError.NONE) {
            notifyCaller(apiStatus);
            return;
        }

        // Error code inside the body, checked only after the transport succeeded.
        AuthenticationError resultStatus = JSONResultParser.parseError(responseData);

        if (resultStatus != AuthenticationError.NONE) {
            notifyCaller(resultStatus);
            return;
        }

        AuthenticationError error = AuthenticationError.NONE;

        try {
            /**
             * Save Account
             */
            IStructuredStorage storage = new StructuredStorageJSON(responseData);

            // Without "result" the caller gets UNKNOWN, whereas the downgrade-now and
            // paid-subscription commands report NONE in that case.
            if (storage.isExist("result")) {
                IAccount account = mAccountSerializer.readAccount(storage.getStructure("result"));

                mAccountCache.putAccount(account);
            } else {
                error = AuthenticationError.UNKNOWN;
            }
        } catch (Exception e) {
            // A failure while reading or caching is printed and reported as UNKNOWN.
            e.printStackTrace();

            error = AuthenticationError.UNKNOWN;
        }

        notifyCaller(error);
    }
}
