/*
 * Downloads an image in the background and decodes it into a Bitmap for the listener. execute()
 * passes the stored URL to AsyncTask.execute; doInBackground then runs an RNHttpClient for it and
 * decodes the bytes, and onPostExecute reports to the listener. Any failure, whether a request
 * error, empty data or bytes that cannot be decoded, ends as a null Bitmap and is reported as
 * NOT_DEFINED.
 */
package com.valsaro.metrorbt.foundation.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class RNRequestBitmap extends RNRequest<Bitmap> {

	private final String TAG = "RNRequestBitmap";
	private final int NOT_DEFINED_TIME_OUT = -1;
	private final String ENCODING = "UTF-8";

	private RNResponse mResponse;
	/**
	 * Kept in a field so that cancel() can abort the request while it is in flight.
	 */
	private RNHttpClient mHttpClient;

	public RNRequestBitmap(String aRequestUrl,
			RNRequest.OnDoneListener aListener) {
		super(aRequestUrl, aListener);
		mResponse = new RNResponse();
	}

	public void execute(int timeOut) {
		HttpUtils.debug(TAG, "execute() timeout = " + timeOut);
		// This is AsyncTask.execute(String...), which runs doInBackground off the main thread and
		// then onPostExecute on it.
		this.execute(getRequestUrl());
	}

	public void execute() {
		this.execute(NOT_DEFINED_TIME_OUT);
	}

	protected Bitmap handleResponse(RNResponse response) {
		HttpUtils.debug(TAG, "handleResponse()");
		Bitmap b = null;
		if (response.getData() == null) {
			return b;
		}
		try {
			// BitmapFactory returns null for bytes it cannot decode, and that null reaches
			// onPostExecute as a failure.
			b = BitmapFactory.decodeByteArray(response.getData(), 0,
					response.getData().length);
		} catch (Exception e) {
			HttpUtils.debug(TAG, "Exception Error e = " + e.getMessage());
		}
		return b;
	}

	@Override
	public void cancel() {
		HttpUtils.debug(TAG, "cancel()");
		if (mHttpClient != null) {
			mHttpClient.abort();
		}
	}

	@Override
	protected Bitmap doInBackground(String... url) {

		// url[0] is the request URL passed by execute(int); the method is the one set through
		// setMethod, and file parameters are not used here.
		mHttpClient = new RNHttpClient(url[0], getParams(), getMethod(),
				mResponse);

		try {
			mHttpClient.execute();
			return handleResponse(mResponse);
		} catch (RNRequestException e) {
			HttpUtils.debug(TAG, "HttpManagerException: " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			HttpUtils.debug(TAG,
					"Done: response's message = " + mResponse.getMessage());
			if (mDoneListener != null) {
				// onDone receives the same response object that the HTTP client filled in.
				mDoneListener.onDone(this.getRequestUrl(), bitmap, mResponse);
			}
		} else {
			HttpUtils.debug(TAG, "ERROR: response's message = " + mResponse.getMessage());
			if (mDoneListener != null) {
				mDoneListener.onError(RNRequestErrorCode.NOT_DEFINED,
						getRequestUrl(), "HttpManagerException");
			}
		}
	}
}
