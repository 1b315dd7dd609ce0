package com.valsaro.metrorbt.domain.components.api.impl;

import android.text.TextUtils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.GroupCaller;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.foundation.http.RNRequest;
import com.valsaro.metrorbt.foundation.http.RNRequestErrorCode;
import com.valsaro.metrorbt.foundation.http.RNRequestJson;
import com.valsaro.metrorbt.foundation.http.RNResponse;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and starts the Listen REST requests. Each public method checks its listener and required
 * inputs, builds the URL on ListenApiUtils.getListenUrl(), and hands it to an RNRequestJson. Reads
 * use GET with everything in the URL. Group changes use POST with a params body.
 */
public class ListenApiImpl implements IListenApi, IAuthenticationApi {

	@Override
	public void getGroup(String accessToken, final IListenApiListener<JSONObject> listener) {
		try {
			ListenApiUtils.log("ListenApiImpl", "getGroup()");
			// A null listener ends the call silently and nothing is sent, since no result could be
			// delivered.
			if (listener == null) {
				ListenApiUtils.log("ListenApiImpl", "getGroup(): The request is canceled because the listener is null.");
				return;
			}
			// On a missing token the listener is answered at once with ERROR_MISSING_PARAMS and a
			// null object, before any network work.
			if (ListenApiUtils.isEmptyStringIncluded(accessToken)) {
				ListenApiUtils.log("ListenApiImpl", "getGroup(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/user");
			strUrl.append("/group?channel=ANDROID&accessToken=");
			// The token goes into the query string exactly as given.
			strUrl.append(accessToken);//accessToken
			// 2. make 'listener'
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "getGroup() onDone requestUrl = " + requestUrl);
					// DONE is reported with the object passed on as received, so the listener must
					// inspect its contents itself.
					listener.onDoneListenApi(ListenApiStatus.DONE, object);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String errorMsg) {
					ListenApiUtils.log("ListenApiImpl", "getGroup() onError " + "requestUrl = " + requestUrl + " message = " + errorMsg);
					// Failures go to handleErrorWithToastMessage rather than straight to the
					// listener's onDoneListenApi.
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
	 * Posts a new group. Only accessToken is required. The name is left out when empty.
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
			if (!TextUtils.isEmpty(name)) {
				params.put("name", name);
			}
			// 3. add each caller as a json string
			if (callerList != null) {
				for (GroupCaller caller : callerList) {
					// A null element in callerList throws inside getJsonStringForGroupCaller,
					// which only catches JSONException. The outer catch then ends the call, so no
					// request is sent and the listener is never called.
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
			// The three shuffle flags are always sent. A null Boolean becomes false, so the body
			// never lacks them.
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
			rnRequest.setMethod(RNRequest.Method.POST);
			rnRequest.setParams(params);
			rnRequest.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same body as createGroup plus "groupId", posted to updateGroup.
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
			// An empty groupId is left out rather than rejected, so the request still goes out
			// without it. Only the access token is checked.
			if (!TextUtils.isEmpty(groupId)) {
				params.put("groupId", groupId);
			}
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
	 * The group id travels in the POST body, not in the URL.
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
			// As in updateGroup, an empty groupId is omitted and the request is still sent.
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
	 * Serialises one caller as a JSON object string with "msisdn" and "name". On JSONException it
	 * returns null, and the callers put that null into params as a "callerSet" value. Under
	 * org.json rules a null name removes the key, so the object then holds only "msisdn".
	 */
	private String getJsonStringForGroupCaller(GroupCaller caller) {
		try {
			JSONObject callerParam = new JSONObject();
			callerParam.put("msisdn", getOnlyNumberFromMsisdn(caller.getMsisdn()));
			callerParam.put("name", caller.getName());
			return callerParam.toString();
		} catch (JSONException e) {
			ListenApiUtils.log("ListenApiImpl", "getJsonStringForGroupCaller() JSONException");
		}
		return null;
	}

	/**
	 * Each boolean flag becomes its own query parameter through getBooleanString. appBuild is
	 * always appended from the running app's versionCode.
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
			strUrl.append("&includeGenericInfo=");
			strUrl.append(ListenApiUtils.getBooleanString(reqGenericInfo));
			strUrl.append("&includeSpecialStoreInfo=");
			strUrl.append(ListenApiUtils.getBooleanString(reqSpecialStore));
			strUrl.append("&includeUserInfo=");
			strUrl.append(ListenApiUtils.getBooleanString(reqUserInfo));
			strUrl.append("&appBuild=");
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
	 * No access token here, and only productType is required. categoryId and billingPlanType are
	 * appended only when non-empty.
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
	 * The listener is the only input, so there is no missing-params path.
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
	 * offset and limit are sent as given, without range checks. For example, offset 20 and limit
	 * 10 give "/notices?channel=ANDROID&offset=20&limit=10".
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
			String params = String.format("/notices?channel=ANDROID&offset=%s&limit=%s",
					String.valueOf(offset), String.valueOf(limit));
			strUrl.append(params);
			// 2. make 'listener'
			RNRequest<JSONObject> rnRequest = new RNRequestJson(strUrl.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject object, RNResponse rnResponse) {
					// Unlike the other methods, this log writes the full response body.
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
	 * productType and categoryId are both required. The accsending flag is sent as the "ascending"
	 * query parameter.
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
			if (ListenApiUtils.isEmptyStringIncluded(productType, categoryId)) {
				ListenApiUtils.log("ListenApiImpl", "getToneProductList(): The request is canceled because one of parameters is null.");
				listener.onDoneListenApi(ListenApiStatus.ERROR_MISSING_PARAMS, null);
				return;
			}
			// 1. make 'url'
			StringBuilder strUrl = new StringBuilder(ListenApiUtils.getListenUrl());
			strUrl.append("/restapi/store");
			// With productType "A", categoryId "7", offset 0 and limit 20 this gives
			// "/category/products?channel=ANDROID&productType=A&categoryId=7&offset=0&limit=20&ascending="
			// followed by getBooleanString of the flag.
			String params = String.format("/category/products?channel=ANDROID&productType=%s&categoryId=%s&offset=%s&limit=%s&ascending=%s",
					productType, categoryId, String.valueOf(offset), String.valueOf(limit),
					ListenApiUtils.getBooleanString(accsending));
			strUrl.append(params);
			// sorting is appended after the fixed parameters and only when orderBy is non-empty.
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

}
