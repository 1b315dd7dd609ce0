package com.valsaro.metrorbt.domain.components.api.impl;

import android.text.TextUtils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.foundation.http.RNRequest;
import com.valsaro.metrorbt.foundation.http.RNRequestErrorCode;
import com.valsaro.metrorbt.foundation.http.RNRequestJson;
import com.valsaro.metrorbt.foundation.http.RNResponse;

import java.net.URLEncoder;
import java.util.List;
import org.json.JSONObject;

public class ListenApiImpl implements IListenApi, IAuthenticationApi {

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

			if(ListenApiUtils.isEmptyStringIncluded(seed)) {
				ListenApiUtils.log("ListenApiImpl", "registerAwaiter(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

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

            RNRequest<JSONObject> request = new RNRequestJson(url, new RNRequest.OnDoneListener<JSONObject>() {
                @Override
                public void onDone(String requestUrl, JSONObject responseListenApi, RNResponse response) {
                    ListenApiUtils.log("ListenApiImpl", "checkNetworkUserInfo() onDone requestUrl = " + requestUrl);
                    listener.onDoneListenApi(ListenApiStatus.DONE, responseListenApi);
                }

                @Override
                public void onError(RNRequestErrorCode code, String requestUrl, String message) {
                    ListenApiUtils.log("ListenApiImpl", "checkNetworkUserInfo() onError requestUrl = " + requestUrl + " message = " + message);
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

            final ListMultimap<String, Object> params = ArrayListMultimap.create();
			params.put("appBuild", ListenApp.instance().versionCode());
			params.put("includeServiceInfo", isToGetServiceInformation);
			params.put("deviceType", "ANDROID");

            if (!TextUtils.isEmpty(userId)) {
                params.put("msisdn", userId);
            }

            if (carrierIdList != null && carrierIdList.size() > 0) {
                for (String carrierId : carrierIdList) {
                    params.put("carrierIdList", carrierId);
                }
            }
			ListenAppConfig.Preference userPreference = ListenAppConfig.Preference.GCM_REGISTRATION_ID;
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

            if(ListenApiUtils.isEmptyStringIncluded(accessToken)) {
                ListenApiUtils.log("ListenApiImpl", "resumeApplePassSuspended(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
                return;
            }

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

			StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/user").append("/setMrcConsented?channel=ANDROID")
					.append("&accessToken=").append(accessToken);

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

            if(payloadType == null) {
                ListenApiUtils.log("ListenApiImpl", "requestPayload(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
            }

            if(ListenApiUtils.isEmptyStringIncluded(userId)) {
                ListenApiUtils.log("ListenApiImpl", "requestPayload(): The request is canceled because one of parameters is null.");
                listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
            }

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

            final ListMultimap<String, Object> params = ArrayListMultimap.create();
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

	@Override
	public void verifyGiabSubscription(String accessToken, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "verifyGiabSubscription()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "verifyGiabSubscription(): The request is canceled because the listener is null.");
				return;
			}

			if(ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "verifyGiabSubscription(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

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

	@Override
	public void addEventTraceLog(String accessToken, String traceEventType, String traceEventSource, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "addEventTraceLog()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "addEventTraceLog(): The request is canceled because the listener is null.");
				return;
			}

			if(ListenApiUtils.isEmptyStringIncluded(accessToken, traceEventType, traceEventSource)) {
				ListenApiUtils.log("ListenApiImpl", "addEventTraceLog(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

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
					handleErrorWithoutToastMessage(listener, code, requestUrl, message);
				}
			});
			request.setMethod(RNRequest.Method.GET);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getSpecialEvent(String accessToken, String eventType,
			final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getSpecialEvent()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getSpecialEvent(): The request is canceled because the listener is null.");
				return;
			}

			if(ListenApiUtils.isEmptyStringIncluded(accessToken, eventType)) {
				ListenApiUtils.log("ListenApiImpl", "getSpecialEvent(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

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

	@Override
	public void setSpecialEvent(String accessToken, String eventType, String eventItemId, boolean eventToneEnabled, boolean eventStatusEnabled,
								final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "setSpecialEvent()");
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "setSpecialEvent(): The request is canceled because the listener is null.");
				return;
			}

			if(ListenApiUtils.isEmptyStringIncluded(accessToken, eventType)) {
				ListenApiUtils.log("ListenApiImpl", "setSpecialEvent(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}

			StringBuilder sb = new StringBuilder(ListenApiUtils.getListenUrl()).append("/restapi/user").append("/specialEvent?channel=ANDROID")
					.append("&accessToken=").append(accessToken)
					.append("&eventItemType=").append(eventType);

			final ListMultimap<String, Object> params = ArrayListMultimap.create();
			params.put("eventType", eventType);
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
}
