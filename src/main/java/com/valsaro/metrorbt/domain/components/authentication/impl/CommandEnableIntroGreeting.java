/*
 * Switches the account's intro greeting on or off through updateAccount. Unlike the other account
 * commands, it does not read an account from the reply. After both status gates pass, it sets the
 * flag on the cached account and stores that account again, so the cache agrees with what was
 * sent. create returns null for a null cache, API or token. The callback may be null. The callback
 * receives exactly one AuthenticationError per reply.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAccountCache;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandEnableIntroGreeting implements ICommand, IListenApiListener<JSONObject> {

    private IAuthenticationApi mAuthApi = null;
    private IAccountCache mAccountCache = null;
    private IAuthenticationCallback mCallback = null;

    /**
     * The constructor always replaces this default with the flag given to create.
     */
    private boolean mIntroGreetingEnabled = true;

    private String mAccessToken = null;

    private CommandEnableIntroGreeting(boolean introGreetingEnabled, IAccountCache accountCache, IAuthenticationApi authApi, String accessToken, IAuthenticationCallback callback) {
        this.mAuthApi = authApi;
        this.mAccessToken = accessToken;
        this.mAccountCache = accountCache;

        this.mCallback = callback;
        this.mIntroGreetingEnabled = introGreetingEnabled;
    }

    public static CommandEnableIntroGreeting create(boolean introGreetingEnabled, IAccountCache accountCache, IAuthenticationApi authApi, String accessToken, IAuthenticationCallback callback) {
        if (accountCache == null) {
            return null;
        }

        if (authApi == null) {
            return null;
        }

        if (accessToken == null) {
            return null;
        }

        return new CommandEnableIntroGreeting(introGreetingEnabled, accountCache, authApi, accessToken, callback);
    }

    @Override
    public boolean execute() {

        // The token and the greeting flag are the only non-null values passed besides the
        // listener. Returns true before the reply arrives.
        mAuthApi.updateAccount(mAccessToken, null, null, null, null, mIntroGreetingEnabled, null, null, this);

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

        // A non-NONE transport status is passed on unchanged and ends handling.
        AuthenticationError apiStatus = ApiStatusParser.parseApiStatus(status);

        if (apiStatus != AuthenticationError.NONE) {
            notifyCaller(apiStatus);
            return;
        }

        // The body error is checked only once the transport succeeded.
        AuthenticationError resultStatus = JSONResultParser.parseError(responseData);

        if (resultStatus != AuthenticationError.NONE) {
            notifyCaller(resultStatus);
            return;
        }

        // With no cached account the call still reports success. Nothing local is updated.
        IAccount account = mAccountCache.getAccount();

        if (account != null) {
            account.setIntroGreetingEnabled(mIntroGreetingEnabled);
            mAccountCache.putAccount(account);
        }

        // resultStatus is always NONE here, because the gate above returned on any other value.
        notifyCaller(resultStatus);
    }

}
