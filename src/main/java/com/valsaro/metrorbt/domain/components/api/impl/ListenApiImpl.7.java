package com.valsaro.metrorbt.domain.components.api.impl;
import android.text.TextUtils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.foundation.http.RNRequest;
import com.valsaro.metrorbt.foundation.http.RNRequestErrorCode;
import com.valsaro.metrorbt.foundation.http.RNRequestJson;
import com.valsaro.metrorbt.foundation.http.RNResponse;
import org.json.JSONObject;

public class ListenApiImpl implements IListenApi, IAuthenticationApi {

	/**
	 * Uploads the file at filePath with a title to uploadStudioUgcRbt. Only the listener is
	 * checked here. The token, path and title go into the request as given, even when empty or
	 * null.
	 */
	@Override
	public void uploadStudioUgcRbt(final String accessToken, String filePath, String title, 
			final IListenApiListener<JSONObject> listener) {
		
		// Any exception thrown while the request is built or started is only printed. The listener
		// then gets no callback, so callers cannot rely on hearing back in that case. Every method
		// in this class follows the same pattern.
		try {
			ListenApiUtils.log("ListenApiImpl", "updateStatus()");
			
			// Checks if the listener is valid
			if (listener == null) {
				// Without a listener there is nobody to report a result to. The call returns
				// without sending anything and without reporting a status.
				ListenApiUtils.log("ListenApiImpl", "updateStatus(): The request is canceled because the listener is null.");
				return;
			}
			
			// Build request url
			StringBuilder urlSb = new StringBuilder(ListenApiUtils.getListenUrl()).
					append("/restapi/user").append("/uploadStudioUgcRbt?channel=ANDROID&accessToken=").append(accessToken);
			
			// File upload setup
			ListMultimap<String, String> mapImageParams;
			// ArrayListMultimap keeps insertion order and allows repeated keys. File parts are
			// kept in their own map, apart from the text params, because they are passed to
			// setFileParams rather than setParams.
			mapImageParams = ArrayListMultimap.create();
			// The "file" part carries the local path of the file to upload, not its contents.
			mapImageParams.put("file", filePath);
			
			ListMultimap<String, Object> mapParams;
			mapParams = ArrayListMultimap.create();
			// The title travels as an ordinary form field next to the file part.
			mapParams.put("title", title);
			
			// Request setup
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				// DONE is reported for any response that reaches onDone. Nothing here inspects the
				// JSON, so any server-side failure flag in it is left for the listener to read.
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "updateStatus() onDone requestUrl = " + requestUrl);
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				// Errors are not turned into a status here. The listener is handed to
				// handleErrorWithToastMessage together with the code, URL and message.
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "updateStatus() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			// POST is required because the form field and the file part are sent in the request
			// body.
			request.setMethod(RNRequest.Method.POST);
			request.setParams(mapParams);
			request.setFileParams(mapImageParams);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same upload flow as uploadStudioUgcRbt, but it goes to uploadUgcRbt and sends only the file
	 * part, with no title. As there, only the listener is checked before sending.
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
			// Only file params are set. No setParams call is made, so the body holds just the
			// "file" part.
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
			
			// The token is checked before any URL is built. A missing token is reported to the
			// listener right away, as ERROR_MISSING_PARAMS with a null result. Listeners must
			// therefore accept a null JSONObject.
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
			// GET suffices because all the data this call needs is already in the query string.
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
			// As in unsubscribe, the token in the query string is the only input, so no body or
			// params are set.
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
			// The token is the only input, carried in the query string, so the request has no
			// body.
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
			// The flag is sent as a form field whose string form comes from getBooleanString. Only
			// the token goes in the URL.
			mapParams.put("downgradingReserved", ListenApiUtils.getBooleanString(reserve));
			
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
					ListenApiUtils.log("ListenApiImpl", "setDowngradingReservation() onDone");
					listener.onDoneListenApi(ListenApiStatus.DONE, response);
				}
				@Override
				public void onError(RNRequestErrorCode errorCode, String requestUrl, String message) {
					ListenApiUtils.log("ListenApiImpl", "setDowngradingReservation() onError requestUrl = " + requestUrl + " message = " + message);
					handleErrorWithToastMessage(listener, errorCode, requestUrl, message);
				}
			});
			// POST is required because downgradingReserved travels in the body, not in the query
			// string.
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
			// The body field name here is unsubscribingReserved. setDowngradingReservation builds
			// the same shape of request with downgradingReserved instead.
			mapParams.put("unsubscribingReserved", ListenApiUtils.getBooleanString(reserve));
			
			RNRequest<JSONObject> request = new RNRequestJson(urlSb.toString(), new RNRequest.OnDoneListener<JSONObject>() {
				@Override
				public void onDone(String requestUrl, JSONObject response, RNResponse rnResponse) {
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
			
			// Both the token and msisdn must be present. The check runs on msisdn exactly as
			// passed in. The value actually sent is whatever getOnlyNumberFromMsisdn returns for
			// it.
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
			// The target number goes in the POST body, not in the query string.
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
			
			// Only accessToken and accountType are required. otherAccountId and otherAccountToken
			// are optional and are checked separately below.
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
			// The account type is sent under the key "setOtherAccount".
			mapParams.put("setOtherAccount", accountType);
			// TextUtils.isEmpty is true for both null and "". An absent id or token is therefore
			// left out of the body entirely rather than sent blank.
			if (!TextUtils.isEmpty(otherAccountId)) { mapParams.put("otherAccountId", otherAccountId); }
			if (!TextUtils.isEmpty(otherAccountToken)) { mapParams.put("otherAccountToken", otherAccountToken); }
			// The posting flag is always sent, even when the id and token are both left out.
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
			
			// Both the token and the account type must be present before anything is sent.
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
			// The type is the only body field. The token goes in the URL as with every other call
			// here.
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
}
