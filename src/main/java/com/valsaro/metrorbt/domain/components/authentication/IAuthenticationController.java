/*
 * Commands for driving authentication and account settings, handed to IAuthenticator through
 * onNeedAuthentication and onNeedSubscription. Nearly every command reports through a callback.
 * getCarrierList and precheckMSISDN use their own dedicated callback types.
 */
package com.valsaro.metrorbt.domain.components.authentication;

public interface IAuthenticationController
{
    public void restart(boolean clearAll);
    public void exit();
    public void cancel();

    public void enablePushNotification(boolean enable, IAuthenticationCallback callback);
    public void enableIntroGreeting(boolean enable, IAuthenticationCallback callback);
    public void enableMigration(boolean enable, IAuthenticationCallback callback);

    /**
     * Reuses IPhoneCallback, so the result arrives as a single string.
     */
    public void requestToken(String phoneNumber, IPhoneCallback callback);
    public void updateDefaultTimeZoneId(String timeZoneId, IAuthenticationCallback callback);
    public void setMrcConsented(IAuthenticationCallback callback);
    public void resumeApplePassSuspended(IAuthenticationCallback callback);
    public void resumeTrialSuspended(IAuthenticationCallback callback);
    public void getCarrierList(String region, ICarrierListCallback listener);
    public void precheckMSISDN(String phoneNumber, String carrierId, IPrecheckingAuthKeyCallback callback);
    public void registerAwaiter(String carrierUserId, ICarrier carrier, IAuthenticationCallback callback);
    public void requestPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback callback);
    /**
     * Same parameters as IAuthenticationCenterState.verifyPIN, and subscribe below likewise
     * matches the state's subscribe.
     */
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String subscriptionAuthKey,
            boolean referenceEncryptMsisdn, String deviceNotiId, IAuthenticationCallback callback);
    public void subscribe(String timeZoneId, String billingPlanId, IAuthenticationCallback callback);
}
