package com.valsaro.metrorbt.domain.components.api.impl;
import android.text.TextUtils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.foundation.http.RNRequest;
import com.valsaro.metrorbt.foundation.http.RNRequestErrorCode;
import com.valsaro.metrorbt.foundation.http.RNRequestJson;
import com.valsaro.metrorbt.foundation.http.RNResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Implementation to request data via Listen API server.
 */
public class ListenApiImpl implements IListenApi, IAuthenticationApi {

    /**
     *  Related to User.
     */
    @Override
    public void getPeopleProfile(final String accessToken, final IListenApiListener<JSONObject> listener) {
        // Fetches the profile with a GET. Its only inputs are channel and accessToken in the query
        // string, and it sends no body parameters.
        try {
            ListenApiUtils.log("ListenApiImpl", "getPeopleProfile()");

            // With no listener there is nobody to report to, so the call returns with neither a
            // request nor a callback.
            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "getPeopleProfile(): The request is canceled because the listener is null.");
                return;
            }

            // Missing parameters are reported synchronously through the listener as
            // ERROR_MISSING_PARAMS with null data, and no request is built.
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

            RNRequest<JSONObject> request = new RNRequestJson(requestUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestURL, JSONObject response, RNResponse rnResponse) {
                    ListenApiUtils.log("ListenApiImpl", "getPeopleProfile() onDone requestUrl = " + requestURL);
                    // DONE is reported for every successful completion. The JSON is passed on
                    // without being inspected here.
                    listener.onDoneListenApi(ListenApiStatus.DONE, response);
                }

                @Override
                public void onError(RNRequestErrorCode errorCode, String errorURL, String message) {
                    ListenApiUtils.log("ListenApiImpl", "getPeopleProfile() onError requestUrl = " + errorURL + " message = " + message);
                    handleErrorWithToastMessage(listener, errorCode, errorURL, message);
                }
            });

            request.setMethod(RNRequest.Method.GET);
            request.execute();

        } catch(Exception e) {
            // Any exception thrown while building or starting the request is only printed. In that
            // case the listener receives no callback of any kind.
            e.printStackTrace();
        }
    }

    /**
     * Builds exactly the same parameter set as createSlot and differs only in the endpoint path,
     * so a field added to one must be added to the other to keep them matching.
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

            // msisdn is required here even though it is later reduced to digits; a value made only
            // of non-digits passes this check.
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
            // msisdn goes out as digits only. The raw value is used just for the emptiness check
            // above.
            keyValuePairs.put("msisdn", getOnlyNumberFromMsisdn(msisdn));

            // Every flag key is always sent. A null flag goes out as false instead of being left
            // out, so a caller cannot drop a flag from the request; null turns it off.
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

            // Text fields follow the opposite rule from the flags: a null or empty string leaves
            // the key out of the request entirely.
            if(!TextUtils.isEmpty(name)) {
                keyValuePairs.put("name", name);
            }

            if(!TextUtils.isEmpty(avatarImageId)) {
                keyValuePairs.put("avatarImageId", avatarImageId);
            }

            // The multimap keeps repeated keys in insertion order, so each element goes out as its
            // own toneId entry. For example, ["a", null, "b"] sends toneId=a then toneId=b. A null
            // or empty list sends no toneId key at all.
            if(toneIds != null) {
                for(String toneId : toneIds) {
                    if(toneId != null) {
                        keyValuePairs.put("toneId", toneId);
                    }
                }
            }

            // Same repeated-key rule as toneId: one statusToneId entry per non-null element, and
            // none for a null or empty list.
            if(statusToneIds != null) {
                for(String statusToneId : statusToneIds) {
                    if(statusToneId != null) {
                        keyValuePairs.put("statusToneId", statusToneId);
                    }
                }
            }

            // Same repeated-key rule again, under ugcToneId.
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
                    ListenApiUtils.log("ListenApiImpl", "updateSlot() onDone requestUrl = " + requestURL);
                    listener.onDoneListenApi(ListenApiStatus.DONE, response);
                }

                @Override
                public void onError(RNRequestErrorCode errorCode, String errorURL, String message) {
                    ListenApiUtils.log("ListenApiImpl", "updateSlot() onError requestUrl = " + errorURL + " message = " + message);
                    handleErrorWithToastMessage(listener, errorCode, errorURL, message);
                }
            });

            // Method and params must be set before execute(), which starts the request with
            // whatever has been set so far.
            request.setMethod(RNRequest.Method.POST);
            request.setParams(keyValuePairs);
            request.execute();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parameter rules as updateSlot: flags are always sent with null as false, text fields
     * only when non-empty, and lists as repeated keys.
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
     * Posts a single body parameter, the digits-only msisdn, with accessToken in the query string.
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
        // Null or empty input returns "" before the pattern runs, so the matcher never receives
        // null.
        if(TextUtils.isEmpty(msisdn)) {
            return "";
        }

        // Keeps only the digit runs and joins them, so spaces, brackets, dashes and a leading plus
        // disappear. For example, "+1 (555) 010-9999" gives "15550109999". A value with no digits,
        // such as "abc", gives "", and callers still put that "" into the msisdn param.
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(msisdn);

        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            result.append(msisdn.substring(matcher.start(), matcher.end()));
        }

        return result.toString();
    }

    /**
     *  Related to Trial.
     */
    @Override
    public void resumeTrialSuspended(final String accessToken, final IListenApiListener<JSONObject> listener) {
        // A GET with no body parameters; the token in the query string is the only input.
        try {
            ListenApiUtils.log("ListenApiImpl", "resumeTrialSuspended()");

            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "resumeTrialSuspended(): The request is canceled because the listener is null.");
                return;
            }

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

            // This is checked on its own because isEmptyStringIncluded is given strings only.
            // Without it, billingPlanType.toString() below would throw. The catch would then
            // swallow that exception, and the listener would never be called.
            if(billingPlanType == null) {
                ListenApiUtils.log("ListenApiImpl", "verifyPurchasedMrcBillingPlan(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            // All three strings must be non-empty before any preference is read or any request is
            // built.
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

            // The plan type is sent as its toString() text.
            keyValuePairs.put("billingPlanType", billingPlanType.toString());

            keyValuePairs.put("billingPlanId", billingPlanId);

            // Add params of the Google In-App Billing purchase
            String purchaseToken = ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.getValue();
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

            // giabProductId comes from preferences and is sent alongside the billingPlanId
            // argument when non-empty.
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
                    // Purchase verification errors go through handleErrorWithoutToastMessage,
                    // while the user and trial calls use handleErrorWithToastMessage.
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

    @Override
    public void verifyPurchasedCredit(final String accessToken, String msisdn, String productId, final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "verifyPurchasedCredit()");

            if(listener == null) {
                ListenApiUtils.log("ListenApiImpl", "verifyPurchasedCredit(): The request is canceled because the listener is null.");
                return;
            }

            // Same synchronous ERROR_MISSING_PARAMS reporting as the other calls, here over three
            // required strings.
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

            // productId comes from the argument. giabProductId below is a separate value from
            // preferences, and both keys can be sent together.
            keyValuePairs.put("productId", productId);

            // Add params of the Google In-App Billing purchase
            String purchaseToken = ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.getValue();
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
                    // Uses the same without-toast error path as verifyPurchasedMrcBillingPlan.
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
