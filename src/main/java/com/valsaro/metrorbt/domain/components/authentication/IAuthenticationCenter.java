/*
 * Public face of authentication: extends IAuthenticationController with observer registration,
 * state queries and account-changing requests. Outcomes of those requests arrive through
 * IAuthenticationCallback.
 */
package com.valsaro.metrorbt.domain.components.authentication;

import android.content.Context;

public interface IAuthenticationCenter extends IAuthenticationController
{
    /**
     * Both methods return a boolean telling whether registration changed, which callers can check.
     */
    public boolean registerObserver(IAuthenticationObserver observer);
    public boolean unregisterObserver(IAuthenticationObserver observer);

    public boolean isAuthenticated();
    public boolean isAuthenticating();
    public boolean authenticate(IAuthenticator authenticator);
    public boolean unauthenticate();
    public void resume();

    /**
     * The state query methods have same-named counterparts in IAuthenticationCenterState, for
     * example getStateTag and getTag.
     */
    public String getStateTag();
    public boolean isRbtSubscriber();
    public boolean isCarrierBillingSupported();
    public boolean isExistingUser();
    public void refreshAuthStatus(IAuthenticationCallback callback);
    public void downgradingReservation(IAuthenticationCallback callback);
    public void withdrawDowngradingReserved(IAuthenticationCallback callback);
    public void unsubscribingReservation(IAuthenticationCallback callback);
    public void withdrawUnsubscribingReserved(IAuthenticationCallback callback);
    public void unsubscribeNow(IAuthenticationCallback callback);
    public void downgradeNow(IAuthenticationCallback callback);
    public void verifyGiabSubscription(IAuthenticationCallback callback);
    /**
     * Requires an Android Context, unlike the callback-based requests around it.
     */
    public void getWebViewtoUpgrade(final String region, Context context);
    
    public void changePaidSubscribe(IAuthenticationCallback callback);
    public void checkMetroPCSAuthentication(Context context);
}
