package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;

/**
 * An authentication error with the details that the server's errorStat carries. The error starts
 * as UNKNOWN, so callers can switch on it even when nothing was parsed.
 */
public class AuthenticationErrorState {
    private AuthenticationError mAuthenticationError = AuthenticationError.UNKNOWN;
    private String mType;
    private String mMessage;
    private String mReason;
    private String mCarrierName;

    public AuthenticationError getAuthenticationError() {
        return mAuthenticationError;
    }

    public void setAuthenticationError(AuthenticationError authenticationError) {
        mAuthenticationError = authenticationError;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setReason(String reason) {
        mReason = reason;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public void setCarrierName(String carrierName) {
        mCarrierName = carrierName;
    }
}
