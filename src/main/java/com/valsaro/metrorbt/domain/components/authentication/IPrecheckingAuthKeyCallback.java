package com.valsaro.metrorbt.domain.components.authentication;

/**
 * Result of precheckMSISDN: a subscription auth key together with an error value.
 */
public interface IPrecheckingAuthKeyCallback
{
    public void onComplete(String subscriptionAuthKey, AuthenticationError error);
}
