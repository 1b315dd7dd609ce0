package com.valsaro.metrorbt.domain.components.api.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.foundation.http.RNRequest;
import com.valsaro.metrorbt.foundation.http.RNRequestErrorCode;
import com.valsaro.metrorbt.foundation.http.RNRequestJson;
import com.valsaro.metrorbt.foundation.http.RNResponse;
import com.valsaro.metrorbt.ui.common.UiUtils;
import org.json.JSONObject;

/**
 * Builds and sends the listen and authentication requests. Every public method follows the same
 * order. A null listener ends the call silently. Empty required arguments report
 * ERROR_MISSING_PARAMS. Otherwise the request is executed, and completion reports DONE with the
 * parsed JSON or goes through handleError. An exception thrown while the request is being built is
 * only printed, and the listener is not called.
 */
public class ListenApiImpl implements IListenApi, IAuthenticationApi {
    private static final String DEVICE_TYPE = "ANDROID";
    private static final String NETWORK_TYPE_3G = "3G";
    private static final String NETWORK_TYPE_WIFI = "WIFI";
    private static final String RESOURCE_AUTH_PATH = "/restapi/auth";
    private static final String RESOURCE_ECOMMERCE_PATH = "/restapi/ecommerce";
    private static final String RESOURCE_LEGACY_PATH = "/restapi/legacy";
    private static final String RESOURCE_STORE_PATH = "/restapi/store";
    private static final String RESOURCE_USER_PATH = "/restapi/user";
    private static final String TAG = "ListenApiImpl";

    @Override
    public void checkMSISDN(String msisdn, String mccmnc, boolean includeServiceInfo, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log(TAG, "checkMSISDN()");

            // A null listener ends the call before any validation, so there is nowhere to report
            // an error to.
            if(listener == null) {
                ListenApiUtils.log(TAG, "checkMSISDN(): The request is canceled because the listener is null.");
                return;
            }

            // Both values must be non-empty; if either is empty the request is not sent and only
            // ERROR_MISSING_PARAMS is reported.
            if(ListenApiUtils.isEmptyStringIncluded(msisdn,mccmnc)) {
                ListenApiUtils.log(TAG, "checkMSISDN(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_AUTH_PATH)
                    .append("/checkMSISDN?channel=ANDROID");

            // Each key is put at most once, so every parameter carries a single value even though
            // the multimap allows repeats.
            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
            params.put("mccmnc", mccmnc);
            // The flag is sent as a string produced by getBooleanString, not as a Java boolean.
            params.put("includeServiceInfo", ListenApiUtils.getBooleanString(includeServiceInfo));
            params.put("appBuild", ListenApp.instance().versionCode());
            String registerId = ListenAppConfig.Preference.GCM_REGISTRATION_ID.getValue();
            // deviceNotiId is sent only when a registration id has been stored; otherwise the key
            // is absent from the request.
            if(!TextUtils.isEmpty(registerId)) {
                params.put("deviceNotiId", registerId);
            }
            params.put("deviceType", DEVICE_TYPE);
            // Any network that is not reported as 3G is sent as WIFI, including cases where there
            // is no connection at all.
            if(ListenApp.instance().phone().is3GNetwork()) {
                params.put("networkType", NETWORK_TYPE_3G);
            } else {
                params.put("networkType", NETWORK_TYPE_WIFI);
            }

            RNRequest<JSONObject> request = new RNRequestJson(builder.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                    ListenApiUtils.log(TAG, "checkMSISDN() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, result);
                }

                @Override
                public void onError(RNRequestErrorCode error, String requestUrl, String message) {
                    ListenApiUtils.log(TAG, "checkMSISDN() onError requestUrl = " + requestUrl + " message = " + message);
                    handleErrorWithoutToastMessage(listener, error, requestUrl, message);
                }
            });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These two wrappers fix the toast choice for each call site; the mapping itself lives in
     * handleError.
     */
    private void handleErrorWithoutToastMessage(IListenApiListener<JSONObject> listener, RNRequestErrorCode error, String requestUrl, String message) {
        handleError(listener, error, requestUrl, message, false);
    }
    private void handleErrorWithToastMessage(IListenApiListener<JSONObject> listener, RNRequestErrorCode error, String requestUrl, String message) {
        handleError(listener, error, requestUrl, message, true);
    }

    /**
     * Maps a request error code to one listener status. Codes not listed here fall to the default
     * branch, and the listener gets no callback for them. The toast is shown only when hasToast is
     * set and the app instance and its context are both non-null, so a missing context suppresses
     * the toast but still delivers the status.
     */
    private void handleError(IListenApiListener<JSONObject> listener, RNRequestErrorCode error, String requestUrl, String message, boolean hasToast) {
        if(listener != null) {
            switch(error) {
                case ABORTED:
                case INVALID_SERVER_RESPONSE:
                case INVALID_URL:
                case JSON_EXCEPTION:
                case UNSUPPORTED_ENCODING_EXCEPTION:
                case NOT_DEFINED:
                    if(hasToast && ListenApp.instance() != null && ListenApp.instance().context() != null) {
                        Toast.makeText(ListenApp.instance().context(), R.string.error_network_failure_msg_for_toast, Toast.LENGTH_SHORT).show();
                    }
                    listener.onDoneListenApi(ListenApiStatus.ERROR_NETWORK, null);
                    break;
                case IO_EXCEPTION:
                case CONNECTION_EXCEPTION:
                    // Connection-type failures are split by region. In Korea the caller receives
                    // ERROR_SERVER_CONNECTION and no toast is shown. Everywhere else these
                    // failures report ERROR_NETWORK, with the same optional toast as the other
                    // cases.
                    if(UiUtils.isRegionKorea()) {
                        listener.onDoneListenApi(ListenApiStatus.ERROR_SERVER_CONNECTION, null);
                    } else {
                        if(hasToast && ListenApp.instance() != null && ListenApp.instance().context() != null) {
                            Toast.makeText(ListenApp.instance().context(), R.string.error_network_failure_msg_for_toast, Toast.LENGTH_SHORT).show();
                        }
                        listener.onDoneListenApi(ListenApiStatus.ERROR_NETWORK, null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
	public void getCarrierList(String region, String cc, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log(TAG, "getCarrierList()");

            // This call has no required arguments, so there is no missing-parameter check, only
            // the listener check.
            if(listener == null) {
                ListenApiUtils.log(TAG, "getCarrierList(): The request is canceled because the listener is null.");
                return;
            }

            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl());
            builder.append(RESOURCE_AUTH_PATH);
            builder.append("/carriers?channel=ANDROID");
            // region takes priority over cc, and cc is appended only when region is empty. When
            // both are empty, the URL carries only the channel parameter.
            if (!TextUtils.isEmpty(region)) {
                builder.append("&region=");
                builder.append(region);
            } else if (!TextUtils.isEmpty(cc)) {
                builder.append("&cc=");
                builder.append(cc);
            }

            RNRequest<JSONObject> request = new RNRequestJson(builder.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                    ListenApiUtils.log(TAG, "getCarrierList() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, result);
                }

                @Override
                public void onError(RNRequestErrorCode error, String requestUrl, String message) {
                    ListenApiUtils.log(TAG, "getCarrierList() onError requestUrl = " + requestUrl + " message = " + message);
                    handleErrorWithoutToastMessage(listener, error, requestUrl, message);
                }
            });

            request.setMethod(RNRequest.Method.GET);
            request.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void requestPIN(String msisdn, String carrierId, final IListenApiListener<JSONObject> listener) {
        try {

            ListenApiUtils.log(TAG, "requestPIN()");

            if(listener == null) {
                ListenApiUtils.log(TAG, "requestPIN(): The request is canceled because the listener is null.");
                return;
            }

            if(ListenApiUtils.isEmptyStringIncluded(msisdn, carrierId)) {
                ListenApiUtils.log(TAG, "requestPIN(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_AUTH_PATH)
                    .append("/requestPIN?channel=ANDROID");

            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
            params.put("appBuild", ListenApp.instance().versionCode());
            params.put("carrierId", carrierId);

            RNRequest<JSONObject> request = new RNRequestJson(builder.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                    ListenApiUtils.log(TAG, "requestPIN() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, result);
                }

                @Override
                public void onError(RNRequestErrorCode error, String requestUrl, String message) {
                    ListenApiUtils.log(TAG, "requestPIN() onError requestUrl = " + requestUrl + " message = " + message);
                    // This call and registerAwaiter are the only ones that request a toast on
                    // network failure; every other call reports the status silently.
                    handleErrorWithToastMessage(listener, error, requestUrl, message);
                }
            });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void requestToken(String msisdn, final IListenApiListener<JSONObject> listener) {
        try {

            ListenApiUtils.log(TAG, "requestToken()");

            if(listener == null) {
                ListenApiUtils.log(TAG, "requestToken(): The request is canceled because the listener is null.");
                return;
            }

            if(ListenApiUtils.isEmptyStringIncluded(msisdn)) {
                ListenApiUtils.log(TAG, "requestToken(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // Unlike the other calls here, this one goes to the legacy path rather than the auth
            // path.
            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_LEGACY_PATH)
                    .append("/requestToken?channel=ANDROID");

            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
            params.put("appBuild", ListenApp.instance().versionCode());

            RNRequest<JSONObject> request = new RNRequestJson(builder.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                    ListenApiUtils.log(TAG, "requestToken() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, result);
                }

                @Override
                public void onError(RNRequestErrorCode error, String requestUrl, String message) {
                    ListenApiUtils.log(TAG, "requestToken() onError requestUrl = " + requestUrl + " message = " + message);
                    handleErrorWithoutToastMessage(listener, error, requestUrl, message);
                }
            });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void verifyPIN(String msisdn, String pin, boolean includeServiceInfo, final IListenApiListener<JSONObject> listener) {
        try {

            ListenApiUtils.log(TAG, "verifyPIN()");

            if(listener == null) {
                ListenApiUtils.log(TAG, "verifyPIN(): The request is canceled because the listener is null.");
                return;
            }

            if(ListenApiUtils.isEmptyStringIncluded(msisdn, pin)) {
                ListenApiUtils.log(TAG, "verifyPIN(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_AUTH_PATH)
                    .append("/verifyPIN?channel=ANDROID");

            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
            params.put("pin", pin);
            params.put("includeServiceInfo", ListenApiUtils.getBooleanString(includeServiceInfo));
            params.put("appBuild", ListenApp.instance().versionCode());
            String registerId = ListenAppConfig.Preference.GCM_REGISTRATION_ID.getValue();
            if(!TextUtils.isEmpty(registerId)) {
                params.put("deviceNotiId", registerId);
            }
            params.put("deviceType", DEVICE_TYPE);
            if(ListenApp.instance().phone().is3GNetwork()) {
                params.put("networkType", NETWORK_TYPE_3G);
            } else {
                params.put("networkType", NETWORK_TYPE_WIFI);
            }

            RNRequest<JSONObject> request = new RNRequestJson(builder.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                    ListenApiUtils.log(TAG, "verifyPIN() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, result);
                }

                @Override
                public void onError(RNRequestErrorCode error, String requestUrl, String message) {
                    ListenApiUtils.log(TAG, "verifyPIN() onError requestUrl = " + requestUrl + " message = " + message);
                    handleErrorWithoutToastMessage(listener, error, requestUrl, message);
                }
            });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void subscribe(String msisdn, String authKey, String planId, String purchaseMusicId, boolean is3GAvailable, boolean includeServiceInfo, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log(TAG, "subscribe()");

            // Use the stored legacy subscription data if it is still pending
            if(ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_NEW_DATA.getValue()) {
                ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_NEW_DATA.setValue(false);
                ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.setValue(false);
                // Setting this flag here is what makes the isUpgrading parameter below become true
                // for this request.
                ListenAppConfig.Preference.D2C_LISTEN_IS_UPGRADING.setValue(true);
                msisdn = ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_MSISDN.getValue();
                authKey = ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_AUTH_KEY.getValue();
            }

            if(listener == null) {
                ListenApiUtils.log(TAG, "subscribe(): The request is canceled because the listener is null.");
                return;
            }

            // planId is required here alongside msisdn and authKey, while purchaseMusicId and the
            // stored purchase values are optional.
            if(ListenApiUtils.isEmptyStringIncluded(msisdn, authKey, planId)) {
                ListenApiUtils.log(TAG, "subscribe(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_AUTH_PATH)
                    .append("/subscribe?channel=ANDROID");

            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
            params.put("subscriptionAuthKey", authKey);
            params.put("billingPlanId", planId);
            params.put("includeServiceInfo", ListenApiUtils.getBooleanString(includeServiceInfo));
            params.put("appBuild", ListenApp.instance().versionCode());
            String registerId = ListenAppConfig.Preference.GCM_REGISTRATION_ID.getValue();
            if(!TextUtils.isEmpty(registerId)) {
                params.put("deviceNotiId", registerId);
            }
            params.put("deviceType", DEVICE_TYPE);

            // Each of these referral values is added to the request only when it is non-empty in
            // preferences.
            String refTid = getValueFromPreference("mat_ref_transaction_id");
            String refOfferId = getValueFromPreference("mat_ref_offer_id");
            String refAffId = getValueFromPreference("mat_ref_affilation_id");
            if(!TextUtils.isEmpty(refTid)) params.put("refTid", refTid);
            if(!TextUtils.isEmpty(refOfferId)) params.put("refOfferId", refOfferId);
            if(!TextUtils.isEmpty(refAffId)) params.put("refAffId", refAffId);

            // The campaign product id is sent only when the caller passes a non-empty value.
            if(!TextUtils.isEmpty(purchaseMusicId)) params.put("campaignMusicProductId", purchaseMusicId);
            // GIAB purchase values
            String giabPurchasedToken = ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.getValue();
            if(!TextUtils.isEmpty(giabPurchasedToken)) params.put("giabPurchaseToken", giabPurchasedToken);
            String giabOrderId = ListenAppConfig.Preference.GIAB_PURCHASE_ORDER_ID.getValue();
            if(!TextUtils.isEmpty(giabOrderId)) params.put("giabOrderId", giabOrderId);
            String giabPayload = ListenAppConfig.Preference.GIAB_PURCHASE_PAYLOAD.getValue();
            if(!TextUtils.isEmpty(giabPayload)) params.put("giabPayload", giabPayload);
            String refFrom = ListenAppConfig.Preference.REF_FROM.getValue();
            if(!TextUtils.isEmpty(refFrom)) params.put("refFrom", refFrom);
            // GIAB product string
            String productId = ListenAppConfig.Preference.GIAB_PRODUCT_ID.getValue();
            if(!TextUtils.isEmpty(productId)) params.put("giabProductId", productId);
            // isUpgrading is sent only when true; when false the key is left out of the request
            // rather than sent as false.
            boolean isUpgrading = ListenAppConfig.Preference.D2C_LISTEN_IS_UPGRADING.getValue(false);
            if(isUpgrading) params.put("isUpgrading", isUpgrading);

            // This flag is reset before the request is sent, so it reads false whatever the server
            // later answers.
            ListenAppConfig.Preference.AUTH_IS_3G_USER.setValue(false);

            RNRequest<JSONObject> request = new RNRequestJson(builder.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                    ListenApiUtils.log(TAG, "subscribe() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, result);
                }

                @Override
                public void onError(RNRequestErrorCode error, String requestUrl, String message) {
                    ListenApiUtils.log(TAG, "subscribe() onError requestUrl = " + requestUrl + " message = " + message);
                    handleErrorWithoutToastMessage(listener, error, requestUrl, message);
                }
            });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a string from the shared preferences file named after the package. It returns an empty
     * string both when the key is absent and when the lookup throws, and callers treat empty as
     * "do not send".
     */
    private String getValueFromPreference(String key) {
        try {
            Context context = ListenApp.instance().context();
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return prefs.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
	public void registerAwaiter(String email, String cc2, String carrierId, String carrierName, String region, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log(TAG, "registerAwaiter()");

            if(listener == null) {
                ListenApiUtils.log(TAG, "registerAwaiter(): The request is canceled because the listener is null.");
                return;
            }

            // All five arguments are required; an empty value for any one of them stops the
            // request.
            if(ListenApiUtils.isEmptyStringIncluded(email, cc2, carrierId, carrierName, region)) {
                ListenApiUtils.log(TAG, "registerAwaiter(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_AUTH_PATH)
                    .append("/registerAwaiter?channel=ANDROID");

            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("email", email);
            params.put("cc2", cc2);
            params.put("carrierId", carrierId);
            params.put("carrierName", carrierName);
            params.put("region", region);

            RNRequest<JSONObject> request = new RNRequestJson(builder.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                    ListenApiUtils.log(TAG, "registerAwaiter() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, result);
                }

                @Override
                public void onError(RNRequestErrorCode error, String requestUrl, String message) {
                    ListenApiUtils.log(TAG, "registerAwaiter() onError requestUrl = " + requestUrl + " message = " + message);
                    handleErrorWithToastMessage(listener, error, requestUrl, message);
                }
            });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
