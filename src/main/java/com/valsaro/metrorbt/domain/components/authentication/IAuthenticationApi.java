/*
 * Remote calls for authentication, subscription, account and billing. Every method returns void
 * and reports its outcome only through the IListenApiListener<JSONObject> passed last, as a
 * ListenApiStatus with a JSON object. Passing a ListenApiListenerComposite lets one call notify
 * several listeners. Most calls take an access token first, while others identify the user by
 * subscription auth key, msisdn, locale or billing token.
 */
package com.valsaro.metrorbt.domain.components.authentication;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;

import java.util.List;

import org.json.JSONObject;

public interface IAuthenticationApi
{
    /**
     * The carrier id and msisdn arrive as plain strings, with no format checked by this contract.
     */
    void precheckMSISDN(String accessToken, String carrierId, IListenApiListener<JSONObject> onDoneTransactionListener);
    void checkMSISDN(String accessToken, String msisdn, boolean checkUserType, IListenApiListener<JSONObject> onDoneTransactionListener);
    void requestPIN(String accessToken, String authKey, IListenApiListener<JSONObject> onDoneTransactionListener);
    void downgrade(String accessToken, IListenApiListener<JSONObject> onDoneTransactionListener);

    void registerAwaiter(String subscriptionAuthKey, String carrierName, String msisdn, String deviceId, String password, IListenApiListener<JSONObject> onDoneTransactionListener);

    /**
     * isMrcConsent is a boxed Boolean, so null can be passed here, unlike the primitive
     * reservation flag in setDowngradingReservation.
     */
    void setMrcConsented(String accessToken, Boolean isMrcConsent, IListenApiListener<JSONObject> onDoneTransactionListener);
    void setDowngradingReservation(String accessToken, boolean reservation, IListenApiListener<JSONObject> onDoneTransactionListener);
    void getNetworkUserInfo(String accessToken, List<String> targetKeys,
            boolean userConsent, IListenApiListener<JSONObject> onDoneTransactionListener);
    void verifyPIN(String msisdn, String pin, boolean referenceEncryptMsisdn,
            IListenApiListener<JSONObject> onDoneTransactionListener);
    void requestToken(String msisdn,
            IListenApiListener<JSONObject> onDoneTransactionListener);
    void getAccount(String accessToken, IListenApiListener<JSONObject> onDoneTransactionListener);
    /**
     * Every settable field is a boxed Boolean or a String, so a caller can pass null for any of
     * them. What the implementation does with a null is not fixed by this interface.
     */
    void updateAccount(String access_token, Boolean pushEnable, String recepientUserId, String gcmRegId,
            Boolean isIntroGreetingEnable, Boolean isAgreeEula, String facebookAccessToken, Boolean isMrcConsent,
            IListenApiListener<JSONObject> onDoneTransactionListener);

    /**
     * Takes a relative URL instead of an access token, and the three flags choose which extra
     * sections to request.
     */
    void getServiceInfo(String relative_url, boolean includeSubscriptionStatus,
            boolean includeBillingInformation, boolean includeTrialReservation, IListenApiListener<JSONObject> onDoneTransactionListener);
    void getCarrierList(String region, String carrierId, IListenApiListener<JSONObject> onDoneTransactionListener);
    void checkNetworkUserInfo(String encryptMsisdn, IListenApiListener<JSONObject> onDoneTransactionListener);
    /**
     * billingPlanId is a String here, whereas IAccount.getBillingPlanId returns an int, so callers
     * convert it before subscribing.
     */
    void subscribe(String subscriptionAuthKey, String timeZoneId,
            String billingPlanId, String locale,
            boolean isDowngrading, boolean isFreegiftAccepted,
            IListenApiListener<JSONObject> onDoneTransactionListener);
    /**
     * unsubscribe and setUnsubscribingReservation take a locale instead of an access token.
     */
    void unsubscribe(String locale, IListenApiListener<JSONObject> onDoneTransactionListener);
    void setUnsubscribingReservation(String locale, boolean reservation, IListenApiListener<JSONObject> onDoneTransactionListener);
    /**
     * These four calls take a billing token instead of an access token.
     */
    void changePaidSubscribe(String billToken, IListenApiListener<JSONObject> onDoneTransactionListener);
    void resumeTrialSuspended(String billToken, IListenApiListener<JSONObject> onDoneTransactionListener);
    void verifyGiabSubscription(String billing_token, IListenApiListener<JSONObject> onDoneTransactionListener);
    void resumeApplePassSuspended(String billing_token,
            IListenApiListener<JSONObject> onDoneTransactionListener);
}
