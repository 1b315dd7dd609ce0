/*
 * Client side of authentication, passed to IAuthenticationCenter.authenticate. It is asked to
 * authenticate or to subscribe and acts through the given IAuthenticationController. It then
 * learns the final result through onComplete or onError.
 */
package com.valsaro.metrorbt.domain.components.authentication;

import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;

import java.util.Date;

public interface IAuthenticator
{
    public void onNeedAuthentication(IAuthenticationController controller, IPhone phone, String mcc_mnc);
    public void onComplete(boolean result);
    /**
     * Receives everything needed to offer subscription, including trial availability and end date,
     * plan list and auth key.
     */
    public void onNeedSubscription(IAuthenticationController controller, String phoneNumber,
            boolean isTrialAvailable, boolean isCarrierBillingSupported,
            ICarrier preidentifiedCarrier, IBillingPlanList billingPlanList,
            Date trialAvailableEndDate, Date unsubscribeSchedule, String subscriptionAuthKey);
    public void onError(AuthenticationError error, Object param);
}
