/*
 * Sends an account update that carries only the EULA consent flag and, once the server accepts it,
 * copies the same flag into the cached account. The static factory checks its inputs, execute
 * starts the asynchronous request with this object as the listener, and onDoneListenApi later
 * decides the outcome from the transport status first and the JSON body second. The callback
 * receives that one error value, and the cache is written only when the outcome is NONE.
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

public class CommandEnableMigration implements ICommand,IListenApiListener<JSONObject> {

    private IAuthenticationCallback mCallback;
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private boolean mEulaConsent;

    private CommandEnableMigration(boolean eulaConsent, IAccountCache accountCache, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        mAuthApi = api;
        mAccessToken = accessToken;
        mAccountCache = accountCache;
        mCallback = callback;
        mEulaConsent = eulaConsent;

    }

    /**
     * Returns null instead of an instance when the cache, API or token is missing, so callers must
     * check the result; a null callback is allowed and only silences notification.
     */
    public static CommandEnableMigration create(boolean eulaConsent, IAccountCache accountCache, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        if (accountCache == null || api == null || accessToken == null) return null;
        return new CommandEnableMigration(eulaConsent, accountCache, api, accessToken, callback);
    }

    @Override
    public boolean execute() {
        // The consent flag is the eighth argument; every other update field is passed as null.
        mAuthApi.updateAccount(mAccessToken, null, null, null,
                null, null, null, mEulaConsent, this);
        // Returns true at once; the real outcome arrives later through onDoneListenApi.
        return true;
    }

    private void notifyCaller(AuthenticationError error) {
        if (mCallback == null) return;
        mCallback.onComplete(error);

    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
        AuthenticationError error = ApiStatusParser.parseApiStatus(status);
        // The body is parsed only when the transport status maps to NONE, so a transport error is
        // reported as is without reading the JSON.
        if (error == AuthenticationError.NONE) {
            error = JSONResultParser.parseError(result);
        }
        if (error == AuthenticationError.NONE) {
            IAccount acct = mAccountCache.getAccount();
            // With no cached account there is nothing to update, yet the caller is still told
            // NONE.
            if (acct != null) {
                acct.setEulaConsent(mEulaConsent);
                mAccountCache.putAccount(acct);
            }
        }

        notifyCaller(error);
    }
}
