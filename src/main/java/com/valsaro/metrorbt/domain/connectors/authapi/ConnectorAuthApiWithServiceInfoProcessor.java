/*
 * Wraps an authentication API so that service info carried on its responses reaches a service-info
 * processor. Calls that can carry service info first ask the processor whether it needs any. When
 * it does, they request the service info and put this object into a composite listener next to the
 * caller's listener. Calls that cannot carry service info are forwarded unchanged with the
 * caller's listener. Any includeServiceInfo argument from the caller is ignored and replaced by
 * the processor's answer or by a fixed value.
 */
package com.valsaro.metrorbt.domain.connectors.authapi;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.impl.ListenApiListenerComposite;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.data_processor.IServiceInfoProcessor;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import java.util.List;

import org.json.JSONObject;

public class ConnectorAuthApiWithServiceInfoProcessor implements IAuthenticationApi, IListenApiListener<JSONObject> {

    /**
     * The wrapped API that does the real work; every interface method here ends in exactly one
     * call to it.
     */
    private IAuthenticationApi mOriginalAuthApi;
    private IServiceInfoProcessor mServiceInfoProcessor;

    /**
     * Passed as the includeServiceInfo argument of subscribe, so that call always requests service
     * info whatever the caller passed.
     */
    private static final boolean ALWAYS_INCLUDE_USER_INFO_BECAUSE_SLOT_COUNT_COULD_CHANGES_DUE_TO_INVITE_FRIEND = true;

    private ConnectorAuthApiWithServiceInfoProcessor(
            IAuthenticationApi originalAuthApi,
            IServiceInfoProcessor serviceInfoProcessor
    ) {
        mOriginalAuthApi = originalAuthApi;
        mServiceInfoProcessor = serviceInfoProcessor;
    }

    /**
     * Returns null when either dependency is null.
     */
    public static ConnectorAuthApiWithServiceInfoProcessor connect(
            IAuthenticationApi originalAuthApi,
            IServiceInfoProcessor serviceInfoProcessor
    ) {
        if (originalAuthApi == null || serviceInfoProcessor == null) return null;
        return new ConnectorAuthApiWithServiceInfoProcessor(originalAuthApi, serviceInfoProcessor);
    }

    /**
     * Builds a listener that notifies both this object and the caller's listener, so the response
     * reaches onDoneListenApi without the caller having to know about the processor.
     */
    private IListenApiListener<JSONObject> intercept(IListenApiListener<JSONObject> listener) {
        ListenApiListenerComposite<JSONObject> composite = new ListenApiListenerComposite<JSONObject>();
        composite.add(this);
        composite.add(listener);
        return composite;
    }

    private boolean needServiceInfo() {
        return mServiceInfoProcessor.needServiceInfo();
    }

    @Override
    public void checkMSISDN(String accessToken, String msisdn, boolean includeServiceInfo, IListenApiListener<JSONObject> listener) {
        // The processor decides here, not the caller. For example, needServiceInfo() false with
        // includeServiceInfo true still sends false and passes the caller's listener through
        // unwrapped.
        boolean ourIncludeServiceInfo = needServiceInfo();
        IListenApiListener<JSONObject> ourListener = ourIncludeServiceInfo ? intercept(listener) : listener;
        mOriginalAuthApi.checkMSISDN(accessToken, msisdn, ourIncludeServiceInfo, ourListener);
    }

    @Override
    public void getCarrierList(String zip, String countryCode, IListenApiListener<JSONObject> listener) {
        // Forwarded unchanged, because this call has no service-info flag.
        mOriginalAuthApi.getCarrierList(zip, countryCode, listener);
    }

    @Override
    public void requestPIN(String msisdn, String accessToken, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.requestPIN(msisdn, accessToken, listener);
    }

    /**
     * Same rule as checkMSISDN: the processor's answer replaces the caller's includeServiceInfo.
     */
    @Override
    public void verifyPIN(String phoneNumber, String pin, boolean includeServiceInfo, IListenApiListener<JSONObject> listener) {
        boolean ourIncludeServiceInfo = needServiceInfo();
        IListenApiListener<JSONObject> ourListener = ourIncludeServiceInfo ? intercept(listener) : listener;
        mOriginalAuthApi.verifyPIN(phoneNumber, pin, ourIncludeServiceInfo, ourListener);
    }

    @Override
    public void requestToken(String deviceID, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.requestToken(deviceID, listener);
    }

    @Override
    public void subscribe(String carrierId, String referralTMobileId, String promoCode, String deviceInfo, boolean includeUserInfo, boolean includeServiceInfo, IListenApiListener<JSONObject> listener) {
        // Always intercepted, because the service-info flag below is fixed to true; the caller's
        // includeServiceInfo is not used.
        IListenApiListener<JSONObject> ourListener = intercept(listener);
        mOriginalAuthApi.subscribe(carrierId, referralTMobileId, promoCode, deviceInfo, includeUserInfo, ALWAYS_INCLUDE_USER_INFO_BECAUSE_SLOT_COUNT_COULD_CHANGES_DUE_TO_INVITE_FRIEND, ourListener);
    }

    @Override
    public void getServiceInfo(String accessToken, boolean includeServiceInfo, boolean includeUserInfo, boolean includeConfig, IListenApiListener<JSONObject> listener) {
        // All three of the caller's flags are ignored: service info and user info both follow the
        // processor's answer, and config is always requested.
        boolean ourIncludeServiceInfo = needServiceInfo();

        // Unlike onDoneListenApi, this listener gives the processor the whole result structure
        // rather than its serviceInfo child, and it ignores the status.
        IListenApiListener<JSONObject> ourListener = new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(ListenApiStatus status, JSONObject json) {
                IStructuredStorage result = getResult(json);
                if (result == null) return;
                mServiceInfoProcessor.process(result);
            }
        };

        // Both the processing listener and the caller's listener receive the same response.
        ListenApiListenerComposite<JSONObject> composite = new ListenApiListenerComposite<JSONObject>();
        composite.add(ourListener);
        composite.add(listener);

        mOriginalAuthApi.getServiceInfo(accessToken, ourIncludeServiceInfo, ourIncludeServiceInfo, true, composite);
    }

    @Override
    public void getAccount(String msisdn, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.getAccount(msisdn, listener);
    }

    @Override
    public void updateAccount(String msisdn, Boolean orphan, String streetAddress, String city, Boolean defaultLogin, Boolean defaultSettings, String language, Boolean enableLogin, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.updateAccount(msisdn, orphan, streetAddress, city, defaultLogin, defaultSettings, language, enableLogin, listener);
    }

    @Override
    public void unsubscribe(String msisdn, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.unsubscribe(msisdn, listener);
    }

    @Override
    public void changePaidSubscribe(String msisdn, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.changePaidSubscribe(msisdn, listener);
    }

    @Override
    public void downgrade(String msisdn, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.downgrade(msisdn, listener);
    }

    @Override
    public void setDowngradingReservation(String msisdn, boolean reservation, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.setDowngradingReservation(msisdn, reservation, listener);
    }

    @Override
    public void setUnsubscribingReservation(String msisdn, boolean reservation, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.setUnsubscribingReservation(msisdn, reservation, listener);
    }

    @Override
    public void registerAwaiter(String msisdn, String primaryMsisdn, String slotID, String promoCode, String tMobileID, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.registerAwaiter(msisdn, primaryMsisdn, slotID, promoCode, tMobileID, listener);
    }

    @Override
    public void checkNetworkUserInfo(String msisdn, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.checkNetworkUserInfo(msisdn, listener);
    }

    @Override
    public void getNetworkUserInfo(String msisdn, List<String> msisdnList, boolean withSlotID, IListenApiListener<JSONObject> listener) {
        // The caller's withSlotID is not forwarded; the fourth argument is the processor's answer,
        // and it also decides whether the listener is wrapped.
        boolean ourIncludeServiceInfo = needServiceInfo();
        IListenApiListener<JSONObject> ourListener = ourIncludeServiceInfo ? intercept(listener) : listener;
        mOriginalAuthApi.getNetworkUserInfo(msisdn, msisdnList, ourIncludeServiceInfo, ourListener);
    }

    @Override
    public void resumeTrialSuspended(String msisdn, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.resumeTrialSuspended(msisdn, listener);
    }

    @Override
    public void resumeApplePassSuspended(String msisdn, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.resumeApplePassSuspended(msisdn, listener);
    }

    @Override
    public void setMrcConsented(String msisdn, Boolean isMrcMarketingDesired, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.setMrcConsented(msisdn, isMrcMarketingDesired, listener);
    }

    @Override
    public void precheckMSISDN(String accessToken, String phoneNumber, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.precheckMSISDN(accessToken, phoneNumber, listener);
    }

    @Override
    public void verifyGiabSubscription(String addOnId, IListenApiListener<JSONObject> listener) {
        mOriginalAuthApi.verifyGiabSubscription(addOnId, listener);
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, JSONObject json) {
        // Runs for every intercepted response whatever its status, and acts only when the body
        // contains a serviceInfo structure inside result.
        IStructuredStorage serviceInfo = getServiceInfo(json);
        if (serviceInfo == null) return;
        mServiceInfoProcessor.process(serviceInfo);
    }

    /**
     * Goes from the JSON body to result and then to serviceInfo; returns null when either level is
     * missing or reading throws.
     */
    private IStructuredStorage getServiceInfo(JSONObject json) {
        try {
            IStructuredStorage result = getResult(json);
            if (result == null) return null;
            if (!result.isExist("serviceInfo")) return null;
            return result.getStructure("serviceInfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the result structure, or null for a null body, a missing result key, or an exception
     * while reading.
     */
    private IStructuredStorage getResult(JSONObject json) {

        if (json == null) return null;

        IStructuredStorage resultContainer = null;
        try {
            resultContainer = new StructuredStorageJSON(json);
            if (!resultContainer.isExist("result")) return null;
            return resultContainer.getStructure("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
