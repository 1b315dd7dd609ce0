package com.valsaro.metrorbt.foundation.http;

//HTTP request Exception object, it is used to differentiate embedded exception for debugging purpose
public class RNRequestException extends Exception {

	private RNRequestErrorCode mErrorCode;
	private String mRequestUrl;


	/**
	 * The url is kept so error callbacks can report which request failed.
	 */
	public RNRequestException(String message, RNRequestErrorCode errorCode, String url) {
		super(message);
		mErrorCode = errorCode;
		mRequestUrl = url;
	}

	@Override
	public String getMessage() {
		return super.getMessage();
	}

	public RNRequestErrorCode getErrorCode() {
		return mErrorCode;
	}
	
	public String getRequestUrl() {
		return mRequestUrl;
	}
}
