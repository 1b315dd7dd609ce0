package com.valsaro.metrorbt.domain.components.api.impl;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusPair;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.foundation.http.RNRequest;
import com.valsaro.metrorbt.foundation.http.RNRequestErrorCode;
import com.valsaro.metrorbt.foundation.http.RNRequestJson;
import com.valsaro.metrorbt.foundation.http.RNResponse;
import java.util.List;
import org.json.JSONObject;

/**
 * Client for the user endpoints under "/restapi/user". Every call follows the same contract: with
 * a null listener it returns without sending anything. With a blank required argument it reports
 * ERROR_MISSING_PARAMS and a null result at once, without sending a request. Otherwise it reports
 * DONE or the error path once the request finishes. The access token travels in the query string,
 * so every URL that gets logged goes through maskToken first.
 */
public class ListenApiImpl  implements IListenApi, IAuthenticationApi {

    /**
     * Deletes one of the user's tones. toneType and toneId go in the POST body and the token goes
     * in the query string; all three are required.
     */
    @Override
    public void deleteMyTone(final String accessToken, final String toneType, final String toneId,
                             final IListenApiListener<JSONObject> listener) {
        try {
            ListenApiUtils.log("ListenApiImpl", "deleteMyTone()");

            // Every outcome is delivered through the listener, so without one there is nothing to
            // report to and no request is sent.
            if (listener == null) {
                ListenApiUtils.log("ListenApiImpl", "deleteMyTone(): The request is canceled because the listener is null.");
                return;
            }

            // This check runs before the URL is built, so a blank value never reaches the server
            // and the listener hears about it on the caller's thread.
            if (ListenApiUtils.isEmptyStringIncluded(accessToken, toneType, toneId)) {
                ListenApiUtils.log("ListenApiImpl", "deleteMyTone(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            // channel=ANDROID is fixed for every call. The token is added after it without
            // encoding, so it must already be safe to use in a URL.
            sb.append("/mytones/delete?channel=ANDROID&accessToken=").append(accessToken);

            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            params.put("toneType", toneType);
            params.put("toneId", toneId);

            final RNRequest<JSONObject> request = new RNRequestJson(sb.toString(),
                    new RNRequest.OnDoneListener<JSONObject>() {
                        @Override
                        public void onDone(String requestUrl, JSONObject result, RNResponse response) {
                            // The raw request URL contains the token, so it is masked before it is
                            // logged.
                            ListenApiUtils.log("ListenApiImpl", "deleteMyTone() onDone requestUrl = " + maskToken(requestUrl, accessToken));
                            // The server's JSON is passed through without being checked; the
                            // listener has to read any error fields in it itself.
                            listener.onDoneListenApi(ListenApiStatus.DONE, result);
                        }

                        @Override
                        public void onError(RNRequestErrorCode errCode, String requestUrl, String errMsg) {
                            ListenApiUtils.log("ListenApiImpl", "deleteMyTone() onError requestUrl = " + maskToken(requestUrl, accessToken) + " message = " + errMsg);
                            // Error reporting to the listener is handled by the shared helper, so
                            // every endpoint reacts to failures the same way.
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
     * Reads the user's status profile. Only the access token is required.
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

            // This is the same path that updateStatusProfile posts to; here GET with no body reads
            // the profile, and the POST there changes it.
            request.setMethod(RNRequest.Method.GET);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a recurring status. The product id, days, start time and end time are all required
     * and sent as given; this method does not check their format.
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

            if (ListenApiUtils.isEmptyStringIncluded(accessToken, accessToken, statusProductId, daysOfWeek, startTime, endTime)) {
                ListenApiUtils.log("ListenApiImpl", "createRecurringStatus(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

            final StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl());
            sb.append("/restapi/user");
            sb.append("/statuses/").append("createRecurringStatus?channel=ANDROID&accessToken=").append(accessToken);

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
     * Changes an existing recurring status, identified by recurringStatusId. The same fields as in
     * createRecurringStatus are required, and all of them are sent again.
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
     * Removes the recurring status with the given id. The id is sent in the POST body.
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
     * Partial account update. Only the fields that are supplied are sent: a null Boolean or an
     * empty string leaves that field out of the body, while Boolean.FALSE is still sent. Only the
     * access token is required, so a call with every field null posts an empty body.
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
            // Booleans are converted to strings by ListenApiUtils.getBooleanString, so each flag
            // has the same text form as in the other calls.
            if (unsubscribingReserved != null) {
                params.put("unsubscribingReserved", ListenApiUtils.getBooleanString(unsubscribingReserved));
            }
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
     * Turns a status on or off. activate and duration are always sent, because primitives have no
     * absent value; for example a duration of 30 is sent as "30". statusType is optional.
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
            params.put("activate", ListenApiUtils.getBooleanString(activate));
            params.put("duration", String.valueOf(duration));
            // A null statusType, or one whose string form is empty, is left out of the body rather
            // than sent as an empty value.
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
     * Replaces parts of the status profile. Every argument except the token and listener is
     * optional, and a null argument adds nothing to the body.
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

            // A multimap is used because the same key is added once per pair; each pair becomes
            // its own "statusOrderSet", "peopleSet" or "groupSet" value, in list order.
            final ListMultimap<String, Object> params = ArrayListMultimap.create();
            if (statusOrders != null) {
                for (StatusPair pair : statusOrders) {
                    // A pair whose JSON string comes back empty is left out. A null list is
                    // skipped, and an empty list adds nothing for its key.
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
            // otherAccountPostingEnabled is sent only together with a non-empty otherAccountType,
            // so the flag has no effect when no type is given.
            if (!TextUtils.isEmpty(otherAccountType)) {
                params.put("otherAccountType", otherAccountType);
                params.put("otherAccountPostingEnabled", ListenApiUtils.getBooleanString(otherAccountPostingEnabled));
            }
            // statusType is put in as the enum object itself, while updateStatus puts in its
            // toString() value.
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
     * Uploads a file as a multipart file parameter instead of a form field. Only the listener is
     * checked here; the token and file are passed on as given.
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
            sb.append("/uploadStudioTempUgcFile?channel=ANDROID&accessToken=").append(accessToken);

            // File parameters are kept in a separate String multimap and handed to setFileParams,
            // apart from the ordinary params used by the other calls.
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
            request.setFileParams(fileParams);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every occurrence of the token in the URL with "***" so a URL can be logged without
     * its credential; for example "…/statuses?channel=ANDROID&accessToken=abc123" becomes
     * "…/statuses?channel=ANDROID&accessToken=***". A null URL is returned as it is. An empty
     * token also returns the URL unchanged, because String.replace with an empty target would put
     * the mask between every character.
     */
    private static String maskToken(final String url, final String accessToken) {
        if (url == null || TextUtils.isEmpty(accessToken)) {
            return url;
        }
        return url.replace(accessToken, "***");
    }
}
