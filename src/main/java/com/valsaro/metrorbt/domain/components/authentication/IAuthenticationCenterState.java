/*
 * One state in the authentication state machine. A state receives its
 * IAuthenticationCenterStateController through setController and can switch to another state via
 * changeState, with onEnter and onExit marking entry and exit. It answers the same queries as
 * IAuthenticationCenter.
 */
package com.valsaro.metrorbt.domain.components.authentication;

public interface IAuthenticationCenterState
{
    public String getTag();
    public boolean isAuthenticated();
    public boolean isAuthenticating();
    public boolean isCarrierBillingSupported();
    public boolean isRbtSubscriber();
    public boolean isExistingUser();

    public void setController(IAuthenticationCenterStateController controller);
    public void onEnter();
    public void onExit();

    public boolean authenticate(IAuthenticator authenticator);
    public void cancel();
    public void restart(boolean clearAll);
    public boolean unauthenticate();
    
    /**
     * getPIN takes the same arguments as IAuthenticationController.requestPIN, and verifyPIN
     * matches that interface's verifyPIN.
     */
    public void getPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback callback);
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String subscriptionAuthKey,
            boolean referenceEncryptMsisdn, String deviceNotiId, IAuthenticationCallback callback);
    public void subscribe(String timeZoneId, String billingPlanId, IAuthenticationCallback callback);
    public void resume();
}
