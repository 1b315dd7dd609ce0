/*
 * Sends an account update whose only non-null field is the push-notification flag and, after a
 * successful response, writes that flag into the cached account. execute fires the request and
 * returns at once, passing this object as the listener; onDoneListenApi maps the transport status,
 * falls back to the JSON error only when the status is clean, and touches the cache only when both
 * say NONE. Whatever the result, a non-null callback gets exactly one AuthenticationError.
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

public class CommandEnablePushNotification implements ICommand,IListenApiListener<JSONObject> {

    private IAuthenticationCallback mCallback;
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private boolean mEnablePushNotification;

    private CommandEnablePushNotification(boolean enablePush, IAccountCache accountCache, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        mAuthApi = api;
        mAccessToken = accessToken;
        mAccountCache = accountCache;
        mCallback = callback;
        mEnablePushNotification = enablePush;

    }

    /**
     * The factory rejects a missing cache, API or token by returning null; the callback may be
     * null.
     */
    public static CommandEnablePushNotification create(boolean mEnablePushNotification, IAccountCache accountCache, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        if (accountCache == null || api == null || accessToken == null) return null;
        return new CommandEnablePushNotification(mEnablePushNotification, accountCache, api, accessToken, callback);
    }


    @Override
    public boolean execute() {
        // The push flag travels as the fifth argument, with all other update fields null.
        mAuthApi.updateAccount(mAccessToken, null, null, null,
                mEnablePushNotification, null, null, null, this);

        // True means only that the request was started, not that it succeeded.
        return true;
    }

    private void notifyCaller(AuthenticationError error) {
        if (mCallback == null) return;
        mCallback.onComplete(error);

    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
        AuthenticationError error = ApiStatusParser.parseApiStatus(status);
        // Reading the body is skipped when the transport already failed, so that error is what the
        // callback sees.
        if (error == AuthenticationError.NONE) {
            error = JSONResultParser.parseError(result);
        }
        if (error == AuthenticationError.NONE) {
            IAccount acct = mAccountCache.getAccount();
            // Without a cached account the update is not applied locally, though the caller still
            // gets NONE.
            if (acct != null) {
                acct.setPushNotificationEnabled(mEnablePushNotification);
                mAccountCache.putAccount(acct);
            }
        }

        notifyCaller(error);
    }
}
