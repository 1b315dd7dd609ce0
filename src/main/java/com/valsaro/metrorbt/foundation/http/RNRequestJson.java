package com.valsaro.metrorbt.foundation.http;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * RNRequestJson class, it is used to make HTTP request with AsyncTask, and parse response as JSON object
 *
 */
public class RNRequestJson extends RNRequest<JSONObject> {

	private final String TAG = "RNRequestJson";

	/**
	 * A value of -1 marks that no time-out was chosen; it is passed to RNHttpClient unchanged.
	 */
	private final int NOT_DEFINED_TIME_OUT = -1;
	private final String ENCODING = "UTF-8";

	private final RNResponse mResponse;

	private int mTimeOut;

	private RNHttpClient mHttpClient;

	private RNRequestException mException;

	/**
	 * Initializes instance members 
	 * 
	 * @param url the server request url
	 * @param doneListener the done listener for finishing HTTP request
	 */
	public RNRequestJson(String url, RNRequest.OnDoneListener doneListener) {
		super(url, doneListener);
		mResponse = new RNResponse();
	}

	/**
	 * Triggers the HTTP request with default time-out
	 */
	@Override
	public void execute() {
		try {
			execute(NOT_DEFINED_TIME_OUT);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Triggers the HTTP request with time-out definition
	 * 
	 * @param timeout the time-out in milliseconds
	 */
	@Override
	public void execute(int timeout) {
		try {
			// Stored before the task starts, because doInBackground reads it on the worker thread.
			mTimeOut = timeout;
			HttpUtils.debug(TAG, "execute() timeout = " + timeout);

			this.execute(getRequestUrl());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		JSONObject json = null;
		// If no parameter is given, an empty url is passed on.
		String url = "";

		if ((params != null) && (params.length > 0)) {
			url = params[0];
		}

		try {
			mHttpClient = new RNHttpClient(url, getParams(), getFileParams(), getMethod(), mTimeOut, mResponse);
			mHttpClient.execute();
			// handleResponse returns null instead of throwing when the body is valid JSON but not a
			// JSON object, so json can be null with no exception recorded.
			json = handleResponse(mResponse);

		} catch (RNRequestException e) {
			HttpUtils.debug(TAG, "HttpManagerException: " + e.getMessage());
			mException = e;
		} catch (JSONException e) {
			HttpUtils.debug(TAG, "JSONException: " + e.getMessage());
			mException = new RNRequestException(e.getMessage(), RNRequestErrorCode.JSON_EXCEPTION, url);
		} catch (UnsupportedEncodingException e) {
			HttpUtils.debug(TAG, "UnsupportedEncodingException: " + e.getMessage());
			mException = new RNRequestException(e.getMessage(), RNRequestErrorCode.UNSUPPORTED_ENCODING_EXCEPTION, url);
		} catch (Exception e) {
			e.printStackTrace();
			mException = new RNRequestException(e.getMessage(), RNRequestErrorCode.NOT_DEFINED, url);
		}

		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			if (result != null) {
				// A non-null result means the body parsed as a JSON object.
				mDoneListener.onDone(getRequestUrl(), result, mResponse);
				HttpUtils.debug(TAG, "Done: response's message = " + mResponse.getMessage());
			}
			else {
				// These defaults apply when no exception was recorded: the listener then gets
				// NOT_DEFINED with an empty url and message.
				RNRequestErrorCode errorCode = RNRequestErrorCode.NOT_DEFINED;
				String errorUrl = "";
				String errorMessage = ""; 
				if (mException != null) {
					errorCode = mException.getErrorCode();
					errorUrl = mException.getRequestUrl();
					errorMessage = mException.getMessage();
				}

				mDoneListener.onError(errorCode, errorUrl, errorMessage);
				HttpUtils.debug(TAG, "ERROR: " + errorMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 	Cancels(aborts) the HTTP request
	 */
	@Override
	public void cancel() {
		try {
			HttpUtils.debug(TAG, "cancel()");
			// mHttpClient stays null until doInBackground runs, so a cancel before then throws and
			// is caught here.
			mHttpClient.abort();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Handles the HTTP response
	 * 
	 * @param response the HTTP response
	 * @return the JSON from HTTP response
	 * @throws JSONException the JSON exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @see RNResponse
	 */
	@Override
	protected JSONObject handleResponse(RNResponse response) throws JSONException, UnsupportedEncodingException {
		JSONObject json = null;
		try {
			HttpUtils.debug(TAG, "handleResponse()");

			String data = "";

			// A null body is parsed as an empty string.
			if (response.getData() != null) {
				data = new String(response.getData(), ENCODING);
			}

			// Any other top-level value, such as an array, leaves json null.
			Object objChild = new JSONTokener(data).nextValue();

			if (objChild instanceof JSONObject) {
				json = (JSONObject) objChild;
			}
		} catch (JSONException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
}
