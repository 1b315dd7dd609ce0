package com.valsaro.metrorbt.foundation.http;

import android.os.AsyncTask;

import com.google.common.collect.ListMultimap;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Asynchronous Web service downloading
 * @param <T> the type of the handled response
 */
public abstract class RNRequest<T> extends AsyncTask<String, Void, T> {

	/**
	 * Fixed at construction and passed to AsyncTask.execute by subclasses.
	 */
	private final String mRequestUrl;
	private ListMultimap<String, Object> mParams;
	private ListMultimap<String, String> mFileUrlParams;
	private Method mMethod;

	/**
	 * May be null. Subclasses call it from onPostExecute.
	 */
	protected OnDoneListener<T> mDoneListener;

	/** The request method */
	public enum Method {
		/**
		 * Selects the HttpClient request type. GET and DELETE ignore params.
		 */
		POST, DELETE, GET
	};

	public interface OnDoneListener<T> {
		/**
		 * @param url
		 * @param t
		 *            the handled response
		 * @param response
		 */
		void onDone(String url, T t, RNResponse response);

		/**
		 * exceptionStr is not null
		 * 
		 * @param errorCode
		 * @param url
		 *            The same as mUrl.
		 * @param exceptionStr
		 */
		void onError(RNRequestErrorCode errorCode, String url,
				String exceptionStr);
	}

	/**
	 * RNRequest
	 * 
	 * @param aRequestUrl
	 *            URL of WebService
	 * @param aOnDoneListener
	 *            callback listener
	 */
	public RNRequest(String aRequestUrl, OnDoneListener<T> aOnDoneListener) {
		mRequestUrl = aRequestUrl;
		mDoneListener = aOnDoneListener;

		// An empty or null URL is reported synchronously from the constructor, before anything
		// runs. The object is still built and can still be executed.
		if (HttpUtils.isStringEmpty(aRequestUrl) && mDoneListener != null) {
			mDoneListener.onError(RNRequestErrorCode.INVALID_URL, aRequestUrl,
					"url is null.");
		}
	}

	/**
	 * Setters store references and must be called before execute, because the values are read in
	 * doInBackground.
	 */
	public void setParams(ListMultimap<String, Object> aParams) {
		mParams = aParams;
	}

	public void setFileParams(ListMultimap<String, String> aFileParams) {
		mFileUrlParams = aFileParams;
	}

	public void setMethod(Method aMethod) {
		mMethod = aMethod;
	}

	public String getRequestUrl() {
		return mRequestUrl;
	}

	protected Method getMethod() {
		return mMethod;
	}

	protected ListMultimap<String, Object> getParams() {
		return mParams;
	}

	protected ListMultimap<String, String> getFileParams() {
		return mFileUrlParams;
	}

	/**
	 * Load url
	 */
	public abstract void execute();

	/**
	 * Load url with timeout
	 * 
	 * @param timeOut
	 */
	public abstract void execute(int timeOut);

	/**
	 * Handle the final response
	 * 
	 * @param response
	 * @return The handled object needed by callback interface
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 */
	protected abstract T handleResponse(RNResponse response)
			throws JSONException, UnsupportedEncodingException;

	/**
	 * cancel
	 */
	public abstract void cancel();
}
