package com.valsaro.metrorbt.foundation.http;

/**
 * 
 * RNRequestErrorCode class, it is used to define HTTP request's error code
 *
 */
public enum RNRequestErrorCode {
	
	ABORTED,
	CONNECTION_EXCEPTION,
	INVALID_SERVER_RESPONSE,
	INVALID_URL,
	IO_EXCEPTION,
	JSON_EXCEPTION,
	UNSUPPORTED_ENCODING_EXCEPTION,
	/**
	 * Used when a failure matches none of the other codes.
	 */
	NOT_DEFINED
	
	
}
