package com.valsaro.metrorbt.domain.components.api.impl;
import android.text.TextUtils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusPair;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.foundation.http.RNRequest;
import com.valsaro.metrorbt.foundation.http.RNRequestErrorCode;
import com.valsaro.metrorbt.foundation.http.RNRequestJson;
import com.valsaro.metrorbt.foundation.http.RNResponse;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public call here runs the same steps in the same order. A null listener ends the call with
 * no request and no callback. An empty required argument reports ERROR_MISSING_PARAMS with a null
 * item, synchronously, and nothing is sent. Otherwise the URL carries channel=ANDROID and the
 * access token in its query string, and the result arrives later: onDone forwards DONE with the
 * parsed item, and onError goes to handleErrorWithToastMessage. Any exception thrown while
 * building or starting a request is only printed, so the listener then receives no callback at
 * all.
 */
public class ListenApiImpl implements IListenApi, IAuthenticationApi {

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

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/ecommerce");
            sb.append("/upgradeBillingPlan");
            sb.append("?channel=");
            sb.append("ANDROID");
            sb.append("&accessToken=");
            sb.append(accessToken);

            // For POST calls the business fields go in the request params, not in the URL; only
            // channel and accessToken are in the query string.
            ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("billingPlanType", billingPlanType);
            params.put("billingPlanId", billingPlanId);

            RNRequest<JSONObject> request =
                    new RNRequestJson(sb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String url, JSONObject item, RNResponse response) {
                            ListenApiUtils.log("ListenApiImpl", "upgradeBillingPlan() onDone requestUrl = " + url);
                            // Only the parsed item is passed on; the RNResponse is not forwarded
                            // to the listener.
                            listener.onDoneListenApi(ListenApiStatus.DONE, item);
                        }

                        @Override
                        public void onError(RNRequestErrorCode code, String url, String message) {
                            ListenApiUtils.log("ListenApiImpl", "upgradeBillingPlan() onError requestUrl = " + url
                                    + " message = " + message);
                            handleErrorWithToastMessage(listener, code, url, message);
                        }
                    });

            // Method and params are set before execute() so that the request goes out with them.
            request.setMethod(RNRequest.Method.POST);
            request.setParams(params);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts a purchase to /restapi/ecommerce/purchase. accessToken, productType and productId must
     * all be non-empty, or the listener gets ERROR_MISSING_PARAMS.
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
     * Reads purchase history with GET /restapi/ecommerce/history. Only accessToken is checked;
     * offset and limit are sent exactly as given, with no range check here.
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

            StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/ecommerce");
            sb.append("/history");
            // All options travel in the query string because this is a GET. For example, offset 20
            // and limit 10 appear as "&offset=20&limit=10". The three include flags are rendered
            // by getBooleanString.
            sb.append(String.format("?channel=%s&accessToken=%s&offset=%s&limit=%s&includeMonthlyCharge=%s&includeCreditPurchase=%s&includeStatusPurchase=%s",
                    "ANDROID",
                    accessToken,
                    String.valueOf(offset),
                    String.valueOf(limit),
                    ListenApiUtils.getBooleanString(includeMonthlyCharge),
                    ListenApiUtils.getBooleanString(includeCreditPurchase),
                    ListenApiUtils.getBooleanString(includeStatusPurchase)));

            // The logged query includes the access token, since the token is part of the URL.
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
     * Posts an invitation to /restapi/ecommerce/inviteFriend. Both accessToken and msisdn are
     * required, and the friend number is sent as the friendMsisdn param.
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
            // The emptiness check above applies to the raw msisdn. The value actually sent is
            // whatever getOnlyNumberFromMsisdn returns for it.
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
     * Reads the account with GET /restapi/user/account. The URL carries only channel and
     * accessToken, and no params are set.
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
     * Writes the auto holiday settings. This uses the same /restapi/user/autoholiday path that
     * getAutoHoliday reads with GET; only the method differs, so a path change must be made in
     * both. Only accessToken is required. Null lists are skipped, and if every list is null or
     * empty the POST still goes out with no params.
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

            // ArrayListMultimap keeps every value under one key in insertion order, so each pair
            // adds another holidaySet value instead of replacing the previous one. The same holds
            // for peopleSet and groupSet below.
            if (holidayList != null) {
                for (StatusPair statusItem : holidayList) {
                    String setString = getJsonStringForSet(statusItem.getKey(), statusItem.isOn());
                    // getJsonStringForSet returns null on JSONException, and TextUtils.isEmpty
                    // treats null as empty. A pair that fails to serialise is therefore dropped
                    // while the remaining pairs are still sent.
                    if (!TextUtils.isEmpty(setString)){
                        params.put("holidaySet", setString);
                    }
                }
            }

            if (peopleList != null) {
                for (StatusPair statusItem : peopleList) {
                    String setString = getJsonStringForSet(statusItem.getKey(), statusItem.isOn());
                    if (!TextUtils.isEmpty(setString)){
                        params.put("peopleSet", setString);
                    }
                }
            }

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
     * Serialises one StatusPair as a small JSON object, for example key "a" with isOn true gives
     * {"key":"a","on":true}. Returns null when JSONObject rejects the put, and callers must check
     * for that.
     */
    private String getJsonStringForSet(String key, boolean isOn) {
        try {
            JSONObject json = new JSONObject();
            json.put("key", key);
            json.put("on", Boolean.valueOf(isOn));
            return json.toString();
        } catch (JSONException e) {
            ListenApiUtils.log("ListenApiImpl", "getJsonStringForMusicMeta() JSONException");
        }

        return null;
    }

    /**
     * Posts the people profile to /restapi/user/people. Only accessToken is required; every other
     * argument is optional and is left out or defaulted when absent, as the steps below show.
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
            // defaultToneType is sent only when it is non-empty.
            if (!TextUtils.isEmpty(defaultToneType)) {
                params.put("defaultToneType", defaultToneType);
            }

            // Null ids inside a list are skipped and the others keep their list order. A null or
            // empty list sends no value for its key.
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

            // The three shuffle flags are always present in the params. A null argument is sent as
            // false rather than being left out, so a caller cannot omit a flag by passing null.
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

            // Each non-null msisdn is passed through getOnlyNumberFromMsisdn. The values stay in
            // list order under the peopleOrderSet key, because ArrayListMultimap preserves
            // insertion order per key.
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
     * Reads the auto holiday settings with GET on the same path that updateAutoHoliday posts to.
     * The URL carries only channel and accessToken.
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
     * Lists the user's tones with GET /restapi/user/mytones. accessToken and productType are
     * required. offset, limit and ascending are always in the query, while sorting and
     * toneTypeList are added only when given.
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

            // Sorting is appended only when sortingStr is neither null nor empty; otherwise the
            // server receives no sorting parameter.
            if (sortingStr != null && !TextUtils.isEmpty(sortingStr)) {
                sb.append("&sorting=");
                sb.append(sortingStr);
            }

            // Each tone type appends its own toneTypeList parameter. Two types give
            // "&toneTypeList=X&toneTypeList=Y", where X and Y come from toString(). A null or
            // empty list appends nothing.
            if (toneTypes != null && toneTypes.size() > 0) {

                for (ToneType toneType : toneTypes) {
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

            // GET sends everything in the URL built above, so no params are attached.
            request.setMethod(RNRequest.Method.GET);
            request.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
