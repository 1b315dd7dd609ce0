package com.valsaro.metrorbt.domain.components.authentication;

/**
 * Delivers one string result, used by the country code lookup and by requestToken.
 */
public interface IPhoneCallback
{
    public void onComplete(String carrierCountryCode);
}
