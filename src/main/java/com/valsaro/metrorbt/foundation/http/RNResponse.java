/*
 * Holds the outcome of one HTTP request in plain fields. Each chained setter stores its argument
 * unchanged and returns the same instance. Nothing is checked, so a field stays null, or 0 for the
 * code, until its setter runs. Only the body bytes and the message can be read back from this
 * class.
 */
package com.valsaro.metrorbt.foundation.http;

import java.io.File;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * What RNHttpClient received for a request: status, body and the connection it came over. Each
 * setter returns this so that the client can fill it in one chain.
 */
public class RNResponse {
	/**
	 * Stays 0 until code() is called, so 0 means no status was recorded.
	 */
	private int mCode;
	private String mMessage;
	private String mError;
	private String mRedirect;
	private Date mTime;
	private byte[] mData;
	private File mFile;
	private DefaultHttpClient mClient;
	private HttpContext mContext;
	private Header[] mHeaders;

	public RNResponse code(int code) {
		mCode = code;
		return this;
	}

	public RNResponse message(String message) {
		mMessage = message;
		return this;
	}

	public RNResponse error(String error) {
		mError = error;
		return this;
	}

	public RNResponse redirect(String redirect) {
		mRedirect = redirect;
		return this;
	}

	public RNResponse time(Date time) {
		mTime = time;
		return this;
	}

	/**
	 * The caller's array is stored by reference, so later writes to that array show through
	 * getData().
	 */
	public RNResponse data(byte[] data) {
		mData = data;
		return this;
	}

	public RNResponse file(File file) {
		mFile = file;
		return this;
	}

	public RNResponse client(DefaultHttpClient client) {
		mClient = client;
		return this;
	}

	public RNResponse context(HttpContext context) {
		mContext = context;
		return this;
	}

	public RNResponse headers(Header[] headers) {
		mHeaders = headers;
		return this;
	}

	/**
	 * Returns the stored array itself, not a copy, or null if data() was never called.
	 */
	public byte[] getData() {
		return mData;
	}

	public String getMessage() {
		return mMessage;
	}
}
