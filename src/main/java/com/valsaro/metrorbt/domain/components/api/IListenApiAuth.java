/*
 * Declares the authentication and subscription calls of the API. Every method returns void and
 * hands its outcome, a ListenApiStatus and a JSONObject, to the listener passed last.
 */
package com.valsaro.metrorbt.domain.components.api;

import java.util.List;

import org.json.JSONObject;

public interface IListenApiAuth {
    void requestPIN(String appVersion, String msisdn, IListenApiListener<JSONObject> listener);

    /**
     * Unlike most calls here, this one takes no app version; isNewUser is a plain flag that the
     * caller supplies.
     */
    void verifyPIN(String msisdn, String pin, boolean isNewUser,
                   IListenApiListener<JSONObject> listener);

    void getCarrierList(String appVersion, String countryCode,
                        IListenApiListener<JSONObject> listener);

    void checkMSISDN(String appVersion, String msisdn, boolean fetchAccountInfo,
                     IListenApiListener<JSONObject> listener);

    void registerAwaiter(String appVersion, String msisdn, String email, String firstName,
                         String lastName, IListenApiListener<JSONObject> listener);

    void changePaidSubscribe(String appVersion, IListenApiListener<JSONObject> listener);

    void getNetworkUserInfo(String appVersion, List<String> fields,
                            boolean isIPA, IListenApiListener<JSONObject> listener);

    /**
     * Unlike getNetworkUserInfo, takes no field list or isIPA flag.
     */
    void checkNetworkUserInfo(String appVersion, IListenApiListener<JSONObject> listener);

    void requestToken(String appVersion, IListenApiListener<JSONObject> listener);

    void precheckMSISDN(String appVersion, String msisdn, IListenApiListener<JSONObject> listener);

    /**
     * Boolean is boxed, so unlike a boolean parameter it can also be passed null.
     */
    void setMrcConsented(String appVersion, Boolean consented, IListenApiListener<JSONObject> listener);

    /**
     * price and currencyCode travel as Strings, so no number parsing or rounding happens at this
     * layer.
     */
    void subscribe(String appVersion, String billingPlanId, String price,
                   String currencyCode, boolean isPreviewNow,
                   boolean removePreviousStatus,
                   IListenApiListener<JSONObject> listener);

    void resumeApplePassSuspended(String appVersion, IListenApiListener<JSONObject> listener);

    void resumeTrialSuspended(String appVersion, IListenApiListener<JSONObject> listener);

    void verifyGiabSubscription(String appVersion, IListenApiListener<JSONObject> listener);

    /**
     * request payload string for billing
     *
     * @param payloadType
     * @param appVersion
     * @param listener
     */
    void requestPayload(PayloadType payloadType, String appVersion, IListenApiListener<JSONObject> listener);
}
