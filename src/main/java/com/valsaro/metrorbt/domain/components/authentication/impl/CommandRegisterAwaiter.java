/*
 * Sends a registerAwaiter request with the email, cc2, carrier id, carrier name and region given
 * to the factory, and reports one AuthenticationError back. The error is the transport status
 * mapped by ApiStatusParser or, when that is NONE, the error parsed from the JSON body; no cache
 * or other state is changed.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandRegisterAwaiter implements ICommand,IListenApiListener<JSONObject> {

    private IAuthenticationCallback mCallback;
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private String mEmail,mCc2,mCarrierId,mCarrierName,mRegion;

    private CommandRegisterAwaiter(String email, String cc2, String carrierId, String carrierName, String region, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        mAuthApi = api;
        mCallback = callback;
        mEmail = email;
        mCc2 = cc2;
        mCarrierId = carrierId;
        mCarrierName = carrierName;
        mRegion = region;
        mAccessToken = accessToken;
    }

    /**
     * Returns null when the API or access token is missing; the registration fields themselves may
     * be null.
     */
    public static CommandRegisterAwaiter create(String email, String cc2, String carrierId, String carrierName, String region, IAuthenticationApi api, String accessToken, IAuthenticationCallback callback) {
        if ( api == null ||  accessToken == null) return null;
        return new CommandRegisterAwaiter(email, cc2, carrierId, carrierName, region,api, accessToken, callback);
    }

    @Override
    public boolean execute() {
        // The response comes back to onDoneListenApi on this instance; true means only that the
        // request was started.
        mAuthApi.registerAwaiter(mEmail, mCc2, mCarrierId, mCarrierName, mRegion, this);
        return true;
    }

    private void notifyCaller(AuthenticationError error) {
        if (mCallback == null) return;
        mCallback.onComplete(error);

    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject response) {
        AuthenticationError error = ApiStatusParser.parseApiStatus(status);
        // Body errors are read only after a clean transport status, so a transport failure takes
        // precedence over anything in the body.
        if (error == AuthenticationError.NONE) {
            error = JSONResultParser.parseError(response);
        }

        notifyCaller(error);

    }
}
