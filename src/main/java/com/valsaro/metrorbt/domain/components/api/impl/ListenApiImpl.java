/*
 * Sends each app-to-server call as one HTTP request and reports the outcome to an
 * IListenApiListener. Request methods return at once on a null listener, report
 * ERROR_MISSING_PARAMS when a value they check is absent, then build a URL from
 * ListenApiUtils.getListenUrl() with channel=ANDROID as the first query value, put POST form
 * values in an ArrayListMultimap, and run an RNRequestJson, or an RNRequestBitmap for images.
 * Success reaches the listener as DONE with the parsed body; failures go through handleError,
 * which maps the error code to a status and may show a toast. Preferences in ListenAppConfig and
 * in a plain SharedPreferences file supply push, purchase and referral values, and subscribe()
 * also changes several of them. An exception while building a request is printed and swallowed,
 * and the listener then gets no callback.
 */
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
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import java.net.URLEncoder;
import java.util.List;
import com.valsaro.metrorbt.domain.components.api.GroupCaller;
import org.json.JSONException;
import android.graphics.Bitmap;
import android.net.Uri;
import com.valsaro.metrorbt.domain.components.api.MusicMeta;
import com.valsaro.metrorbt.domain.components.api.PreviewPlayCountPair;
import com.valsaro.metrorbt.foundation.http.RNRequestBitmap;
import java.util.Date;
import com.valsaro.metrorbt.domain.components.api.StatusPair;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import android.util.Log;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both IListenApi and IAuthenticationApi from one class with no instance fields, only
 * static constants. Calls therefore share no data through the object. Each call keeps its values
 * in locals and in the anonymous OnDoneListener it creates, which captures the caller's listener
 * and, in some methods, the access token used to mask log lines.
 */
public class ListenApiImpl implements IListenApi, IAuthenticationApi {
    /**
     * Used as the deviceType form value by checkMSISDN, verifyPIN and subscribe.
     * getNetworkUserInfo writes the same text as a literal, so changing this constant does not
     * change that method's value.
     */
    private static final String DEVICE_TYPE = "ANDROID";
    /**
     * Sent as networkType when ListenApp's phone reports a 3G network. Whenever is3GNetwork()
     * returns false, NETWORK_TYPE_WIFI is sent instead; there is no third value.
     */
    private static final String NETWORK_TYPE_3G = "3G";
    private static final String NETWORK_TYPE_WIFI = "WIFI";
    /**
     * Prefix for the sign-up and subscription endpoints built by the first group of methods. Later
     * methods under the same resource write "/restapi/auth" as a literal instead, so editing this
     * constant alone moves only some of the auth endpoints.
     */
    private static final String RESOURCE_AUTH_PATH = "/restapi/auth";
    private static final String RESOURCE_ECOMMERCE_PATH = "/restapi/ecommerce";
    /**
     * Only requestToken builds its URL through this prefix.
     */
    private static final String RESOURCE_LEGACY_PATH = "/restapi/legacy";
    private static final String RESOURCE_STORE_PATH = "/restapi/store";
    private static final String RESOURCE_USER_PATH = "/restapi/user";
    /**
     * Log tag for the first group of methods. The later methods pass the literal "ListenApiImpl",
     * which is the same text, so log filters match both.
     */
    private static final String TAG = "ListenApiImpl";

    /**
     * Posts the number check to auth/checkMSISDN. msisdn is reduced to its digits before sending,
     * so "+1 555-0100" goes out as "15550100". Besides the caller's values it sends the app
     * versionCode as appBuild, the stored push registration ID when there is one, the device type,
     * and a network type read at call time. includeServiceInfo is written through
     * getBooleanString. Failures reach the listener without a toast.
     */
    @Override
    public void checkMSISDN(String msisdn, String mccmnc, boolean includeServiceInfo, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log(TAG, "checkMSISDN()");

            // With no listener there is nowhere to deliver a result, so the method returns before
            // validating, building or sending anything. The only trace is the log line.
            if(listener == null) {
                ListenApiUtils.log(TAG, "checkMSISDN(): The request is canceled because the listener is null.");
                return;
            }

            // Both msisdn and mccmnc must be non-empty. The missing-parameter status is delivered
            // directly on the caller's thread, before any request object exists, so a listener may
            // be called back while the caller is still inside this method.
            if(ListenApiUtils.isEmptyStringIncluded(msisdn,mccmnc)) {
                ListenApiUtils.log(TAG, "checkMSISDN(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // The query carries only channel; every other value travels in the POST form built
            // below.
            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_AUTH_PATH)
                    .append("/checkMSISDN?channel=ANDROID");

            // ArrayListMultimap allows several values under one key and keeps them in insertion
            // order. In this method each key gets a single value.
            ListMultimap<String, Object> params = ArrayListMultimap.create();
            // The digit filter runs before sending, so the server never sees separators such as
            // spaces, dashes, brackets or a leading plus sign.
            params.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
            params.put("mccmnc", mccmnc);
            // getBooleanString turns the flag into the text that goes into the form. Other methods
            // use the same helper, so all flags written this way share one format.
            params.put("includeServiceInfo", ListenApiUtils.getBooleanString(includeServiceInfo));
            // appBuild is the installed versionCode, read from the ListenApp singleton each time a
            // request is built.
            params.put("appBuild", ListenApp.instance().versionCode());
            // An empty or absent registration ID leaves deviceNotiId out entirely instead of
            // sending a blank value; TextUtils.isEmpty treats null and "" alike.
            String registerId = ListenAppConfig.Preference.GCM_REGISTRATION_ID.getValue();
            if(!TextUtils.isEmpty(registerId)) {
                params.put("deviceNotiId", registerId);
            }
            params.put("deviceType", DEVICE_TYPE);
            // The network type is sampled once, here, while the request is being built. A network
            // change after this line is not reflected in the form.
            if(ListenApp.instance().phone().is3GNetwork()) {
                params.put("networkType", NETWORK_TYPE_3G);
            } else {
                params.put("networkType", NETWORK_TYPE_WIFI);
            }

            // The anonymous listener captures the final listener parameter. This is why every
            // listener parameter in the class is declared final.
            RNRequest<JSONObject> request = new RNRequestJson(builder.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                    ListenApiUtils.log(TAG, "checkMSISDN() onDone requestUrl = " + requestUrl);
                    // The body parsed by the request layer is handed on with DONE and is not
                    // inspected here. Any result the server encodes inside a successful response
                    // is for the listener to read.
                    listener.onDoneListenApi(ListenApiStatus.DONE, result);
                }

                @Override
                public void onError(RNRequestErrorCode error, String requestUrl, String message) {
                    ListenApiUtils.log(TAG, "checkMSISDN() onError requestUrl = " + requestUrl + " message = " + message);
                    // Uses the silent variant: a failure changes the status given to the listener
                    // but never shows a toast for this endpoint.
                    handleErrorWithoutToastMessage(listener, error, requestUrl, message);
                }
            });

            // Method and form values are set before execute(), so the request starts as a POST
            // with its values in place.
            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            // execute() is the only place the request is started. Nothing in this class keeps a
            // reference to it afterwards, so there is no way to cancel it from here.
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls handleError in its no-toast mode. The choice between this and
     * handleErrorWithToastMessage is fixed per endpoint, not per error.
     */
    private void handleErrorWithoutToastMessage(IListenApiListener<JSONObject> listener, RNRequestErrorCode error, String requestUrl, String message) {
        handleError(listener, error, requestUrl, message, false);
    }
    /**
     * Calls handleError in its toast mode. A toast still appears only for codes and regions where
     * handleError shows one.
     */
    private void handleErrorWithToastMessage(IListenApiListener<JSONObject> listener, RNRequestErrorCode error, String requestUrl, String message) {
        handleError(listener, error, requestUrl, message, true);
    }

    /**
     * Turns an RNRequestErrorCode into the status the listener sees. For example,
     * CONNECTION_EXCEPTION with hasToast true outside Korea shows the short network-failure toast
     * and then delivers ERROR_NETWORK. The same code inside Korea delivers ERROR_SERVER_CONNECTION
     * and shows no toast, whatever hasToast says. requestUrl and message are accepted but not
     * read.
     */
    private void handleError(IListenApiListener<JSONObject> listener, RNRequestErrorCode error, String requestUrl, String message, boolean hasToast) {
        // A null listener means no callback and no toast, whatever the code.
        if(listener != null) {
            switch(error) {
                // These six codes always end in ERROR_NETWORK, in every region.
                case ABORTED:
                case INVALID_SERVER_RESPONSE:
                case INVALID_URL:
                case JSON_EXCEPTION:
                case UNSUPPORTED_ENCODING_EXCEPTION:
                case NOT_DEFINED:
                    // The toast needs hasToast and a non-null app instance with a non-null
                    // context. If either is missing, the status below is still delivered, only
                    // without the toast.
                    if(hasToast && ListenApp.instance() != null && ListenApp.instance().context() != null) {
                        Toast.makeText(ListenApp.instance().context(), R.string.error_network_failure_msg_for_toast, Toast.LENGTH_SHORT).show();
                    }
                    // null is passed as the result for every error status, so listeners must not
                    // read the result unless the status is DONE.
                    listener.onDoneListenApi(ListenApiStatus.ERROR_NETWORK, null);
                    break;
                // I/O and connection failures are the only codes whose outcome depends on region.
                case IO_EXCEPTION:
                case CONNECTION_EXCEPTION:
                    // The Korea branch reports ERROR_SERVER_CONNECTION and never toasts. Other
                    // regions behave exactly like the group above.
                    if(UiUtils.isRegionKorea()) {
                        listener.onDoneListenApi(ListenApiStatus.ERROR_SERVER_CONNECTION, null);
                    } else {
                        if(hasToast && ListenApp.instance() != null && ListenApp.instance().context() != null) {
                            Toast.makeText(ListenApp.instance().context(), R.string.error_network_failure_msg_for_toast, Toast.LENGTH_SHORT).show();
                        }
                        listener.onDoneListenApi(ListenApiStatus.ERROR_NETWORK, null);
                    }
                    break;
                // Any code not listed above lands here: no status is delivered and no toast is
                // shown.
                default:
                    break;
            }
        }
    }

    /**
     * GETs auth/carriers with no required argument. region takes precedence over cc: region "EU"
     * with cc "DE" yields "&region=EU" only, and both empty yields just channel=ANDROID. Both
     * values are appended as given. Failures reach the listener without a toast.
     */
    @Override
	public void getCarrierList(String region, String cc, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log(TAG, "getCarrierList()");

            if(listener == null) {
                ListenApiUtils.log(TAG, "getCarrierList(): The request is canceled because the listener is null.");
                return;
            }

            // This URL is built step by step rather than chained, but the result has the same form
            // as in the other methods.
            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl());
            builder.append(RESOURCE_AUTH_PATH);
            builder.append("/carriers?channel=ANDROID");
            // The else-if makes the two filters exclusive; cc is consulted only when region is
            // null or empty.
            if (!TextUtils.isEmpty(region)) {
                builder.append("&region=");
                builder.append(region);
            } else if (!TextUtils.isEmpty(cc)) {
                builder.append("&cc=");
                builder.append(cc);
            }

            // There is no form for this GET; every value sits in the query string built above.
            RNRequest<JSONObject> request = new RNRequestJson(builder.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                    ListenApiUtils.log(TAG, "getCarrierList() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, result);
                }

                @Override
                public void onError(RNRequestErrorCode error, String requestUrl, String message) {
                    ListenApiUtils.log(TAG, "getCarrierList() onError requestUrl = " + requestUrl + " message = " + message);
                    // Carrier lookup failures stay silent for the user.
                    handleErrorWithoutToastMessage(listener, error, requestUrl, message);
                }
            });

            // GET without setParams: the request carries no body values.
            request.setMethod(RNRequest.Method.GET);
            request.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs auth/requestPIN with the digits of msisdn, appBuild and carrierId. Unlike checkMSISDN
     * it sends no device, network or registration fields. Its failures use the toast variant, so
     * the user may see the network-failure toast.
     */
    @Override
	public void requestPIN(String msisdn, String carrierId, final IListenApiListener<JSONObject> listener) {
        try {

            ListenApiUtils.log(TAG, "requestPIN()");

            if(listener == null) {
                ListenApiUtils.log(TAG, "requestPIN(): The request is canceled because the listener is null.");
                return;
            }

            // msisdn and carrierId must both be non-empty; appBuild is added by the method itself.
            if(ListenApiUtils.isEmptyStringIncluded(msisdn, carrierId)) {
                ListenApiUtils.log(TAG, "requestPIN(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // The PIN request lives under the same auth prefix as checkMSISDN and verifyPIN.
            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_AUTH_PATH)
                    .append("/requestPIN?channel=ANDROID");

            // Form order is msisdn, appBuild, carrierId; the multimap keeps that insertion order.
            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
            // versionCode is read from the ListenApp singleton, so the app instance must exist
            // before this call; otherwise the resulting exception ends in the catch below with no
            // callback.
            params.put("appBuild", ListenApp.instance().versionCode());
            // carrierId is sent as given, with no digit filtering.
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
                    // PIN request failures use the toast variant, unlike the neighbouring auth
                    // calls.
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

    /**
     * The only call under the legacy resource path. It posts the digits of msisdn and appBuild to
     * legacy/requestToken and reports failures without a toast.
     */
    @Override
	public void requestToken(String msisdn, final IListenApiListener<JSONObject> listener) {
        try {

            ListenApiUtils.log(TAG, "requestToken()");

            if(listener == null) {
                ListenApiUtils.log(TAG, "requestToken(): The request is canceled because the listener is null.");
                return;
            }

            // isEmptyStringIncluded accepts any number of strings, here just one.
            if(ListenApiUtils.isEmptyStringIncluded(msisdn)) {
                ListenApiUtils.log(TAG, "requestToken(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // RESOURCE_LEGACY_PATH is the prefix here, not the auth prefix.
            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_LEGACY_PATH)
                    .append("/requestToken?channel=ANDROID");

            ListMultimap<String, Object> params = ArrayListMultimap.create();
            // The same digit filter as the auth calls, so formatted and unformatted numbers
            // produce one request.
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
                    // No toast on failure for this call.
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
     * POSTs auth/verifyPIN. Besides the digits of msisdn and the pin, it sends includeServiceInfo
     * and the same device block as checkMSISDN: appBuild, optional deviceNotiId, deviceType and
     * networkType. The two methods build that block independently, so editing one leaves the other
     * as it was.
     */
    @Override
	public void verifyPIN(String msisdn, String pin, boolean includeServiceInfo, final IListenApiListener<JSONObject> listener) {
        try {

            ListenApiUtils.log(TAG, "verifyPIN()");

            if(listener == null) {
                ListenApiUtils.log(TAG, "verifyPIN(): The request is canceled because the listener is null.");
                return;
            }

            // msisdn and pin must both be non-empty before anything is sent.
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
            // The pin is sent exactly as given, without the digit filtering applied to msisdn.
            params.put("pin", pin);
            // Written through getBooleanString, like the other flags sent by the auth calls.
            params.put("includeServiceInfo", ListenApiUtils.getBooleanString(includeServiceInfo));
            params.put("appBuild", ListenApp.instance().versionCode());
            // Re-read from preferences on every call, so a registration ID stored after app start
            // is picked up by the next verification.
            String registerId = ListenAppConfig.Preference.GCM_REGISTRATION_ID.getValue();
            if(!TextUtils.isEmpty(registerId)) {
                params.put("deviceNotiId", registerId);
            }
            params.put("deviceType", DEVICE_TYPE);
            // Same 3G test as checkMSISDN, evaluated when the request is built.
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

    /**
     * POSTs auth/subscribe. Required values are msisdn, authKey and planId, checked after the
     * pending legacy data may have replaced the first two. The form also collects three
     * attribution values from a plain SharedPreferences file, the stored in-app purchase values
     * and referral source from ListenAppConfig, and an isUpgrading flag. An optional entry is left
     * out whenever its value is empty.
     */
    @Override
	public void subscribe(String msisdn, String authKey, String planId, String purchaseMusicId, boolean is3GAvailable, boolean includeServiceInfo, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log(TAG, "subscribe()");

            // Use the stored legacy subscription data if it is still pending
            if(ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_NEW_DATA.getValue()) {
                // The pending flag is cleared first, so the stored legacy msisdn and key are not
                // reused by a later call unless the flag is set again. D2C_LISTEN_IS_UPGRADING is
                // set true here and read further down to add isUpgrading to this same request.
                ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_NEW_DATA.setValue(false);
                ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.setValue(false);
                ListenAppConfig.Preference.D2C_LISTEN_IS_UPGRADING.setValue(true);
                // The caller's msisdn and authKey are discarded in favour of the stored ones
                // whenever the pending flag was set.
                msisdn = ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_MSISDN.getValue();
                authKey = ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_AUTH_KEY.getValue();
            }

            // This check comes after the legacy block, so even a call with a null listener
            // consumes the pending legacy data and flips the three flags before returning.
            if(listener == null) {
                ListenApiUtils.log(TAG, "subscribe(): The request is canceled because the listener is null.");
                return;
            }

            // Validated after the legacy override, so stored values can satisfy the check even
            // when the caller passed empty ones.
            if(ListenApiUtils.isEmptyStringIncluded(msisdn, authKey, planId)) {
                ListenApiUtils.log(TAG, "subscribe(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // Same auth prefix and channel query as the other sign-up calls.
            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_AUTH_PATH)
                    .append("/subscribe?channel=ANDROID");

            // Only msisdn is digit-filtered; authKey and planId are sent as given.
            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
            // The caller's authKey is sent under the form name subscriptionAuthKey, and planId
            // under billingPlanId.
            params.put("subscriptionAuthKey", authKey);
            params.put("billingPlanId", planId);
            params.put("includeServiceInfo", ListenApiUtils.getBooleanString(includeServiceInfo));
            params.put("appBuild", ListenApp.instance().versionCode());
            String registerId = ListenAppConfig.Preference.GCM_REGISTRATION_ID.getValue();
            if(!TextUtils.isEmpty(registerId)) {
                params.put("deviceNotiId", registerId);
            }
            params.put("deviceType", DEVICE_TYPE);

            // These three come from the SharedPreferences file named after the package, not from
            // ListenAppConfig. A missing key reads as "" and is then skipped below.
            String refTid = getValueFromPreference("mat_ref_transaction_id");
            String refOfferId = getValueFromPreference("mat_ref_offer_id");
            String refAffId = getValueFromPreference("mat_ref_affilation_id");
            // Each attribution value is added only when non-empty, so a fresh install without them
            // sends none of the three keys.
            if(!TextUtils.isEmpty(refTid)) params.put("refTid", refTid);
            if(!TextUtils.isEmpty(refOfferId)) params.put("refOfferId", refOfferId);
            if(!TextUtils.isEmpty(refAffId)) params.put("refAffId", refAffId);

            // The music product id is optional and goes out as campaignMusicProductId.
            if(!TextUtils.isEmpty(purchaseMusicId)) params.put("campaignMusicProductId", purchaseMusicId);
            // GIAB purchase values
            String giabPurchasedToken = ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.getValue();
            if(!TextUtils.isEmpty(giabPurchasedToken)) params.put("giabPurchaseToken", giabPurchasedToken);
            String giabOrderId = ListenAppConfig.Preference.GIAB_PURCHASE_ORDER_ID.getValue();
            if(!TextUtils.isEmpty(giabOrderId)) params.put("giabOrderId", giabOrderId);
            String giabPayload = ListenAppConfig.Preference.GIAB_PURCHASE_PAYLOAD.getValue();
            if(!TextUtils.isEmpty(giabPayload)) params.put("giabPayload", giabPayload);
            // The same stored REF_FROM value is appended to getCampaignBillingPlan's query, so
            // both calls report one source.
            String refFrom = ListenAppConfig.Preference.REF_FROM.getValue();
            if(!TextUtils.isEmpty(refFrom)) params.put("refFrom", refFrom);
            // GIAB product string
            String productId = ListenAppConfig.Preference.GIAB_PRODUCT_ID.getValue();
            // The product id is read separately from the other purchase values and sent as
            // giabProductId when non-empty.
            if(!TextUtils.isEmpty(productId)) params.put("giabProductId", productId);
            // Read with false as default. Because the key is only added when true, this method
            // never sends isUpgrading=false. The value is put as a Boolean object rather than
            // through getBooleanString.
            boolean isUpgrading = ListenAppConfig.Preference.D2C_LISTEN_IS_UPGRADING.getValue(false);
            if(isUpgrading) params.put("isUpgrading", isUpgrading);

            // Cleared before the request goes out, whatever result later comes back.
            ListenAppConfig.Preference.AUTH_IS_3G_USER.setValue(false);

            // Subscription failures stay silent for the user, like the other sign-up steps except
            // requestPIN and registerAwaiter.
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
     * Reads a string from the SharedPreferences file whose name equals the package name. A missing
     * key gives "". Any exception, such as a null app instance or context, is printed and also
     * gives "", so callers only need an isEmpty test and never see null from this method.
     */
    private String getValueFromPreference(String key) {
        try {
            Context context = ListenApp.instance().context();
            // MODE_PRIVATE with the package name selects the app's own file; the name must match
            // wherever these keys are written.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // The "" default means a missing key cannot be told apart from a stored empty string.
            return prefs.getString(key, "");
        } catch (Exception e) {
            // The stack trace is printed and execution falls through to the empty result below.
            e.printStackTrace();
        }
        // Reached only after an exception.
        return "";
    }

    /**
     * POSTs auth/registerAwaiter with email, cc2, carrierId, carrierName and region, all five
     * required and none transformed. Failures use the toast variant.
     */
    @Override
	public void registerAwaiter(String email, String cc2, String carrierId, String carrierName, String region, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log(TAG, "registerAwaiter()");

            if(listener == null) {
                ListenApiUtils.log(TAG, "registerAwaiter(): The request is canceled because the listener is null.");
                return;
            }

            // All five values must be non-empty; one empty value, for example carrierName, stops
            // the call with ERROR_MISSING_PARAMS.
            if(ListenApiUtils.isEmptyStringIncluded(email, cc2, carrierId, carrierName, region)) {
                ListenApiUtils.log(TAG, "registerAwaiter(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder builder = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append(RESOURCE_AUTH_PATH)
                    .append("/registerAwaiter?channel=ANDROID");

            // The five values go into the form under their own names, in argument order.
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
                    // Failures may show the toast, unlike most sign-up calls.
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

	/**
	 * Checks the network user info.
	 * - It's a GET API. (/restapi/auth/checkNetworkUserInfo)
	 * - The request is always sent over http.
	 *
	 * @param seed Seed value, sent URL-encoded in the query
	 * @param listener Callback listener for the response or error messages from server
	 */
	@Override
	public void checkNetworkUserInfo(String seed, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "checkNetworkUserInfo()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "checkNetworkUserInfo(): The request is canceled because the listener is null.");
				return;
			}

			// seed is the only required value.
			if(ListenApiUtils.isEmptyStringIncluded(seed)) {
				ListenApiUtils.log("ListenApiImpl", "registerAwaiter(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			// Unlike most query values in this class, seed is percent-encoded with URLEncoder in
			// UTF-8, which turns spaces into "+"; for example "a b&c" becomes "a+b%26c".
			StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/auth").append("/checkNetworkUserInfo?channel=ANDROID")
					.append("&seed=").append(URLEncoder.encode(seed, "utf-8"));

            String url = sb.toString();
            if(url.startsWith("https")) {
                url = url.replace("https", "http");
            }

            // Addresses on a 192.168 network use port 8080 instead of 8181.
            if(url.contains("192.168")) {
                url = url.replace("8181", "8080");
            }

            // The request uses the adjusted url string, not the builder, so both replacements
            // above take effect.
            RNRequest<JSONObject> request = new RNRequestJson(url, new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
                    ListenApiUtils.log("ListenApiImpl", "checkNetworkUserInfo() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
                }

                @Override
                public void onError(RNRequestErrorCode code, String requestUrl, String message) {
                    ListenApiUtils.log("ListenApiImpl", "checkNetworkUserInfo() onError requestUrl = " + requestUrl + " message = " + message);
                    // Failures use the toast variant.
                    handleErrorWithToastMessage(listener, code, requestUrl, message);
                }
            });
            request.setMethod(RNRequest.Method.GET);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the network user info.
     * - It's a POST API. (/restapi/auth/getNetworkUserInfo)
     * - Optional fields are not sent when they are empty.
     *
     * @param userId MSISDN of the subscriber. (optional)
     * @param carrierIdList Carrier ids sent in the current request
     * @param isToGetServiceInformation true if service information should be included or false
     * @param listener Callback listener for the response or error messages from server
     */
    @Override
    public void getNetworkUserInfo(String userId, List<String> carrierIdList, boolean isToGetServiceInformation, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "getNetworkUserInfo()");
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "getNetworkUserInfo(): The request is canceled because the listener is null.");
                return;
            }

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/auth").append("/getNetworkUserInfo?channel=ANDROID");

            // Declared final but used only before the request is built; the callbacks do not read
            // it.
            final ListMultimap<String, Object> params = ArrayListMultimap.create();
			params.put("appBuild", ListenApp.instance().versionCode());
			// Stored as a Boolean object, while most other methods pass getBooleanString's result.
			// How it is written on the wire depends on how RNRequest encodes values.
			params.put("includeServiceInfo", isToGetServiceInformation);
			params.put("deviceType", "ANDROID");

            // userId is sent as given. Unlike the msisdn fields of other methods, it does not pass
            // through getOnlyNumberFromMsisdn.
            if (!TextUtils.isEmpty(userId)) {
                params.put("msisdn", userId);
            }

            // Each carrier id becomes its own carrierIdList entry under the same key, in list
            // order; ["10","20"] adds two entries. A null or empty list adds none.
            if (carrierIdList != null && carrierIdList.size() > 0) {
                for (String carrierId : carrierIdList) {
                    params.put("carrierIdList", carrierId);
                }
            }
			// Same optional deviceNotiId as the auth calls, read through the IStringPreference
			// interface type.
			com.valsaro.metrorbt.foundation.preference.IStringPreference userPreference = ListenAppConfig.Preference.GCM_REGISTRATION_ID;
			String getUserPreference = userPreference.getValue();
			if (!TextUtils.isEmpty(getUserPreference)) {
				params.put("deviceNotiId", getUserPreference);
			}
            RNRequest<JSONObject> request = new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
                public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
                    ListenApiUtils.log("ListenApiImpl", "getNetworkUserInfo() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
                }

                @Override
                public void onError(RNRequestErrorCode code, String requestUrl, String message) {
                    ListenApiUtils.log("ListenApiImpl", "getNetworkUserInfo() onError requestUrl = " + requestUrl + " message = " + message);
                    // Failures use the toast variant.
                    handleErrorWithToastMessage(listener, code, requestUrl, message);
                }
            });
            // POST with every value in the form; the query holds only channel.
            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Resumes a suspended Apple pass.
     * - It's a GET API. (/restapi/user/resumeApplePassSuspended)
     *
     * @param accessToken Access token of the user
     * @param listener Callback listener for the response or error messages from server
     */
    @Override
    public void resumeApplePassSuspended(String accessToken, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "resumeApplePassSuspended()");
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "resumeApplePassSuspended(): The request is canceled because the listener is null.");
                return;
            }

            // Only the access token is required; it is the whole input of this GET.
            if(ListenApiUtils.isEmptyStringIncluded(accessToken)) {
                ListenApiUtils.log("ListenApiImpl", "resumeApplePassSuspended(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // The token is appended to the query as given.
            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/user").append("/resumeApplePassSuspended?channel=ANDROID")
                .append("&accessToken=").append(accessToken);

            RNRequest<JSONObject> request = new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
            	   @Override
                   public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
                    ListenApiUtils.log("ListenApiImpl", "setMrcConsented() onDone requestUrl = " + requestUrl);
                       listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
                   }

                   @Override
                   public void onError(RNRequestErrorCode code, String requestUrl, String message) {
                    ListenApiUtils.log("ListenApiImpl", "setMrcConsented() onError requestUrl = " + requestUrl + " message = " + message);
                    // Failures reach the listener without a toast.
                    handleErrorWithoutToastMessage(listener, code, requestUrl, message);
                   }
               });
               request.setMethod(RNRequest.Method.GET);
               request.execute();
           } catch (Exception e) {
               e.printStackTrace();
           }
	}

	/**
     * Sets whether the user gave MRC consent.
     * For example, the sent information looks like mrcConsented=true/false.
     * It's a POST API. (/restapi/user/setMrcConsented)
     *
     * @param accessToken Access token of the user
     * @param mrcConsented True if user gave consent to MRC. Otherwise false; null is sent as false.
     * @param listener Callback listener for the response or error messages from server
     */
    @Override
	public void setMrcConsented(String accessToken, Boolean mrcConsented, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "setMrcConsented()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "setMrcConsented(): The request is canceled because the listener is null.");
				return;
			}

			if(ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "setMrcConsented(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			// The token goes in the query while the consent flag goes in the POST form.
			StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/user").append("/setMrcConsented?channel=ANDROID")
					.append("&accessToken=").append(accessToken);

			// Declared final although it is used only before the request is built.
			final ListMultimap<String, Object> params = ArrayListMultimap.create();
			if(mrcConsented != null) {
                params.put("mrcConsented", ListenApiUtils.getBooleanString(mrcConsented.booleanValue()));
            } else {
                params.put("mrcConsented", ListenApiUtils.getBooleanString(false));
            }

			RNRequest<JSONObject> request = new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "setMrcConsented() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
				}

				@Override
				public void onError(RNRequestErrorCode code, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "setMrcConsented() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithoutToastMessage(listener, code, requestUrl, message);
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
     * Requests a payload of the given type for an MSISDN.
     * - It's a GET API. (/restapi/auth/requestPayload)
     *
     * @param payloadType Type of the requested payload
     * @param userId MSISDN(required); only its digits are sent
     * @param listener Callback listener for the response or error messages from server
     */
    @Override
    public void requestPayload(final PayloadType payloadType, String userId, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "requestPayload()");
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "requestPayload(): The request is canceled because the listener is null.");
                return;
            }

            // payloadType is checked on its own because isEmptyStringIncluded takes strings. A
            // null type would otherwise fail at toString() below, end in the catch, and leave the
            // listener without a callback.
            if(payloadType == null) {
                ListenApiUtils.log("ListenApiImpl", "requestPayload(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
            }

            // Checked after the type, so a null type is reported first when both are missing.
            if(ListenApiUtils.isEmptyStringIncluded(userId)) {
                ListenApiUtils.log("ListenApiImpl", "requestPayload(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
            }

            // Both values go into the query of this GET: payloadType through its toString(), the
            // msisdn as digits only, so "(555) 0100" becomes "5550100".
            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/auth").append("/requestPayload?channel=ANDROID")
                .append("&payloadType=").append(payloadType.toString())
                .append("&msisdn=").append(getOnlyNumberFromMsisdn(userId));

            RNRequest<JSONObject> request = new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
                    ListenApiUtils.log("ListenApiImpl", "requestPayload() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
                }

                @Override
                public void onError(RNRequestErrorCode code, String requestUrl, String message) {
                    ListenApiUtils.log("ListenApiImpl", "requestPayload() onError requestUrl = " + requestUrl + " message = " + message);
                    handleErrorWithoutToastMessage(listener, code, requestUrl, message);
                }
            });
            // No form values: a GET with everything in the query.
            request.setMethod(RNRequest.Method.GET);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prechecks an MSISDN.
     * - It's a POST API. (/restapi/auth/precheckMSISDN)
     *
     * @param userId MSISDN(required); only its digits are sent
     * @param carrierId Carrier id that corresponds to the userId (required)
     * @param listener Callback listener for the response or error messages from server
     */
    @Override
    public void precheckMSISDN(String userId, String carrierId, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "precheckMSISDN()");
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "precheckMSISDN(): The request is canceled because the listener is null.");
                return;
            }

            if(ListenApiUtils.isEmptyStringIncluded(userId, carrierId)) {
                ListenApiUtils.log("ListenApiImpl", "precheckMSISDN(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
            }

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/auth").append("/precheckMSISDN?channel=ANDROID");

            // msisdn is digit-filtered, carrierId is sent as given, and appBuild is added.
            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            // Same digit filter as the other auth calls, so a formatted number is sent as digits
            // only.
            params.put("msisdn", getOnlyNumberFromMsisdn(userId));
            params.put("carrierId", carrierId);
            params.put("appBuild", ListenApp.instance().versionCode());

            RNRequest<JSONObject> request = new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
                    ListenApiUtils.log("ListenApiImpl", "precheckMSISDN() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
                }

                @Override
                public void onError(RNRequestErrorCode code, String requestUrl, String message) {
                    ListenApiUtils.log("ListenApiImpl", "precheckMSISDN() onError requestUrl = " + requestUrl + " message = " + message);
                    // Errors reach the listener without a toast.
                    handleErrorWithoutToastMessage(listener, code, requestUrl, message);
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
	 * GETs auth/verifyGiabSubscription with only the access token. The stored purchase values that
	 * subscribe and the verifyPurchased calls post are not sent here. Errors reach the listener
	 * without a toast.
	 */
	@Override
	public void verifyGiabSubscription(String accessToken, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "verifyGiabSubscription()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "verifyGiabSubscription(): The request is canceled because the listener is null.");
				return;
			}

			// The token is the only input and must be non-empty.
			if(ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "verifyGiabSubscription(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			// The token travels in the query string, not in a form.
			StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/auth").append("/verifyGiabSubscription?channel=ANDROID")
					.append("&accessToken=").append(accessToken);

			RNRequest<JSONObject> request = new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "verifyGiabSubscription() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
				}

				@Override
				public void onError(RNRequestErrorCode code, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "verifyGiabSubscription() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithoutToastMessage(listener, code, requestUrl, message);
				}
			});
            request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records a trace event with a GET to user/addEventTraceLog. The token, event type and event
	 * source are required and appended to the query as given. Failures are delivered without a
	 * toast.
	 */
	@Override
	public void addEventTraceLog(String accessToken, String traceEventType, String traceEventSource, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "addEventTraceLog()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "addEventTraceLog(): The request is canceled because the listener is null.");
				return;
			}

			// All three values must be non-empty; an empty source alone stops the call.
			if(ListenApiUtils.isEmptyStringIncluded(accessToken, traceEventType, traceEventSource)) {
				ListenApiUtils.log("ListenApiImpl", "addEventTraceLog(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			// Query order is token, type, source; no form is built.
			StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/user").append("/addEventTraceLog?channel=ANDROID")
					.append("&accessToken=").append(accessToken)
					.append("&traceEventType=").append(traceEventType)
					.append("&traceEventSource=").append(traceEventSource);

			RNRequest<JSONObject> request = new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "addEventTraceLog() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
				}

				@Override
				public void onError(RNRequestErrorCode code, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "addEventTraceLog() onError requestUrl = " + requestUrl + " message = " + message);
					// A failed trace log shows no toast.
					handleErrorWithoutToastMessage(listener, code, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GETs user/specialEvent for one eventType. setSpecialEvent POSTs to the same path, so the
	 * HTTP method is what tells the two calls apart on that URL.
	 */
	@Override
	public void getSpecialEvent(String accessToken, String eventType,
			final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getSpecialEvent()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getSpecialEvent(): The request is canceled because the listener is null.");
				return;
			}

			// Token and eventType are required.
			if(ListenApiUtils.isEmptyStringIncluded(accessToken, eventType)) {
				ListenApiUtils.log("ListenApiImpl", "getSpecialEvent(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			// Both values go into the query as given.
			StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/user").append("/specialEvent?channel=ANDROID")
					.append("&accessToken=").append(accessToken)
					.append("&eventType=").append(eventType);

			RNRequest<JSONObject> request = new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getSpecialEvent() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
				}

				@Override
				public void onError(RNRequestErrorCode code, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getSpecialEvent() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, code, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs to the same specialEvent path that getSpecialEvent reads. eventType travels twice: in
	 * the query as eventItemType and in the form as eventType. eventItemId is not validated and
	 * goes into the form as given. The two enable flags are written through getBooleanString.
	 */
	@Override
	public void setSpecialEvent(String accessToken, String eventType, String eventItemId, boolean eventToneEnabled, boolean eventStatusEnabled,
								final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "setSpecialEvent()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "setSpecialEvent(): The request is canceled because the listener is null.");
				return;
			}

			// Only the token and eventType are checked; eventItemId may be empty.
			if(ListenApiUtils.isEmptyStringIncluded(accessToken, eventType)) {
				ListenApiUtils.log("ListenApiImpl", "setSpecialEvent(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			// The query names the value eventItemType, while the form below uses eventType for the
			// same argument.
			StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/user").append("/specialEvent?channel=ANDROID")
					.append("&accessToken=").append(accessToken)
					.append("&eventItemType=").append(eventType);

			// Form order is eventType, eventItemId, then the two flags.
			final ListMultimap<String, Object> params = ArrayListMultimap.create();
			params.put("eventType", eventType);
			// An empty or null eventItemId is passed on unchanged, since it is not checked above.
			params.put("eventItemId", eventItemId);
			params.put("eventToneEnabled", ListenApiUtils.getBooleanString(eventToneEnabled));
			params.put("eventStatusEnabled", ListenApiUtils.getBooleanString(eventStatusEnabled));

			RNRequest<JSONObject> request = new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getSpecialEvent() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
				}

				@Override
				public void onError(RNRequestErrorCode code, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getSpecialEvent() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, code, requestUrl, message);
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
	 * GETs user/group with only the token. No group id is sent; the response covers the groups the
	 * server returns for that account.
	 */
	@Override
	public void getGroup(String accessToken, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getGroup()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getGroup(): The request is canceled because the listener is null.");
				return;
			}
			// The token is the only required input.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "getGroup(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/user");
			strUrl.append("/group?channel=ANDROID&accessToken=");
			strUrl.append(accessToken);//accessToken
			// 2. make 'listener'
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "getGroup() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "getGroup() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, errorMsg);
				}
			});
			// 3. set method and execute
			rnRequest.setMethod(RNRequest.Method.GET);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * POSTs user/group/createGroup. Only the token is required; name, callers, tone lists and
	 * shuffle flags are optional. Each list element becomes its own repeated form entry and null
	 * elements are dropped, while the three shuffle Booleans are always sent, null becoming false.
	 * For example, toneIdList ["t1", null, "t2"] adds toneId=t1 and toneId=t2.
	 */
	@Override
	public void createGroup(String accessToken, String name, List<GroupCaller> callerList,
			List<String> toneIdList, Boolean shuffleActivated, List<String> statusToneIdList,
			Boolean shuffleStatusToneActivated, List<String> ugcToneIdList, Boolean shuffleUgcToneActivated,
			final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "createGroup()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "createGroup(): The request is canceled because the listener is null.");
				return;
			}
			// Only the token is checked; an empty group name is allowed and simply left out.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "createGroup(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/user");
			strUrl.append("/group/createGroup?channel=ANDROID&accessToken=");
			strUrl.append(accessToken);//accessToken
			// 2. set 'params'
			ListMultimap<String, Object> params = ArrayListMultimap.create();
			// An empty name leaves the key out of the form rather than sending "".
			if (!TextUtils.isEmpty(name)) {
				params.put("name", name);
			}
			// 3. add each caller as a json string
			if (callerList != null) {
				// Each GroupCaller becomes one callerSet entry holding a JSON object with the
				// caller's digits-only msisdn and name, such as
				// {"msisdn":"5550100","name":"Work"}.
				for (GroupCaller caller : callerList) {
					params.put("callerSet", getJsonStringForGroupCaller(caller));
				}
			}
			// 4. set the tone ids and shuffle flags
			if (toneIdList != null) {
				// Null ids are skipped, and duplicates are kept because the multimap stores each
				// put.
				for (String toneId : toneIdList) {
					if (toneId != null) {
						params.put("toneId", toneId);
					}
				}
			}
			if (statusToneIdList != null) {
				for (String statusToneId : statusToneIdList) {
					if (statusToneId != null) {
						params.put("statusToneId", statusToneId);
					}
				}
			}
			if (ugcToneIdList != null) {
				for (String ugcToneId : ugcToneIdList) {
					if (ugcToneId != null) {
						params.put("ugcToneId", ugcToneId);
					}
				}
			}
			// The three shuffle flags are always present, so the request carries an explicit false
			// rather than a missing key.
			if (shuffleActivated != null) {
				params.put("shuffleActivated", shuffleActivated);
			} else {
				params.put("shuffleActivated", false);
			}
			if (shuffleStatusToneActivated != null) {
				params.put("shuffleStatusToneActivated", shuffleStatusToneActivated);
			} else {
				params.put("shuffleStatusToneActivated", false);
			}
			if (shuffleUgcToneActivated != null) {
				params.put("shuffleUgcToneActivated", shuffleUgcToneActivated);
			} else {
				params.put("shuffleUgcToneActivated", false);
			}
			// 5. make 'listener' and execute
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "createGroup() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "createGroup() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, errorMsg);
				}
			});
			// POST: the token is in the query, all group content in the form.
			rnRequest.setMethod(RNRequest.Method.POST);
			rnRequest.setParams(params);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the same form as createGroup plus an optional groupId and POSTs it to
	 * user/group/updateGroup. groupId is not among the checked values; when empty it is simply
	 * left out of the form.
	 */
	@Override
	public void updateGroup(String accessToken, String groupId, String name, List<GroupCaller> callerList,
			List<String> toneIdList, Boolean shuffleActivated, List<String> statusToneIdList,
			Boolean shuffleStatusToneActivated, List<String> ugcToneIdList, Boolean shuffleUgcToneActivated,
			final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "updateGroup()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "updateGroup(): The request is canceled because the listener is null.");
				return;
			}
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "updateGroup(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/user");
			strUrl.append("/group/updateGroup?channel=ANDROID&accessToken=");
			strUrl.append(accessToken);//accessToken
			// 2. set 'params'
			ListMultimap<String, Object> params = ArrayListMultimap.create();
			// groupId goes first in the form, followed by the same fields createGroup sends.
			if (!TextUtils.isEmpty(groupId)) {
				params.put("groupId", groupId);
			}
			// As in createGroup, an empty name is omitted rather than sent as "".
			if (!TextUtils.isEmpty(name)) {
				params.put("name", name);
			}
			// 3. add each caller as a json string
			if (callerList != null) {
				for (GroupCaller caller : callerList) {
					params.put("callerSet", getJsonStringForGroupCaller(caller));
				}
			}
			// 4. set the tone ids and shuffle flags
			if (toneIdList != null) {
				for (String toneId : toneIdList) {
					if (toneId != null) {
						params.put("toneId", toneId);
					}
				}
			}
			if (statusToneIdList != null) {
				for (String statusToneId : statusToneIdList) {
					if (statusToneId != null) {
						params.put("statusToneId", statusToneId);
					}
				}
			}
			if (ugcToneIdList != null) {
				for (String ugcToneId : ugcToneIdList) {
					if (ugcToneId != null) {
						params.put("ugcToneId", ugcToneId);
					}
				}
			}
			if (shuffleActivated != null) {
				params.put("shuffleActivated", shuffleActivated);
			} else {
				params.put("shuffleActivated", false);
			}
			if (shuffleStatusToneActivated != null) {
				params.put("shuffleStatusToneActivated", shuffleStatusToneActivated);
			} else {
				params.put("shuffleStatusToneActivated", false);
			}
			if (shuffleUgcToneActivated != null) {
				params.put("shuffleUgcToneActivated", shuffleUgcToneActivated);
			} else {
				params.put("shuffleUgcToneActivated", false);
			}
			// 5. make 'listener' and execute
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "updateGroup() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "updateGroup() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, errorMsg);
				}
			});
			rnRequest.setMethod(RNRequest.Method.POST);
			rnRequest.setParams(params);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * POSTs user/group/deleteGroup with groupId in the form. Only the token is checked, so an
	 * empty groupId yields a request with an empty form.
	 */
	@Override
	public void deleteGroup(String accessToken, String groupId, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "deleteGroup()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "deleteGroup(): The request is canceled because the listener is null.");
				return;
			}
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "deleteGroup(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/user");
			strUrl.append("/group/deleteGroup?channel=ANDROID&accessToken=");
			strUrl.append(accessToken);//accessToken
			// 2. set 'params'
			ListMultimap<String, Object> params = ArrayListMultimap.create();
			// groupId is the only form value this call can carry.
			if (!TextUtils.isEmpty(groupId)) {
				params.put("groupId", groupId);
			}
			// 3. make 'listener' and execute
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "deleteGroup() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "deleteGroup() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, errorMsg);
				}
			});
			rnRequest.setMethod(RNRequest.Method.POST);
			rnRequest.setParams(params);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns one caller into a compact JSON string; the msisdn passes through
	 * getOnlyNumberFromMsisdn first. A JSONException is logged and yields null.
	 */
	private String getJsonStringForGroupCaller(GroupCaller caller) {
		try {
			JSONObject callerParam = new JSONObject();
			// A null or empty msisdn becomes "", since the digit filter returns "" for those.
			callerParam.put("msisdn", getOnlyNumberFromMsisdn(caller.getMsisdn()));
			callerParam.put("name", caller.getName());
			return callerParam.toString();
		} catch (JSONException e) {
			ListenApiUtils.log("ListenApiImpl", "getJsonStringForGroupCaller() JSONException");
		}
		// Reached only after a JSONException.
		return null;
	}

	/**
	 * GETs user/serviceinfo with the token, three include flags and appBuild, all in the query.
	 * With flags true, false, true the query ends in includeGenericInfo, includeSpecialStoreInfo
	 * and includeUserInfo carrying getBooleanString's text for true, false and true, followed by
	 * appBuild=versionCode.
	 */
	@Override
	public void getServiceInfo(String accessToken, boolean reqGenericInfo, boolean reqSpecialStore,
			boolean reqUserInfo, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getServiceInfo()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getServiceInfo(): The request is canceled because the listener is null.");
				return;
			}
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "getServiceInfo(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/user");
			strUrl.append("/serviceinfo?channel=ANDROID&accessToken=");
			strUrl.append(accessToken);//accessToken
			// Each flag is written through getBooleanString, so the format matches the form flags
			// of the POST calls.
			strUrl.append("&includeGenericInfo=");
			strUrl.append(ListenApiUtils.getBooleanString(reqGenericInfo));
			strUrl.append("&includeSpecialStoreInfo=");
			strUrl.append(ListenApiUtils.getBooleanString(reqSpecialStore));
			strUrl.append("&includeUserInfo=");
			strUrl.append(ListenApiUtils.getBooleanString(reqUserInfo));
			strUrl.append("&appBuild=");
			// appBuild is the last query value.
			strUrl.append(ListenApp.instance().versionCode());//appBuild
			// 2. make 'listener'
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "getServiceInfo() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "getServiceInfo() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, errorMsg);
				}
			});
			// 3. set method and execute
			rnRequest.setMethod(RNRequest.Method.GET);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * GETs store/category. productType is required and leads the query; categoryId and
	 * billingPlanType are appended only when non-empty, in that order. No access token is sent.
	 */
	@Override
	public void getCategory(String productType, String categoryId, String billingPlanType,
			final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getCategory()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getCategory(): The request is canceled because the listener is null.");
				return;
			}
			// productType is the only required value.
			if (ListenApiUtils.isEmptyStringIncluded(productType)) {
				ListenApiUtils.log("ListenApiImpl", "getCategory(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/store");
			strUrl.append("/category?channel=ANDROID&productType=");
			strUrl.append(productType);
			// With categoryId "c1" and an empty plan type, the query ends in
			// "&productType=<type>&categoryId=c1".
			if (!TextUtils.isEmpty(categoryId)) {
				strUrl.append("&categoryId=");
				strUrl.append(categoryId);
			}
			if (!TextUtils.isEmpty(billingPlanType)) {
				strUrl.append("&billingPlanType=");
				strUrl.append(billingPlanType);
			}
			// 2. make 'listener'
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "getCategory() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "getCategory() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, errorMsg);
				}
			});
			// 3. set method and execute
			rnRequest.setMethod(RNRequest.Method.GET);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * GETs store/generic with nothing beyond channel; only a null listener stops it. Failures use
	 * the toast variant.
	 */
	@Override
	public void getGenericInfo(final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getGenericInfo()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getGenericInfo(): The request is canceled because the listener is null.");
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/store");
			strUrl.append("/generic?channel=ANDROID");
			// 2. make 'listener'
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "getGenericInfo() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "getGenericInfo() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, errorMsg);
				}
			});
			// 3. set method and execute
			rnRequest.setMethod(RNRequest.Method.GET);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * GETs store/notices with offset and limit formatted into the path: offset 20 and limit 10
	 * give "/notices?channel=ANDROID&offset=20&limit=10". The values are not range-checked, so
	 * zero or negative numbers are passed on.
	 */
	@Override
	public void getNoticeList(int offset, int limit, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getNoticeList()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getNoticeList(): The request is canceled because the listener is null.");
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/store");
			// String.valueOf keeps the %s placeholders fed with strings.
			String params = String.format("/notices?channel=ANDROID&offset=%s&limit=%s",
					String.valueOf(offset), String.valueOf(limit));
			strUrl.append(params);
			// 2. make 'listener'
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					// Logs the whole response body as well as the URL, or "" when the body is
					// null.
					ListenApiUtils.log("ListenApiImpl", "getNoticeList() onDone requestUrl = " + requestUrl +
							" returnObj = " + (object == null ? "" : object.toString()));
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "getNoticeList() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, errorMsg);
				}
			});
			// 3. set method and execute
			rnRequest.setMethod(RNRequest.Method.GET);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * GETs store/category/products. productType and categoryId are required; offset, limit and
	 * ascending always go in, and orderBy is appended as sorting only when non-empty. For example
	 * ("TONE","c1",0,20,"",true) gives productType=TONE&categoryId=c1&offset=0&limit=20 followed
	 * by ascending in getBooleanString's form.
	 */
	@Override
	public void getToneProductList(String productType, String categoryId, int offset,
			int limit, String orderBy, boolean accsending,
			final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getToneProductList()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getToneProductList(): The request is canceled because the listener is null.");
				return;
			}
			// Both the product type and the category must be non-empty.
			if (ListenApiUtils.isEmptyStringIncluded(productType, categoryId)) {
				ListenApiUtils.log("ListenApiImpl", "getToneProductList(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/store");
			// All five values are formatted into the path in one step; the accsending argument
			// feeds the ascending query name.
			String params = String.format("/category/products?channel=ANDROID&productType=%s&categoryId=%s&offset=%s&limit=%s&ascending=%s",
					productType, categoryId, String.valueOf(offset), String.valueOf(limit),
					ListenApiUtils.getBooleanString(accsending));
			strUrl.append(params);
			// The orderBy argument is sent under the query name sorting.
			if (!TextUtils.isEmpty(orderBy)) {
				strUrl.append("&sorting=");
				strUrl.append(orderBy);
			}
			// 2. make 'listener'
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "getToneProductList() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "getToneProductList() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, errorMsg);
				}
			});
			// 3. set method and execute
			rnRequest.setMethod(RNRequest.Method.GET);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same query shape as getToneProductList, but against store/category/category-products. The
	 * two are built separately, so changing the query of one leaves the other untouched.
	 */
	@Override
	public void getTopToneProductList(final String productType, final String categoryId, final int offset, final int limit, final String sorting, final boolean ascending,
			final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getTopToneProductList()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getTopToneProductList(): The request is canceled because the listener is null.");
				return;
			}
			// productType and categoryId are required, as in getToneProductList.
			if(ListenApiUtils.isEmptyStringIncluded(productType, categoryId)) {
				ListenApiUtils.log("ListenApiImpl", "getTopToneProductList(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append(String.format("/category/category-products?channel=ANDROID&productType=%s&categoryId=%s&offset=%s&limit=%s&ascending=%s", productType, categoryId, String.valueOf(offset), String.valueOf(limit), ListenApiUtils.getBooleanString(ascending)));
			if(!TextUtils.isEmpty(sorting)) {
				query.append("&sorting=").append(sorting);
			}
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getTopToneProductList() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getTopToneProductList() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GETs store/search. keyword alone is encoded with Uri.encode, which turns a space into %20,
	 * so "rain song" becomes "rain%20song"; productType, sorting and billingPlanType go in as
	 * given. productType and keyword are required.
	 */
	@Override
	public void search(final String productType, final String billingPlanType, final String keyword, final int offset, final int limit, final String sorting, final boolean ascending, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "search()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "search(): The request is canceled because the listener is null.");
				return;
			}
			// An empty keyword stops the call before any request is built.
			if(ListenApiUtils.isEmptyStringIncluded(productType, keyword)) {
				ListenApiUtils.log("ListenApiImpl", "search(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append(String.format("/search?channel=ANDROID&productType=%s&keyword=%s&offset=%s&limit=%s&ascending=%s", productType, Uri.encode(keyword), String.valueOf(offset), String.valueOf(limit), ListenApiUtils.getBooleanString(ascending)));
			// sorting and then billingPlanType are appended only when non-empty.
			if(!TextUtils.isEmpty(sorting)) {
				query.append("&sorting=").append(sorting);
			}
			// The plan type narrows the search only when supplied.
			if(!TextUtils.isEmpty(billingPlanType)) {
				query.append("&billingPlanType=").append(billingPlanType);
			}
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "search() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "search() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs store/searchByMusicMeta with one musicMetaSet JSON entry per MusicMeta that has both a
	 * title and an artist; entries missing either are skipped. An empty list passes the null check
	 * and sends a form holding at most billingPlanType.
	 */
	@Override
	public void searchByMusicMeta(final String accessToken, final String billingPlanType, final List<MusicMeta> musicMetaList, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta(): The request is canceled because the listener is null.");
				return;
			}
			// The list is required to be non-null, but it may be empty.
			if(ListenApiUtils.isEmptyStringIncluded(accessToken) || musicMetaList == null) {
				ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			//STEP 2. Sets http parameters and Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append("/searchByMusicMeta?channel=ANDROID&accessToken=")
					.append(accessToken);
			// Declared final but used only before the request is built.
			final ListMultimap<String, Object> paramMap = ArrayListMultimap.create();
			// Reused across iterations. The isEmpty test below also drops the null that
			// getJsonStringForMusicMeta returns on failure.
			String musicMetaJsonString = null;
			for(MusicMeta musicMeta : musicMetaList) {
				// Both fields must be non-null; an empty string still counts as present here.
				if(musicMeta.getTitle() != null && musicMeta.getArtist() != null) {
					musicMetaJsonString = getJsonStringForMusicMeta(musicMeta.getTitle(), musicMeta.getArtist());
					if(!TextUtils.isEmpty(musicMetaJsonString)) {
						paramMap.put("musicMetaSet", musicMetaJsonString);
					}
				}
			}
			// The plan type sits in the form next to the JSON entries, not in the query.
			if(!TextUtils.isEmpty(billingPlanType)) {
				paramMap.put("billingPlanType", billingPlanType);
			}
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "searchByMusicMeta() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			request.setParams(paramMap);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a JSON string holding title and artist, as searchByMusicMeta sends them; returns null
	 * if org.json rejects a value.
	 */
	private String getJsonStringForMusicMeta(String title, String artist) {
		String musicMetaJsonString = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("title", title);
			jsonObject.put("artist", artist);
			musicMetaJsonString = jsonObject.toString();
		} catch(JSONException e) {
			ListenApiUtils.log("ListenApiImpl", "getJsonStringForMusicMeta() JSONException");
		}
		// null here means the JSON could not be built.
		return musicMetaJsonString;
	}

	/**
	 * Builds a JSON string holding playCount and productId: 3 and "p7" become an object with
	 * playCount 3 and productId "p7". On JSONException the error is logged and null is returned.
	 */
	private String getJsonStringForPreviewPlayCount(int count, String productId) {
		String musicMetaJsonString = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("playCount", count);
			jsonObject.put("productId", productId);
			musicMetaJsonString = jsonObject.toString();
		} catch(JSONException e) {
			ListenApiUtils.log("ListenApiImpl", "getJsonStringForMusicMeta() JSONException");
		}
		return musicMetaJsonString;
	}
	/**
	 * GETs store/billingPlanList. region is required, so the later isEmpty test always passes and
	 * region always follows channel. baseBillingPlanType goes out as billingPlanType and
	 * serviceBillingType under its own name. For example ("US","BASIC","") gives
	 * "/billingPlanList?channel=ANDROID&region=US&billingPlanType=BASIC".
	 */
	@Override
	public void getBillingPlanList(final String region, final String baseBillingPlanType, final String serviceBillingType, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getBillingPlanList()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getBillingPlanList(): The request is canceled because the listener is null.");
				return;
			}
			// region is the only required value.
			if(ListenApiUtils.isEmptyStringIncluded(region)) {
				ListenApiUtils.log("ListenApiImpl", "getBillingPlanList(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store");
			// The base path; the region branch below replaces it with one that includes the
			// region.
			String queryString = "/billingPlanList?channel=ANDROID";
			// Always true after the check above, so the query always carries region.
			if(!TextUtils.isEmpty(region)) {
				queryString = "/billingPlanList?channel=ANDROID&region=" + region;
			}
			if(!TextUtils.isEmpty(baseBillingPlanType)) {
				queryString += "&billingPlanType=" + baseBillingPlanType;
			}
			if(!TextUtils.isEmpty(serviceBillingType)) {
				queryString += "&serviceBillingType=" + serviceBillingType;
			}
			query.append(queryString);
			// The full query is logged before the request is made.
			ListenApiUtils.log("ListenApiImpl", "getBillingPlanList() query = " + query.toString());
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getBillingPlanList() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getBillingPlanList() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GETs store/getCampaignBillingPlan. region, campaignKeyType and campaignKey are required.
	 * musicTitle and musicArtist go out as musicSearchTitle and musicSearchArtist, and the stored
	 * REF_FROM value as refFrom, each only when non-empty.
	 */
	@Override
	public void getCampaignBillingPlan(final String region, final String campaignKeyType, final String campaignKey, final String musicTitle, final String musicArtist, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan(): The request is canceled because the listener is null.");
				return;
			}
			// Three values are required; the music fields are optional.
			if(ListenApiUtils.isEmptyStringIncluded(region, campaignKeyType, campaignKey)) {
				ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store");
			// Replaced below by the region form, which the check above makes certain.
			String queryString = "/getCampaignBillingPlan?channel=ANDROID";
			if(!TextUtils.isEmpty(region)) {
				queryString = "/getCampaignBillingPlan?channel=ANDROID&region=" + region;
			}
			if(!TextUtils.isEmpty(campaignKeyType)) {
				queryString += "&campaignKeyType=" + campaignKeyType;
			}
			if(!TextUtils.isEmpty(campaignKey)) {
				queryString += "&campaignKey=" + campaignKey;
			}
			if(!TextUtils.isEmpty(musicTitle)) {
				queryString += "&musicSearchTitle=" + musicTitle;
			}
			if(!TextUtils.isEmpty(musicArtist)) {
				queryString += "&musicSearchArtist=" + musicArtist;
			}
			// refFrom is read from preferences at call time, the same value subscribe posts.
			String refFrom = ListenAppConfig.Preference.REF_FROM.getValue();
			if(!TextUtils.isEmpty(refFrom)) {
				queryString += "&refFrom=" + refFrom;
			}
			query.append(queryString);
			ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan() query = " + query.toString());
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getCampaignBillingPlan() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as getBillingPlanList, against store/getOriginalDefaultBillingPlan. region is
	 * required and baseBillingPlanType is sent as billingPlanType when present; there is no
	 * serviceBillingType.
	 */
	@Override
	public void getOriginalDefaultBillingPlan(final String region, final String baseBillingPlanType, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan(): The request is canceled because the listener is null.");
				return;
			}
			if(ListenApiUtils.isEmptyStringIncluded(region)) {
				ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store");
			String queryString = "/getOriginalDefaultBillingPlan?channel=ANDROID";
			if(!TextUtils.isEmpty(region)) {
				queryString = "/getOriginalDefaultBillingPlan?channel=ANDROID&region=" + region;
			}
			if(!TextUtils.isEmpty(baseBillingPlanType)) {
				queryString += "&billingPlanType=" + baseBillingPlanType;
			}
			query.append(queryString);
			ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan() query = " + query.toString());
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getOriginalDefaultBillingPlan() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs store/addPreviewPlayCount with one previewPlayCountSet JSON entry per pair. No token
	 * is sent, and failures reach the listener without a toast. An empty list still sends a
	 * request, with an empty form.
	 */
	@Override
	public void addPreviewPlayCount(final List<PreviewPlayCountPair> previewPlayCountList, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount(): The request is canceled because the listener is null.");
				return;
			}
			// Only a null list is rejected; an empty list passes.
			if(previewPlayCountList == null) {
				ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			//STEP 2. Sets http parameters and Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append("/addPreviewPlayCount?channel=ANDROID");
			final ListMultimap<String, Object> paramMap = ArrayListMultimap.create();
			String previewJsonString = null;
			// Each pair becomes one previewPlayCountSet entry, kept in list order by the multimap.
			for(PreviewPlayCountPair previewPlayCount : previewPlayCountList) {
				previewJsonString = getJsonStringForPreviewPlayCount(previewPlayCount.getPlayCount(), previewPlayCount.getProductId());
				if(!TextUtils.isEmpty(previewJsonString)) {
					paramMap.put("previewPlayCountSet", previewJsonString);
				}
			}
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "addPreviewPlayCount() onError requestUrl = " + requestUrl + " message = " + message);
					// Failed play-count reports show no toast.
					handleErrorWithoutToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			request.setParams(paramMap);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GETs store/product for one productType and productId pair. The _t value is the current time
	 * in epoch milliseconds, so calls made a millisecond or more apart do not share a URL.
	 */
	@Override
	public void product(final String productType, final String productId, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "product()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "product(): The request is canceled because the listener is null.");
				return;
			}
			if(ListenApiUtils.isEmptyStringIncluded(productType, productId)) {
				ListenApiUtils.log("ListenApiImpl", "product(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP 2. Sets http parameters and Sends a http request.
			StringBuilder query = new StringBuilder(ListenApiUtils.getListenUrl())
					.append("/restapi/store")
					.append("/product?channel=ANDROID&_t=").append((new Date()).getTime())
					.append("&channel=ANDROID")
					.append("&productType=").append(productType)
					.append("&productId=").append(productId);
			RNRequest<JSONObject> request = new RNRequestJson(query.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override public void onDone(String requestUrl, JSONObject jsonObject, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "product() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, jsonObject);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "product() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches imageUrl as a Bitmap through RNRequestBitmap. The URL is used exactly as given, not
	 * built from getListenUrl(). Every error code becomes ERROR_NETWORK with a null bitmap and no
	 * toast, without passing through handleError and its region rule.
	 */
	@Override
	public void getImage(String imageUrl, final IListenApiListener<Bitmap> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getImage()");
			if(listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getImage(): The request is canceled because the listener is null.");
				return;
			}
			if(ListenApiUtils.isEmptyStringIncluded(imageUrl)) {
				ListenApiUtils.log("ListenApiImpl", "getImage(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			//STEP2. Returns a bitmap.
			RNRequest<Bitmap> request = new RNRequestBitmap(imageUrl, new RNRequest.OnDoneListener<Bitmap>() {
				@Override public void onDone(String requestUrl, Bitmap bitmap, RNResponse response) {
					ListenApiUtils.log("ListenApiImpl", "getImage() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, bitmap);
				}
				@Override public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "getImage() onError requestUrl = " + requestUrl + " message = " + message);
					// No toast and no region split: the error code is logged only through the
					// message and otherwise ignored.
					listener.onDoneListenApi(ListenApiStatus.ERROR_NETWORK, null);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Upgrades the billing plan.
     *
     * @param accessToken access token of the user
     * @param billingPlanType billing plan type
     * @param billingPlanId billing plan id
     * @param listener receives the result
     */
    @Override
    public void upgradeBillingPlan(String accessToken, String billingPlanType, String billingPlanId, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "upgradeBillingPlan()");

            //if listener is null, should not call api. Just cancel.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "upgradeBillingPlan(): The request is canceled because the listener is null.");
                return;
            }

            //if parameter is not valid, need to send an error code to the listener as done.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken, billingPlanType, billingPlanId)){
                ListenApiUtils.log("ListenApiImpl", "upgradeBillingPlan(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // The token goes in the query of ecommerce/upgradeBillingPlan; plan type and id go in
            // the POST form. All three values must be non-empty.
            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/ecommerce");
            sb.append("/upgradeBillingPlan");
            sb.append("?channel=");
            sb.append("ANDROID");
            sb.append("&accessToken=");
            sb.append(accessToken);

            // The plan type and id are sent as given, without validation of their content.
            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("billingPlanType", billingPlanType);
            params.put("billingPlanId", billingPlanId);

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "upgradeBillingPlan() onDone requestUrl = " + url);
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "upgradeBillingPlan() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * POSTs ecommerce/purchase with the token in the query and productType and productId in the
     * form; all three must be non-empty. Failures use the toast variant.
     */
    @Override
    public void purchase(String accessToken, String productType, String productId, final IListenApiListener<JSONObject> listener) {
        try{
            ListenApiUtils.log("ListenApiImpl", "purchase()");

            //if listener is null, should not call api. Just cancel.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "purchase(): The request is canceled because the listener is null.");
                return;
            }

            //if parameter is not valid, need to send an error code to the listener as done.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken, productType, productId)){
                ListenApiUtils.log("ListenApiImpl", "purchase(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/ecommerce");
            sb.append("/purchase");
            sb.append("?channel=");
            sb.append("ANDROID");
            sb.append("&accessToken=");
            sb.append(accessToken);

            // The form holds the product type and id only.
            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("productType", productType);
            params.put("productId", productId);

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "purchase() onDone requestUrl = " + url);
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "purchase() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * GETs ecommerce/history with every value formatted into one query string. For example, offset
     * 0, limit 30 and all three flags true give offset=0&limit=30 followed by the three include
     * flags in getBooleanString's form.
     */
    @Override
    public void history(String accessToken, int offset, int limit, boolean includeMonthlyCharge, boolean includeCreditPurchase, boolean includeStatusPurchase, boolean isExternal, final IListenApiListener<JSONObject> listener) {
        try{
            ListenApiUtils.log("ListenApiImpl", "history()");

            //if listener is null, should not call api. Just cancel.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "history(): The request is canceled because the listener is null.");
                return;
            }

            //if parameter is not valid, need to send an error code to the listener as done.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken)){
                ListenApiUtils.log("ListenApiImpl", "history(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // The resource path is appended in two steps before the formatted query.
            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/ecommerce");
            sb.append("/history");
            // The seven placeholders are filled in order: channel, token, offset, limit and the
            // three flags.
            sb.append(String.format("?channel=%s&accessToken=%s&offset=%s&limit=%s&includeMonthlyCharge=%s&includeCreditPurchase=%s&includeStatusPurchase=%s",
                    "ANDROID",
                    accessToken,
                    String.valueOf(offset),
                    String.valueOf(limit),
                    ListenApiUtils.getBooleanString(includeMonthlyCharge),
                    ListenApiUtils.getBooleanString(includeCreditPurchase),
                    ListenApiUtils.getBooleanString(includeStatusPurchase)));

            // The complete URL is logged before the request is made.
            ListenApiUtils.log("ListenApiImpl", "history() query = " + sb.toString());

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "history() onDone requestUrl = " + url);
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "history() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            request.setMethod(RNRequest.Method.GET);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * POSTs ecommerce/inviteFriend. The friend's number goes in the form as friendMsisdn, reduced
     * to digits, so "555-0100" is sent as "5550100".
     */
    @Override
    public void inviteFriend(String accessToken, String msisdn, final IListenApiListener<JSONObject> listener) {
        try{
            ListenApiUtils.log("ListenApiImpl", "inviteFriend()");

            //if listener is null, should not call api. Just cancel.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "inviteFriend(): The request is canceled because the listener is null.");
                return;
            }

            //if parameter is not valid, need to send an error code to the listener as done.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken, msisdn)){
                ListenApiUtils.log("ListenApiImpl", "inviteFriend(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/ecommerce");
            sb.append("/inviteFriend");
            sb.append("?channel=");
            sb.append("ANDROID");
            sb.append("&accessToken=");
            sb.append(accessToken);

            ListMultimap<String, Object> params = ArrayListMultimap.create();
            // The friend's number is stored under friendMsisdn, not msisdn.
            params.put("friendMsisdn", getOnlyNumberFromMsisdn(msisdn));

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "inviteFriend() onDone requestUrl = " + url);
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "inviteFriend() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * GETs user/account for the token's owner. updateAccount POSTs to the same path, so the HTTP
     * method separates reading from updating.
     */
    @Override
    public void getAccount(String accessToken, final IListenApiListener<JSONObject> listener) {
        try{
            ListenApiUtils.log("ListenApiImpl", "getAccount()");

            //if listener is null, should not call api. Just cancel.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "getAccount(): The request is canceled because the listener is null.");
                return;
            }

            //if parameter is not valid, need to send an error code to the listener as done.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken)){
                ListenApiUtils.log("ListenApiImpl", "getAccount(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // The URL is assembled piece by piece, ending in the token.
            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/account");
            sb.append("?channel=");
            sb.append("ANDROID");
            sb.append("&accessToken=");
            sb.append(accessToken);

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "getAccount() onDone requestUrl = " + url);
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "getAccount() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            request.setMethod(RNRequest.Method.GET);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * POSTs user/autoholiday, the path getAutoHoliday reads with GET. Each StatusPair in the three
     * lists becomes one JSON entry with key and on, stored under holidaySet, peopleSet or
     * groupSet. A null list adds nothing, and an entry whose JSON cannot be built is skipped.
     */
    @Override
    public void updateAutoHoliday(String accessToken, List<StatusPair> holidayList, List<StatusPair> peopleList, List<StatusPair> groupList, final IListenApiListener<JSONObject> listener) {
        try{
            ListenApiUtils.log("ListenApiImpl", "updateAutoHoliday()");

            //if listener is null, should not call api. Just cancel.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "updateAutoHoliday(): The request is canceled because the listener is null.");
                return;
            }

            //if parameter is not valid, need to send an error code to the listener as done.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken)){
                ListenApiUtils.log("ListenApiImpl", "updateAutoHoliday(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/autoholiday");
            sb.append("?channel=");
            sb.append("ANDROID");
            sb.append("&accessToken=");
            sb.append(accessToken);

            ListMultimap<String, Object> params = ArrayListMultimap.create();

            // For example, holidayList [(k1,true),(k2,false)] adds two holidaySet entries, the
            // second with on=false.
            if (holidayList != null) {
                for (StatusPair statusItem : holidayList) {
                    String setString = getJsonStringForSet(statusItem.getKey(), statusItem.isOn());
                    if (!TextUtils.isEmpty(setString)){
                        params.put("holidaySet", setString);
                    }
                }
            }

            // People entries go under peopleSet, the same key updateStatusProfile uses for its
            // people list.
            if (peopleList != null) {
                for (StatusPair statusItem : peopleList) {
                    String setString = getJsonStringForSet(statusItem.getKey(), statusItem.isOn());
                    if (!TextUtils.isEmpty(setString)){
                        params.put("peopleSet", setString);
                    }
                }
            }

            // Group entries go under groupSet.
            if (groupList != null) {
                for (StatusPair statusItem : groupList) {
                    String setString = getJsonStringForSet(statusItem.getKey(), statusItem.isOn());
                    if (!TextUtils.isEmpty(setString)){
                        params.put("groupSet", setString);
                    }
                }
            }

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "updateAutoHoliday() onDone requestUrl = " + url);
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "updateAutoHoliday() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shared by updateAutoHoliday and updateStatusProfile: turns a key and flag into a JSON string
     * such as {"key":"g1","on":false}. A JSONException is logged and yields null, which both
     * callers drop with an isEmpty test.
     */
    private String getJsonStringForSet(String key, boolean isOn) {
        try {
            JSONObject json = new JSONObject();
            json.put("key", key);
            // The flag is boxed so it is stored as a JSON boolean.
            json.put("on", Boolean.valueOf(isOn));
            return json.toString();
        } catch (JSONException e) {
            ListenApiUtils.log("ListenApiImpl", "getJsonStringForMusicMeta() JSONException");
        }

        // Reached only after a JSONException.
        return null;
    }

    /**
     * POSTs user/people, the path getPeopleProfile reads with GET. defaultToneType is optional;
     * the three tone lists send one entry per non-null id under defaultToneId, statusToneId and
     * ugcToneId; the three shuffle Booleans are always sent, null meaning false. peopleMsisdnSet
     * becomes peopleOrderSet entries in list order, each reduced to digits.
     */
    @Override
    public void updatePeopleProfile(String accessToken, String defaultToneType, List<String> defaultToneIds, Boolean defaultTone_shuffle, List<String> statusToneIds, Boolean statusTone_shuffle, List<String> ugcToneIds, Boolean ugcTone_shuffle, List<String> peopleMsisdnSet, final IListenApiListener<JSONObject> listener) {
        try{
            ListenApiUtils.log("ListenApiImpl", "updatePeopleProfile()");

            //if listener is null, should not call api. Just cancel.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "updatePeopleProfile(): The request is canceled because the listener is null.");
                return;
            }

            //if parameter is not valid, need to send an error code to the listener as done.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken)){
                ListenApiUtils.log("ListenApiImpl", "updatePeopleProfile(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/people");
            sb.append("?channel=");
            sb.append("ANDROID");
            sb.append("&accessToken=");
            sb.append(accessToken);

            ListMultimap<String, Object> params = ArrayListMultimap.create();
            // An empty default tone type is left out of the form.
            if (!TextUtils.isEmpty(defaultToneType)) {
                params.put("defaultToneType", defaultToneType);
            }

            // Default tone ids use the key defaultToneId, not the toneId key of the group and slot
            // calls.
            if (defaultToneIds != null) {
                for (String toneId : defaultToneIds) {
                    if (toneId != null){
                        params.put("defaultToneId", toneId);
                    }
                }
            }

            if (statusToneIds != null) {
                for (String toneId : statusToneIds) {
                    if (toneId != null){
                        params.put("statusToneId", toneId);
                    }
                }
            }

            if (ugcToneIds != null) {
                for (String toneId : ugcToneIds) {
                    if (toneId != null){
                        params.put("ugcToneId", toneId);
                    }
                }
            }

            // defaultTone_shuffle goes out under shuffleActivated, the key createGroup and the
            // slot calls use for their main tone list.
            if (defaultTone_shuffle != null) {
                params.put("shuffleActivated", defaultTone_shuffle);
            } else {
                params.put("shuffleActivated", false);
            }

            if (statusTone_shuffle != null) {
                params.put("shuffleStatusToneActivated", statusTone_shuffle);
            } else {
                params.put("shuffleStatusToneActivated", false);
            }

            if (ugcTone_shuffle != null) {
                params.put("shuffleUgcToneActivated", ugcTone_shuffle);
            } else {
                params.put("shuffleUgcToneActivated", false);
            }

            // The multimap keeps list order, so peopleOrderSet entries follow the input:
            // ["555-0101","555-0102"] sends 5550101 then 5550102.
            if (peopleMsisdnSet != null) {
                for (String msisdn : peopleMsisdnSet) {
                        if (msisdn != null){
                            params.put("peopleOrderSet", getOnlyNumberFromMsisdn(msisdn));
                        }
                }
            }

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "updatePeopleProfile() onDone requestUrl = " + url);
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "updatePeopleProfile() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * GETs user/autoholiday with only the token; it reads what updateAutoHoliday writes.
     */
    @Override
    public void getAutoHoliday(String accessToken, final IListenApiListener<JSONObject> listener) {
        try{
            ListenApiUtils.log("ListenApiImpl", "getAutoHoliday()");

            //if listener is null, should not call api. Just cancel.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "getAutoHoliday(): The request is canceled because the listener is null.");
                return;
            }

            //if parameter is not valid, need to send an error code to the listener as done.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken)){
                ListenApiUtils.log("ListenApiImpl", "getAutoHoliday(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/autoholiday");
            sb.append("?channel=");
            sb.append("ANDROID");
            sb.append("&accessToken=");
            sb.append(accessToken);

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "getAutoHoliday() onDone requestUrl = " + url);
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "getAutoHoliday() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            request.setMethod(RNRequest.Method.GET);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * GETs user/mytones. accessToken and productType are required; offset, limit and ascending are
     * always present and sorting only when non-empty. Each ToneType adds its own toneTypeList
     * query value through toString(), so toneTypes [A, B] append "&toneTypeList=A&toneTypeList=B".
     * A null or empty list adds none.
     */
    @Override
    public void getMyToneList(String accessToken, String productType, List<ToneType> toneTypes, int offset, int limit, String sortingStr, boolean ascending, final IListenApiListener<JSONObject> listener) {
        try{
            ListenApiUtils.log("ListenApiImpl", "getMyToneList()");

            //if listener is null, should not call api. Just cancel.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "getMyToneList(): The request is canceled because the listener is null.");
                return;
            }

            //if parameter is not valid, need to send an error code to the listener as done.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken, productType)){
                ListenApiUtils.log("ListenApiImpl", "getMyToneList(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/mytones");
            sb.append(String.format("?channel=%s&accessToken=%s&productType=%s&offset=%s&limit=%s&ascending=%s",
                    "ANDROID",
                    accessToken,
                    productType,
                    String.valueOf(offset),
                    String.valueOf(limit),
                    ListenApiUtils.getBooleanString(ascending)));

            // An empty sorting value leaves the key out of the query.
            if (sortingStr != null && !TextUtils.isEmpty(sortingStr)) {
                sb.append("&sorting=");
                sb.append(sortingStr);
            }

            // The tone type filter is repeated once per entry.
            if (toneTypes != null && toneTypes.size() > 0) {

                for (ToneType toneType : toneTypes) {
                    // Each type repeats the same query name, in list order.
                    sb.append("&toneTypeList=");
                    sb.append(toneType.toString());
                }

            }

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "getMyToneList() onDone requestUrl = " + url);
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "getMyToneList() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            request.setMethod(RNRequest.Method.GET);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * POSTs user/mytones/delete with toneType and toneId in the form; all three values are
     * required. Its log lines pass the URL through maskToken, so the token shows as ***.
     * handleError receives the raw URL but does not read it.
     */
    @Override
    public void deleteMyTone(final String accessToken, final String toneType, final String toneId,
                             final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "deleteMyTone()");

            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "deleteMyTone(): The request is canceled because the listener is null.");
                return;
            }

            // All three values must be non-empty.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken, toneType, toneId)) {
                ListenApiUtils.log("ListenApiImpl", "deleteMyTone(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            // The token is appended directly after the fixed path and query start.
            sb.append("/mytones/delete?channel=ANDROID&accessToken=").append(accessToken);

            // Form holds only the type and the id of the tone.
            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("toneType", toneType);
            params.put("toneId", toneId);

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            // Logs the masked URL.
                            ListenApiUtils.log("ListenApiImpl", "deleteMyTone() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "deleteMyTone() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            // The unmasked URL goes to handleError, which does not log or read it.
                            handleErrorWithToastMessage(listener, errCode, requestUrl, errMsg);
                        }
                    }
            );

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GETs user/statuses with the token; updateStatusProfile POSTs to the same path.
     */
    @Override
    public void getStatusProfile(final String accessToken, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "getStatusProfile()");

            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "getStatusProfile(): The request is canceled because the listener is null.");
                return;
            }

            if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
                ListenApiUtils.log("ListenApiImpl", "getStatusProfile(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            // The token ends the query; no form is built for this GET.
            sb.append("/statuses?channel=ANDROID&accessToken=").append(accessToken);

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "getStatusProfile() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "getStatusProfile() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            handleErrorWithToastMessage(listener, errCode, requestUrl, errMsg);
                        }
                    }
            );

            request.setMethod(RNRequest.Method.GET);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs user/statuses/createRecurringStatus. statusProductId, daysOfWeek, startTime and
     * endTime are required and sent as given, so their format is whatever the caller passes.
     */
    @Override
    public void createRecurringStatus(final String accessToken, final String statusProductId, final String daysOfWeek, final String startTime, final String endTime,
                                      final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "createRecurringStatus()");

            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "createRecurringStatus(): The request is canceled because the listener is null.");
                return;
            }

            // Every value, including the time window, must be non-empty.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken, accessToken, statusProductId, daysOfWeek, startTime, endTime)) {
                ListenApiUtils.log("ListenApiImpl", "createRecurringStatus(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/statuses/").append("createRecurringStatus?channel=ANDROID&accessToken=").append(accessToken);

            // The four values go into the form under their argument names.
            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("statusProductId", statusProductId);
            params.put("daysOfWeek", daysOfWeek);
            params.put("startTime", startTime);
            params.put("endTime", endTime);

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "createRecurringStatus() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "createRecurringStatus() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            handleErrorWithToastMessage(listener, errCode, requestUrl, errMsg);
                        }
                    }
            );

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same form as createRecurringStatus plus recurringStatusId, which is also required, posted to
     * statuses/updateRecurringStatus.
     */
    @Override
    public void updateRecurringStatus(final String accessToken, final String statusProductId, final String recurringStatusId, final String daysOfWeek,
                                      final String startTime, final String endTime, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "updateRecurringStatus()");

            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "updateRecurringStatus(): The request is canceled because the listener is null.");
                return;
            }

            if (ListenApiUtils.isEmptyStringIncluded(accessToken, accessToken, statusProductId, recurringStatusId, daysOfWeek, startTime, endTime)) {
                ListenApiUtils.log("ListenApiImpl", "updateRecurringStatus(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/statuses/").append("updateRecurringStatus?channel=ANDROID&accessToken=").append(accessToken);

            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            // recurringStatusId leads the form, followed by the same fields createRecurringStatus
            // sends.
            params.put("recurringStatusId", recurringStatusId);
            params.put("statusProductId", statusProductId);
            params.put("daysOfWeek", daysOfWeek);
            params.put("startTime", startTime);
            params.put("endTime", endTime);

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "updateRecurringStatus() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "updateRecurringStatus() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            handleErrorWithToastMessage(listener, errCode, requestUrl, errMsg);
                        }
                    }
            );

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs statuses/deleteRecurringStatus with the recurringStatusId in the form.
     */
    @Override
    public void deleteRecurringStatus(final String accessToken, final String recurringStatusId, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "deleteRecurringStatus()");

            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "deleteRecurringStatus(): The request is canceled because the listener is null.");
                return;
            }

            if (ListenApiUtils.isEmptyStringIncluded(accessToken, accessToken, recurringStatusId)) {
                ListenApiUtils.log("ListenApiImpl", "deleteRecurringStatus(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/statuses/").append("deleteRecurringStatus?channel=ANDROID&accessToken=").append(accessToken);

            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            // The id is the only form value.
            params.put("recurringStatusId", recurringStatusId);

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "deleteRecurringStatus() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "deleteRecurringStatus() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            handleErrorWithToastMessage(listener, errCode, requestUrl, errMsg);
                        }
                    }
            );

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs user/account with only the fields the caller supplies: a null Boolean or an empty
     * String leaves its key out. Passing only eulaConsent=true sends a form with the single
     * eulaConsent entry. Booleans are written through getBooleanString.
     */
    @Override
    public void updateAccount(final String accessToken,
                              final Boolean unsubscribingReserved,
                              final String deviceType,
                              final String deviceNotiId,
                              final Boolean deviceNotiEnabled,
                              final Boolean introGreetingEnabled,
                              final String defaultTimezoneId,
                              final Boolean eulaConsent,
                              final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "updateAccount()");

            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "updateAccount(): The request is canceled because the listener is null.");
                return;
            }

            if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
                ListenApiUtils.log("ListenApiImpl", "updateAccount(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/account?channel=ANDROID&accessToken=");
            sb.append(accessToken);

            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            // null means no change is requested, so the key is not sent at all rather than sent as
            // false.
            if (unsubscribingReserved != null) {
                params.put("unsubscribingReserved", ListenApiUtils.getBooleanString(unsubscribingReserved));
            }
            // Empty device values are omitted like the null Booleans.
            if (!TextUtils.isEmpty(deviceType)) {
                params.put("deviceType", deviceType);
            }
            if (!TextUtils.isEmpty(deviceNotiId)) {
                params.put("deviceNotiId", deviceNotiId);
            }
            if (deviceNotiEnabled != null) {
                params.put("deviceNotiEnabled", ListenApiUtils.getBooleanString(deviceNotiEnabled));
            }
            if(introGreetingEnabled != null) {
                params.put("introGreetingEnabled", ListenApiUtils.getBooleanString(introGreetingEnabled));
            }
            if(!TextUtils.isEmpty(defaultTimezoneId)) {
                params.put("defaultTimezoneId", defaultTimezoneId);
            }
            // eulaConsent is the last optional field.
            if(eulaConsent != null) {
                params.put("eulaConsent", ListenApiUtils.getBooleanString(eulaConsent));
            }
            // the access token is masked so it never reaches the log
            Log.e("ListenApiImpl", String.format("updateAccount() ==> url:[%s]", sb.toString().replace(accessToken, "***")));

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "updateAccount() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "updateAccount() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            handleErrorWithToastMessage(listener, errCode, requestUrl, errMsg);
                        }
                    }
            );

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs statuses/updateStatus. statusProductId and activate are always sent, and duration as
     * decimal text, so 30 becomes "30". Only the token and productId are validated, so a zero or
     * negative duration is passed on.
     */
    @Override
    public void updateStatus(final String accessToken, final StatusType statusType, final String productId, final boolean activate, final int duration,
                             final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "updateStatus()");

            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "updateStatus(): The request is canceled because the listener is null.");
                return;
            }

            // Only the token and productId are required; statusType may be null.
            if(ListenApiUtils.isEmptyStringIncluded(accessToken, productId)) {
                ListenApiUtils.log("ListenApiImpl", "updateStatus(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/statuses/").append("updateStatus?channel=ANDROID&accessToken=").append(accessToken);

            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("statusProductId", productId);
            // activate is written through getBooleanString.
            params.put("activate", ListenApiUtils.getBooleanString(activate));
            // duration is converted to text, not range-checked.
            params.put("duration", String.valueOf(duration));
            // statusType is added through toString() only when it is non-null and its text is
            // non-empty.
            if(statusType != null && !TextUtils.isEmpty(statusType.toString())) {
                params.put("statusType", statusType.toString());
            }

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "updateStatus() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "updateStatus() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            handleErrorWithToastMessage(listener, errCode, requestUrl, errMsg);
                        }
                    }
            );

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs user/statuses. Three StatusPair lists become statusOrderSet, peopleSet and groupSet
     * JSON entries through getJsonStringForSet. otherAccountPostingEnabled is sent only together
     * with a non-empty otherAccountType, so with no account type the posting flag is dropped
     * whatever its value.
     */
    @Override
    public void updateStatusProfile(final String accessToken,
                                    final String otherAccountType,
                                    final boolean otherAccountPostingEnabled,
                                    final List<StatusPair> statusOrders,
                                    final List<StatusPair> peopleStatuses,
                                    final List<StatusPair> customGroupStatuses,
                                    final StatusType statusType,
                                    final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "updateStatusProfile()");

            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "updateStatusProfile(): The request is canceled because the listener is null.");
                return;
            }

            if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
                ListenApiUtils.log("ListenApiImpl", "updateStatusProfile(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/statuses?channel=ANDROID&accessToken=").append(accessToken);

            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            // Entries whose JSON cannot be built are skipped.
            if (statusOrders != null) {
                for (StatusPair pair : statusOrders) {
                    final String jsonString = getJsonStringForSet(pair.getKey(), pair.isOn());
                    if (!TextUtils.isEmpty(jsonString)) {
                        params.put("statusOrderSet", jsonString);
                    }
                }
            }
            if (peopleStatuses != null) {
                for (StatusPair pair : peopleStatuses) {
                    final String jsonString = getJsonStringForSet(pair.getKey(), pair.isOn());
                    if (!TextUtils.isEmpty(jsonString)) {
                        params.put("peopleSet", jsonString);
                    }
                }
            }
            if (customGroupStatuses != null) {
                for (StatusPair pair : customGroupStatuses) {
                    final String jsonString = getJsonStringForSet(pair.getKey(), pair.isOn());
                    if (!TextUtils.isEmpty(jsonString)) {
                        params.put("groupSet", jsonString);
                    }
                }
            }
            // The type and the posting flag are sent as a pair or not at all.
            if (!TextUtils.isEmpty(otherAccountType)) {
                params.put("otherAccountType", otherAccountType);
                params.put("otherAccountPostingEnabled", ListenApiUtils.getBooleanString(otherAccountPostingEnabled));
            }
            // statusType is put as the enum object itself, not its toString() as in updateStatus;
            // its written form depends on how RNRequest encodes values.
            if (statusType != null) {
                params.put("statusType", statusType);
            }

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "updateStatusProfile() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "updateStatusProfile() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            handleErrorWithToastMessage(listener, errCode, requestUrl, errMsg);
                        }
                    }
            );

            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs a file to user/uploadStudioTempUgcFile through setFileParams, with the file argument
     * as the value for the "file" key. Only the listener is checked; accessToken and file are not
     * validated before the request is built.
     */
    @Override
    public void uploadStudioTempUgcFile(final String accessToken, final String file,
                                        final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "uploadStudioTempUgcFile()");

            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "uploadStudioTempUgcFile(): The request is canceled because the listener is null.");
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            // The token is appended as given.
            sb.append("/uploadStudioTempUgcFile?channel=ANDROID&accessToken=").append(accessToken);

            // The file map holds strings, separate from the Object form map used elsewhere.
            final ListMultimap<String, String> fileParams = ArrayListMultimap.create();
            fileParams.put("file", file);

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "updateStatus() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "updateStatus() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            handleErrorWithToastMessage(listener, errCode, requestUrl, errMsg);
                        }
                    }
            );

            request.setMethod(RNRequest.Method.POST);
            // Only file params are set; no ordinary form values accompany the upload.
            request.setFileParams(fileParams);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns url with every occurrence of accessToken replaced by "***", for log lines:
     * ".../statuses?channel=ANDROID&accessToken=abc" becomes
     * ".../statuses?channel=ANDROID&accessToken=***". A null url comes back null.
     */
    private static String maskToken(final String url, final String accessToken) {
        // An empty or null token returns url unchanged; replacing "" would put *** between every
        // character.
        if (url == null || TextUtils.isEmpty(accessToken)) {
            return url;
        }
        // String.replace swaps all literal occurrences, not just the first.
        return url.replace(accessToken, "***");
    }

	/**
	 * POSTs user/uploadStudioUgcRbt as an upload with two parts: title among the ordinary params
	 * and the file path under "file" among the file params. As in uploadStudioTempUgcFile, only
	 * the listener is checked before sending.
	 */
	@Override
	public void uploadStudioUgcRbt(final String accessToken, String filePath, String title, 
			final IListenApiListener<JSONObject> listener) {
		
		try {
			ListenApiUtils.log("ListenApiImpl", "updateStatus()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "updateStatus(): The request is canceled because the listener is null.");
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/uploadStudioUgcRbt?channel=ANDROID&accessToken=").append(accessToken);
			
			// File upload setup
			ListMultimap<String, String> mapImageParams;
			mapImageParams = ArrayListMultimap.create();
			// The path string is the value handed to the request for the "file" key.
			mapImageParams.put("file", filePath);
			
			ListMultimap<String, Object> mapParams;
			mapParams = ArrayListMultimap.create();
			// title is sent as given, even when null or empty.
			mapParams.put("title", title);
			
			// Request setup
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "updateStatus() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "updateStatus() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			// Both maps are set before execute(), so the title and the file go in one request.
			request.setParams(mapParams);
			request.setFileParams(mapImageParams);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Like uploadStudioUgcRbt but against user/uploadUgcRbt, and with the file only, no title.
	 */
	@Override
	public void uploadUgcRbt(final String accessToken, String filePath, 
			final IListenApiListener<JSONObject> listener) {
		
		try {
			ListenApiUtils.log("ListenApiImpl", "updateStatus()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "updateStatus(): The request is canceled because the listener is null.");
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/uploadUgcRbt?channel=ANDROID&accessToken=").append(accessToken);
			
			// File upload setup
			ListMultimap<String, String> mapImageParams;
			mapImageParams = ArrayListMultimap.create();
			// The only payload is the file path under "file".
			mapImageParams.put("file", filePath);
			
			// Request setup
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "updateStatus() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "updateStatus() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			// No ordinary params are set for this upload.
			request.setFileParams(mapImageParams);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Sends a request to unsubscribe the user.
	 * onDoneListenApi(ListenApiStatus status, JSONObject result) via IListenApiListener will be called after the request is done.
	 * 
	 * @param accessToken The access token from the login response.
	 * @param listener Listener for the user is listening to receive response for this request.
	 */
	@Override
	public void unsubscribe(final String accessToken, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "unsubscribe()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "unsubscribe(): The request is canceled because the listener is null.");
				return;
			}
			
			// The token is the only input and must be non-empty.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "unsubscribe(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/unsubscribe?channel=ANDROID&accessToken=").append(accessToken);
			
			// Request setup
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "unsubscribe() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "unsubscribe() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			// Sent as a GET with the token in the query as its whole input.
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a request to change the user's paid subscription.
	 * onDoneListenApi(ListenApiStatus status, JSONObject result) via IListenApiListener will be called after the request is done.
	 * 
	 * @param accessToken The access token from the login response.
	 * @param listener Listener for the user is listening to receive response for this request.
	 */
	@Override
	public void changePaidSubscribe(final String accessToken, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "changePaidSubscribe()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "changePaidSubscribe(): The request is canceled because the listener is null.");
				return;
			}
			
			// Same single required value as unsubscribe.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "changePaidSubscribe(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/changePaidSubscribe?channel=ANDROID&accessToken=").append(accessToken);
			
			// Request setup
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "changePaidSubscribe() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "changePaidSubscribe() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			// GET with only the token, like unsubscribe and downgrade.
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a request to downgrade the user's subscription.
	 * onDoneListenApi(ListenApiStatus status, JSONObject result) via IListenApiListener will be called after the request is done.
	 * 
	 * @param accessToken The access token from the login response.
	 * @param listener Listener for the user is listening to receive response for this request.
	 */
	@Override
	public void downgrade(final String accessToken, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "downgrade()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "downgrade(): The request is canceled because the listener is null.");
				return;
			}
			
			// As in unsubscribe, an empty token stops the call with ERROR_MISSING_PARAMS.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "downgrade(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/downgrade?channel=ANDROID&accessToken=").append(accessToken);
			
			// Request setup
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "downgrade() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "downgrade() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			// GET with the token in the query; no form.
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set the user's downgrading reservation
	 * onDoneListenApi() will be called after the request is done.
	 * 
	 * @param accessToken The access token from the login response.
	 * @param reserve The value to set to user's downgrading reservation
	 * @param listener Listener for the user is listening to receive response for this request.
	 */
	@Override
	public void setDowngradingReservation(final String accessToken, final boolean reserve, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "setDowngradingReservation()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "setDowngradingReservation(): The request is canceled because the listener is null.");
				return;
			}
			
			// The token must be non-empty; reserve is a primitive and always has a value.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "setDowngradingReservation(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append(String.format("/setDowngradingReservation?channel=ANDROID&accessToken=%s", accessToken));
			
			// Params setup
			ListMultimap<String, Object> mapParams;
			mapParams = ArrayListMultimap.create();
			// The reservation flag goes in the POST form as downgradingReserved, written through
			// getBooleanString.
			mapParams.put("downgradingReserved", ListenApiUtils.getBooleanString(reserve));
			
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					// This success log omits the URL, unlike the error log below.
					ListenApiUtils.log("ListenApiImpl", "setDowngradingReservation() onDone");
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "setDowngradingReservation() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			request.setParams(mapParams);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Set the user's unsubscribing reservation
	 * onDoneListenApi() will be called after the request is done.
	 * 
	 * @param accessToken The access token from the login response.
	 * @param reserve The value to set to user's unsubscribing reservation
	 * @param listener Listener for the user is listening to receive response for this request.
	 */
	@Override
	public void setUnsubscribingReservation(final String accessToken, final boolean reserve, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "setUnsubscribingReservation()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "setUnsubscribingReservation(): The request is canceled because the listener is null.");
				return;
			}
			
			// Only the token is checked.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "setUnsubscribingReservation(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append(String.format("/setUnsubscribingReservation?channel=ANDROID&accessToken=%s", accessToken));
			
			// Params setup
			ListMultimap<String, Object> mapParams;
			mapParams = ArrayListMultimap.create();
			// The same unsubscribingReserved key updateAccount sends when its Boolean is non-null;
			// here the key is always present.
			mapParams.put("unsubscribingReserved", ListenApiUtils.getBooleanString(reserve));
			
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					// The success log leaves out the URL.
					ListenApiUtils.log("ListenApiImpl", "setUnsubscribingReservation() onDone");
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "setUnsubscribingReservation() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			request.setParams(mapParams);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Send a request to pick the targeted user
	 * onDoneListenApi(ListenApiStatus status, JSONObject result) via IListenApiListener will be called after the request is done.
	 * 
	 * @param accessToken The access token from the login response.
	 * @param msisdn The MSISDN of the targeted user to pick to
	 * @param listener Listener for the user is listening to receive response for this request.
	 */
	@Override
	public void requestLetThemPick(final String accessToken, final String msisdn, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "requestLetThemPick()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "requestLetThemPick(): The request is canceled because the listener is null.");
				return;
			}
			
			// Both the token and the target number are required.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken, msisdn)) {
				ListenApiUtils.log("ListenApiImpl", "requestLetThemPick(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/people/requestLetThemPick?channel=ANDROID&accessToken=").append(accessToken);
			
			// Params setup
			ListMultimap<String, Object> mapParams;
			mapParams = ArrayListMultimap.create();
			// The target number is reduced to digits, as in the other msisdn fields.
			mapParams.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
			
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "requestLetThemPick() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "requestLetThemPick() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			request.setParams(mapParams);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends a request to send the web app URL to the user.
	 * onDoneListenApi(ListenApiStatus status, JSONObject result) via IListenApiListener will be called after the request is done.
	 * 
	 * @param accessToken The access token from the login response.
	 * @param listener Listener for the user is listening to receive response for this request.
	 */
	@Override
	public void sendWebAppUrlToMe(final String accessToken, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "sendWebAppUrlToMe()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "sendWebAppUrlToMe(): The request is canceled because the listener is null.");
				return;
			}
			
			// The token is the only input.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "sendWebAppUrlToMe(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/sendWebAppUrlToMe?channel=ANDROID&accessToken=").append(accessToken);
			
			// Request setup
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "sendWebAppUrlToMe() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "sendWebAppUrlToMe() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			// GET: nothing but the token is sent.
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a request to set another account of the user.
	 * onDoneListenApi(ListenApiStatus status, JSONObject result) via IListenApiListener will be called after the request is done.
	 * 
	 * @param accessToken The access token from the login response.
	 * @param accountType The type of the other account
	 * @param otherAccountId The id of the other account, sent only if not empty
	 * @param otherAccountToken The token of the other account, sent only if not empty
	 * @param otherAccountPostingEnabled Whether posting to the other account is enabled
	 * @param listener Listener for the user is listening to receive response for this request.
	 */
	@Override
	public void setOtherAccount(final String accessToken, final String accountType, final String otherAccountId,
			final String otherAccountToken, final boolean otherAccountPostingEnabled,
			final IListenApiListener<JSONObject> listener) {
		
		try {
			ListenApiUtils.log("ListenApiImpl", "setOtherAccount()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "setOtherAccount(): The request is canceled because the listener is null.");
				return;
			}
			
			// Only the token and the account type are required.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken, accountType)) {
				ListenApiUtils.log("ListenApiImpl", "setOtherAccount(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/account/deleteOtherAccount?channel=ANDROID&accessToken=").append(accessToken);
						
			// Params setup
			ListMultimap<String, Object> mapParams;
			mapParams = ArrayListMultimap.create();
			// The account type is sent under the form key setOtherAccount.
			mapParams.put("setOtherAccount", accountType);
			if (!TextUtils.isEmpty(otherAccountId)) { mapParams.put("otherAccountId", otherAccountId); }
			if (!TextUtils.isEmpty(otherAccountToken)) { mapParams.put("otherAccountToken", otherAccountToken); }
			// The posting flag is always present, written through getBooleanString.
			mapParams.put("otherAccountPostingEnabled", ListenApiUtils.getBooleanString(otherAccountPostingEnabled));
			
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "setOtherAccount() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "setOtherAccount() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			request.setParams(mapParams);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a request to delete another account of the user.
	 * onDoneListenApi(ListenApiStatus status, JSONObject result) via IListenApiListener will be called after the request is done.
	 * 
	 * @param accessToken The access token from the login response.
	 * @param otherAccountType The type of the other account to delete
	 * @param listener Listener for the user is listening to receive response for this request.
	 */
	@Override
	public void deleteOtherAccount(final String accessToken, final String otherAccountType,
			final IListenApiListener<JSONObject> listener) {
		
		try {
			ListenApiUtils.log("ListenApiImpl", "deleteOtherAccount()");
			
			// Checks if the listener is valid
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "deleteOtherAccount(): The request is canceled because the listener is null.");
				return;
			}
			
			// Both the token and the type must be non-empty.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken, otherAccountType)) {
				ListenApiUtils.log("ListenApiImpl", "deleteOtherAccount(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/account/deleteOtherAccount?channel=ANDROID&accessToken=").append(accessToken);
						
			// Params setup
			ListMultimap<String, Object> mapParams;
			mapParams = ArrayListMultimap.create();
			// The form holds only otherAccountType; the token is in the query.
			mapParams.put("otherAccountType", otherAccountType);
			
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "deleteOtherAccount() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "deleteOtherAccount() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.POST);
			request.setParams(mapParams);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     *  Related to User.
     */
    @Override
    public void getPeopleProfile(final String accessToken, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "getPeopleProfile()");

            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "getPeopleProfile(): The request is canceled because the listener is null.");
                return;
            }

            // GET of user/people, the path updatePeopleProfile POSTs to.
            if(ListenApiUtils.isEmptyStringIncluded(accessToken)) {
                ListenApiUtils.log("ListenApiImpl", "getPeopleProfile(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // Create request URL.
            StringBuilder requestUrl = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append("/restapi/user")
                    .append("/people")
                    .append("?channel=ANDROID")
                    .append("&accessToken=").append(accessToken)
                    ;

            // The callback's URL parameter is named requestURL, distinct from the builder
            // requestUrl captured outside.
            RNRequest<JSONObject> request = new RNRequestJson(requestUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestURL, JSONObject response, RNResponse rnResponse) {
                    ListenApiUtils.log("ListenApiImpl", "getPeopleProfile() onDone requestUrl = " + requestURL);
                    listener.onDoneListenApi(ListenApiStatus.DONE, response);
                }

                @Override
                public void onError(RNRequestErrorCode errorCode, String errorURL, String message) {
                    ListenApiUtils.log("ListenApiImpl", "getPeopleProfile() onError requestUrl = " + errorURL + " message = " + message);
                    handleErrorWithToastMessage(listener, errorCode, errorURL, message);
                }
            });

            // GET with the token in the query; no form.
            request.setMethod(RNRequest.Method.GET);
            request.execute();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs user/people/updateSlot for the slot of msisdn, sent as digits only. All six Boolean
     * switches (three shuffle flags, specialOn, letThemPickOn, letThemKnowOn) are always sent,
     * null becoming false. name, avatarImageId and the special-day fields are sent only when
     * non-empty, and each tone list adds one entry per non-null id. toneIds ["t1"] with specialOn
     * null gives toneId=t1 and specialOn=false.
     */
    @Override
    public void updateSlot(final String accessToken, String msisdn, String name, String avatarImageId, List<String> toneIds, Boolean shuffleActivated
            , List<String> statusToneIds, Boolean shuffleStatusToneActivated
            , List<String> ugcToneIds, Boolean shuffleUgcToneActivated
            , Boolean specialOn, String specialDay, String specialToneType, String specialToneId
            , Boolean letThemPickOn, Boolean letThemKnowOn
            , final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "updateSlot()");

            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "updateSlot(): The request is canceled because the listener is null.");
                return;
            }

            // Token and msisdn are required; everything else is optional.
            if(ListenApiUtils.isEmptyStringIncluded(accessToken, msisdn)) {
                ListenApiUtils.log("ListenApiImpl", "updateSlot(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // Create request URL.
            StringBuilder requestUrl = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append("/restapi/user")
                    .append("/people/updateSlot")
                    .append("?channel=ANDROID")
                    .append("&accessToken=").append(accessToken)
                    ;

            // Set params.
            ListMultimap<String, Object> keyValuePairs = ArrayListMultimap.create();
            // The slot is identified by the digits of msisdn.
            keyValuePairs.put("msisdn", getOnlyNumberFromMsisdn(msisdn));

            // The three shuffle flags default to false when null.
            if(shuffleActivated != null) {
                keyValuePairs.put("shuffleActivated", shuffleActivated);
            } else {
                keyValuePairs.put("shuffleActivated", false);
            }

            if(shuffleStatusToneActivated != null) {
                keyValuePairs.put("shuffleStatusToneActivated", shuffleStatusToneActivated);
            } else {
                keyValuePairs.put("shuffleStatusToneActivated", false);
            }

            if(shuffleUgcToneActivated != null) {
                keyValuePairs.put("shuffleUgcToneActivated", shuffleUgcToneActivated);
            } else {
                keyValuePairs.put("shuffleUgcToneActivated", false);
            }

            // The special, let-them-pick and let-them-know switches follow the same null-to-false
            // rule.
            if(specialOn != null) {
                keyValuePairs.put("specialOn", specialOn);
            } else {
                keyValuePairs.put("specialOn", false);
            }

            if(letThemPickOn != null) {
                keyValuePairs.put("letThemPickOn", letThemPickOn);
            } else {
                keyValuePairs.put("letThemPickOn", false);
            }

            if(letThemKnowOn != null) {
                keyValuePairs.put("letThemKnowOn", letThemKnowOn);
            } else {
                keyValuePairs.put("letThemKnowOn", false);
            }

            // Optional text fields are left out when empty rather than sent blank.
            if(!TextUtils.isEmpty(name)) {
                keyValuePairs.put("name", name);
            }

            if(!TextUtils.isEmpty(avatarImageId)) {
                keyValuePairs.put("avatarImageId", avatarImageId);
            }

            // Null ids are skipped; the remaining ones keep list order.
            if(toneIds != null) {
                for(String toneId : toneIds) {
                    if(toneId != null) {
                        keyValuePairs.put("toneId", toneId);
                    }
                }
            }

            if(statusToneIds != null) {
                for(String statusToneId : statusToneIds) {
                    if(statusToneId != null) {
                        keyValuePairs.put("statusToneId", statusToneId);
                    }
                }
            }

            if(ugcToneIds != null) {
                for(String ugcToneId : ugcToneIds) {
                    if(ugcToneId != null) {
                        keyValuePairs.put("ugcToneId", ugcToneId);
                    }
                }
            }

            // The special-day fields are sent independently, so any subset of them may appear.
            if(!TextUtils.isEmpty(specialDay)) {
                keyValuePairs.put("specialDay", specialDay);
            }

            if(!TextUtils.isEmpty(specialToneType)) {
                keyValuePairs.put("specialToneType", specialToneType);
            }

            if(!TextUtils.isEmpty(specialToneId)) {
                keyValuePairs.put("specialToneId", specialToneId);
            }

            RNRequest<JSONObject> request = new RNRequestJson(requestUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestURL, JSONObject response, RNResponse rnResponse) {
                    ListenApiUtils.log("ListenApiImpl", "updateSlot() onDone requestUrl = " + requestURL);
                    listener.onDoneListenApi(ListenApiStatus.DONE, response);
                }

                @Override
                public void onError(RNRequestErrorCode errorCode, String errorURL, String message) {
                    ListenApiUtils.log("ListenApiImpl", "updateSlot() onError requestUrl = " + errorURL + " message = " + message);
                    handleErrorWithToastMessage(listener, errorCode, errorURL, message);
                }
            });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(keyValuePairs);
            request.execute();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same form as updateSlot field for field and POSTs it to people/createSlot. The
     * two are written out separately, so a field added to one is not in the other.
     */
    @Override
    public void createSlot(String accessToken, String msisdn, String name, String avatarImageId, List<String> toneIds, Boolean shuffleActivated
            , List<String> statusToneIds, Boolean shuffleStatusToneActivated
            , List<String> ugcToneIds, Boolean shuffleUgcToneActivated
            , Boolean specialOn, String specialDay, String specialToneType, String specialToneId
            , Boolean letThemPickOn, Boolean letThemKnowOn
            , final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "createSlot()");

            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "createSlot(): The request is canceled because the listener is null.");
                return;
            }

            if(ListenApiUtils.isEmptyStringIncluded(accessToken, msisdn)) {
                ListenApiUtils.log("ListenApiImpl", "createSlot(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // Create request URL.
            StringBuilder requestUrl = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append("/restapi/user")
                    .append("/people/createSlot")
                    .append("?channel=ANDROID")
                    .append("&accessToken=").append(accessToken)
                    ;

            // Set params.
            ListMultimap<String, Object> keyValuePairs = ArrayListMultimap.create();
            // Same digit filter and null-to-false defaults as updateSlot.
            keyValuePairs.put("msisdn", getOnlyNumberFromMsisdn(msisdn));
            if(shuffleActivated != null) {
                keyValuePairs.put("shuffleActivated", shuffleActivated);
            } else {
                keyValuePairs.put("shuffleActivated", false);
            }

            if(shuffleStatusToneActivated != null) {
                keyValuePairs.put("shuffleStatusToneActivated", shuffleStatusToneActivated);
            } else {
                keyValuePairs.put("shuffleStatusToneActivated", false);
            }

            if(shuffleUgcToneActivated != null) {
                keyValuePairs.put("shuffleUgcToneActivated", shuffleUgcToneActivated);
            } else {
                keyValuePairs.put("shuffleUgcToneActivated", false);
            }

            if(specialOn != null) {
                keyValuePairs.put("specialOn", specialOn);
            } else {
                keyValuePairs.put("specialOn", false);
            }

            if(letThemPickOn != null) {
                keyValuePairs.put("letThemPickOn", letThemPickOn);
            } else {
                keyValuePairs.put("letThemPickOn", false);
            }

            if(letThemKnowOn != null) {
                keyValuePairs.put("letThemKnowOn", letThemKnowOn);
            } else {
                keyValuePairs.put("letThemKnowOn", false);
            }

            if(!TextUtils.isEmpty(name)) {
                keyValuePairs.put("name", name);
            }

            if(!TextUtils.isEmpty(avatarImageId)) {
                keyValuePairs.put("avatarImageId", avatarImageId);
            }

            if(toneIds != null) {
                for(String toneId : toneIds) {
                    if(toneId != null) {
                        keyValuePairs.put("toneId", toneId);
                    }
                }
            }

            if(statusToneIds != null) {
                for(String statusToneId : statusToneIds) {
                    if(statusToneId != null) {
                        keyValuePairs.put("statusToneId", statusToneId);
                    }
                }
            }

            if(ugcToneIds != null) {
                for(String ugcToneId : ugcToneIds) {
                    if(ugcToneId != null) {
                        keyValuePairs.put("ugcToneId", ugcToneId);
                    }
                }
            }

            if(!TextUtils.isEmpty(specialDay)) {
                keyValuePairs.put("specialDay", specialDay);
            }

            if(!TextUtils.isEmpty(specialToneType)) {
                keyValuePairs.put("specialToneType", specialToneType);
            }

            if(!TextUtils.isEmpty(specialToneId)) {
                keyValuePairs.put("specialToneId", specialToneId);
            }

            RNRequest<JSONObject> request = new RNRequestJson(requestUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestURL, JSONObject response, RNResponse rnResponse) {
                    ListenApiUtils.log("ListenApiImpl", "createSlot() onDone requestUrl = " + requestURL);
                    listener.onDoneListenApi(ListenApiStatus.DONE, response);
                }

                @Override
                public void onError(RNRequestErrorCode errorCode, String errorURL, String message) {
                    ListenApiUtils.log("ListenApiImpl", "createSlot() onError requestUrl = " + errorURL + " message = " + message);
                    handleErrorWithToastMessage(listener, errorCode, errorURL, message);
                }
            });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(keyValuePairs);
            request.execute();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs people/deleteSlot with only the digits of msisdn in the form.
     */
    @Override
    public void deleteSlot(String accessToken, String msisdn, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "deleteSlot()");

            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "deleteSlot(): The request is canceled because the listener is null.");
                return;
            }

            if(ListenApiUtils.isEmptyStringIncluded(accessToken, msisdn)) {
                ListenApiUtils.log("ListenApiImpl", "deleteSlot(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // Create request URL.
            StringBuilder requestUrl = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append("/restapi/user")
                    .append("/people/deleteSlot")
                    .append("?channel=ANDROID")
                    .append("&accessToken=").append(accessToken)
                    ;

            // Set params.
            ListMultimap<String, Object> keyValuePairs = ArrayListMultimap.create();
            // The digits of msisdn are the whole form.
            keyValuePairs.put("msisdn", getOnlyNumberFromMsisdn(msisdn));

            RNRequest<JSONObject> request = new RNRequestJson(requestUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestURL, JSONObject response, RNResponse rnResponse) {
                    ListenApiUtils.log("ListenApiImpl", "deleteSlot() onDone requestUrl = " + requestURL);
                    listener.onDoneListenApi(ListenApiStatus.DONE, response);
                }

                @Override
                public void onError(RNRequestErrorCode errorCode, String errorURL, String message) {
                    ListenApiUtils.log("ListenApiImpl", "deleteSlot() onError requestUrl = " + errorURL + " message = " + message);
                    handleErrorWithToastMessage(listener, errorCode, errorURL, message);
                }
            });

            request.setMethod(RNRequest.Method.POST);
            request.setParams(keyValuePairs);
            request.execute();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Get only number characters
    private String getOnlyNumberFromMsisdn(String msisdn) {
        // Null or empty input returns "" without running the regex.
        if(TextUtils.isEmpty(msisdn)) {
            return "";
        }

        // \d matches only ASCII digits here, since Pattern is compiled without
        // UNICODE_CHARACTER_CLASS.
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(msisdn);

        StringBuilder result = new StringBuilder();

        // Each run of digits is appended in order and every other character is dropped: "+1 (555)
        // 010-2000" has runs 1, 555, 010 and 2000 and yields "15550102000".
        while (matcher.find()) {
            // substring(start, end) is the text matcher.group() would return for the same match.
            result.append(msisdn.substring(matcher.start(), matcher.end()));
        }

        // Input without any digit yields "".
        return result.toString();
    }

    /**
     *  Related to Trial.
     */
    @Override
    public void resumeTrialSuspended(final String accessToken, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "resumeTrialSuspended()");

            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "resumeTrialSuspended(): The request is canceled because the listener is null.");
                return;
            }

            // The token is the only required value.
            if(ListenApiUtils.isEmptyStringIncluded(accessToken)) {
                ListenApiUtils.log("ListenApiImpl", "resumeTrialSuspended(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // Create request URL.
            StringBuilder requestUrl = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append("/restapi/user")
                    .append("/resumeTrialSuspended")
                    .append("?channel=ANDROID")
                    .append("&accessToken=").append(accessToken)
                    ;

            // GET of user/resumeTrialSuspended with only the token.
            RNRequest<JSONObject> request = new RNRequestJson(requestUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestURL, JSONObject response, RNResponse rnResponse) {
                    ListenApiUtils.log("ListenApiImpl", "resumeTrialSuspended() onDone requestUrl = " + requestURL);
                    listener.onDoneListenApi(ListenApiStatus.DONE, response);
                }

                @Override
                public void onError(RNRequestErrorCode errorCode, String errorURL, String message) {
                    ListenApiUtils.log("ListenApiImpl", "resumeTrialSuspended() onError requestUrl = " + errorURL + " message = " + message);
                    handleErrorWithToastMessage(listener, errorCode, errorURL, message);
                }
            });

            request.setMethod(RNRequest.Method.GET);
            request.execute();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  Related to Billing, eCommerce
     */
    @Override
    public void verifyPurchasedMrcBillingPlan(final String accessToken, String msisdn
            , BillingPlanType billingPlanType, String billingPlanId, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "verifyPurchasedMrcBillingPlan()");

            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "verifyPurchasedMrcBillingPlan(): The request is canceled because the listener is null.");
                return;
            }

            // billingPlanType is an enum, so it is null-checked on its own before the string
            // check. Without this, the toString() below would throw inside the try and the
            // listener would get no callback.
            if(billingPlanType == null) {
                ListenApiUtils.log("ListenApiImpl", "verifyPurchasedMrcBillingPlan(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            if(ListenApiUtils.isEmptyStringIncluded(accessToken, msisdn, billingPlanId)) {
                ListenApiUtils.log("ListenApiImpl", "verifyPurchasedMrcBillingPlan(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // Create request URL.
            StringBuilder requestUrl = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append("/restapi/ecommerce")
                    .append("/verifyPurchasedMrcBillingPlan")
                    .append("?channel=ANDROID")
                    .append("&accessToken=").append(accessToken)
                    ;

            // Set params.
            ListMultimap<String, Object> keyValuePairs = ArrayListMultimap.create();

            // The enum is sent through its toString() text.
            keyValuePairs.put("billingPlanType", billingPlanType.toString());

            // The plan id is sent as given.
            keyValuePairs.put("billingPlanId", billingPlanId);

            // Add params of the Google In-App Billing purchase
            String purchaseToken = ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.getValue();
            // The stored in-app purchase values are copied in only when non-empty. The same keys
            // and preference sources appear in subscribe and verifyPurchasedCredit.
            if(!TextUtils.isEmpty(purchaseToken)) {
                keyValuePairs.put("giabPurchaseToken", purchaseToken);
            }

            String orderId = ListenAppConfig.Preference.GIAB_PURCHASE_ORDER_ID.getValue();
            if(!TextUtils.isEmpty(orderId)) {
                keyValuePairs.put("giabOrderId", orderId);
            }

            String payload = ListenAppConfig.Preference.GIAB_PURCHASE_PAYLOAD.getValue();
            if(!TextUtils.isEmpty(payload)) {
                keyValuePairs.put("giabPayload", payload);
            }

            String giabProductId = ListenAppConfig.Preference.GIAB_PRODUCT_ID.getValue();
            if(!TextUtils.isEmpty(giabProductId)) {
                keyValuePairs.put("giabProductId", giabProductId);
            }

            RNRequest<JSONObject> request = new RNRequestJson(requestUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestURL, JSONObject response, RNResponse rnResponse) {
                    ListenApiUtils.log("ListenApiImpl", "verifyPurchasedMrcBillingPlan() onDone requestUrl = " + requestURL);
                    listener.onDoneListenApi(ListenApiStatus.DONE, response);
                }

                @Override
                public void onError(RNRequestErrorCode errorCode, String errorURL, String message) {
                    ListenApiUtils.log("ListenApiImpl", "verifyPurchasedMrcBillingPlan() onError requestUrl = " + errorURL + " message = " + message);
                    // Failures are delivered without a toast, as in the other
                    // purchase-verification calls.
                    handleErrorWithoutToastMessage(listener, errorCode, errorURL, message);
                }
            });

            // Post
            request.setMethod(RNRequest.Method.POST);
            request.setParams(keyValuePairs);
            request.execute();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs ecommerce/verifyPurchasedCredit with productId and the stored in-app purchase values.
     * accessToken, productId and msisdn must all be non-empty before anything is sent.
     */
    @Override
    public void verifyPurchasedCredit(final String accessToken, String msisdn, String productId, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "verifyPurchasedCredit()");

            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "verifyPurchasedCredit(): The request is canceled because the listener is null.");
                return;
            }

            // All three values must be non-empty.
            if(ListenApiUtils.isEmptyStringIncluded(accessToken, productId, msisdn)) {
                ListenApiUtils.log("ListenApiImpl", "verifyPurchasedCredit(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // Create request URL.
            StringBuilder requestUrl = new StringBuilder(ListenApiUtils.getListenUrl())
                    .append("/restapi/ecommerce")
                    .append("/verifyPurchasedCredit")
                    .append("?channel=ANDROID")
                    .append("&accessToken=").append(accessToken)
                    ;

            // Set params.
            ListMultimap<String, Object> keyValuePairs = ArrayListMultimap.create();

            // productId leads the form, followed by the optional stored purchase values.
            keyValuePairs.put("productId", productId);

            // Add params of the Google In-App Billing purchase
            String purchaseToken = ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.getValue();
            // Each stored purchase value is read at call time and skipped when empty.
            if(!TextUtils.isEmpty(purchaseToken)) {
                keyValuePairs.put("giabPurchaseToken", purchaseToken);
            }

            String orderId = ListenAppConfig.Preference.GIAB_PURCHASE_ORDER_ID.getValue();
            if(!TextUtils.isEmpty(orderId)) {
                keyValuePairs.put("giabOrderId", orderId);
            }

            String payload = ListenAppConfig.Preference.GIAB_PURCHASE_PAYLOAD.getValue();
            if(!TextUtils.isEmpty(payload)) {
                keyValuePairs.put("giabPayload", payload);
            }

            String giabProductId = ListenAppConfig.Preference.GIAB_PRODUCT_ID.getValue();
            if(!TextUtils.isEmpty(giabProductId)) {
                keyValuePairs.put("giabProductId", giabProductId);
            }

            RNRequest<JSONObject> request = new RNRequestJson(requestUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestURL, JSONObject response, RNResponse rnResponse) {
                    ListenApiUtils.log("ListenApiImpl", "verifyPurchasedCredit() onDone requestUrl = " + requestURL);
                    listener.onDoneListenApi(ListenApiStatus.DONE, response);
                }

                @Override
                public void onError(RNRequestErrorCode errorCode, String errorURL, String message) {
                    ListenApiUtils.log("ListenApiImpl", "verifyPurchasedCredit() onError requestUrl = " + errorURL + " message = " + message);
                    // Credit verification failures show no toast.
                    handleErrorWithoutToastMessage(listener, errorCode, errorURL, message);
                }
            });

            // Post
            request.setMethod(RNRequest.Method.POST);
            request.setParams(keyValuePairs);
            request.execute();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  Related to Special Store.
     */
    @Override
    public void getSpecialStoreInfo(String accessToken, final IListenApiListener<JSONObject> listener) {
        // Does nothing.
    }
}
