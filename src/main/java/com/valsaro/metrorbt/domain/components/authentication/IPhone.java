package com.valsaro.metrorbt.domain.components.authentication;

/**
 * Device phone and network details. Only the country code lookup is asynchronous, and it returns
 * its result through IPhoneCallback.
 */
public interface IPhone
{
    public String getNumber();
    public boolean is3GAuthResult();
    public boolean is3GNetwork();

    public void getIsoAlpha2CountryCode(IPhoneCallback callback);

    public String getNetworkOperatorName();
    public String getMCCMNC();
}
