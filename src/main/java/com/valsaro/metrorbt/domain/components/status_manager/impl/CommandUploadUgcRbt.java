/*
 * Uploads the file at a given path through the API and reports the mapped result code back to the
 * caller. create rejects a null controller, serializer, path, API or token by returning null.
 * execute starts the upload with this command as the listener and returns at once. When the API
 * finishes, onDoneListenApi converts the status and JSON body with StatusApiResultParser and
 * passes the resulting code to notifyCaller, which invokes the optional callback.
 */
package com.valsaro.metrorbt.domain.components.status_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.serializer.IStatusSerializer;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandUploadUgcRbt implements ICommand, IListenApiListener<JSONObject> {

	private IStatusManagerController mController = null;
	private IStatusSerializer mSerializer = null;
	private String mUgcFilePath = null;
	private IListenApi mApi = null;
	private String mAccessToken = null;
	private IStatusManagerCallback mCallback = null;
	
	public static CommandUploadUgcRbt create(
			IStatusManagerController controller, 
			IStatusSerializer serializer,
			String ugcFilePath, 
			IListenApi api, 
			String accessToken, 
			IStatusManagerCallback callback) {
		
		// The callback may be null; notifyCaller then simply skips the notification.
		if (controller == null
			|| serializer == null
			|| api == null
			|| accessToken == null
			|| ugcFilePath == null) {
			return null;
		}
		
		return new CommandUploadUgcRbt(controller, serializer, ugcFilePath, api, accessToken, callback);
	}

	private CommandUploadUgcRbt(
			IStatusManagerController controller, 
			IStatusSerializer serializer, 
			String ugcFilePath, 
			IListenApi api,
			String accessToken,
			IStatusManagerCallback callback) {
		
		mController = controller;
		mUgcFilePath = ugcFilePath;
		mApi = api;
		mAccessToken = accessToken;
		mSerializer = serializer;
		mCallback = callback;
	}

	@Override
	public boolean execute() {
		mApi.uploadUgcRbt(mAccessToken, mUgcFilePath, this);
		
		// Returning true only confirms that the upload was started; success or failure is
		// delivered later through onDoneListenApi.
		return true;
	}
	
	@Override
	public void onDoneListenApi(ListenApiStatus resultStatus, JSONObject result) {
		StatusManagerError errorCode = StatusApiResultParser.parseError(resultStatus, result);
		
		// A successful upload triggers no local state change here. Success and failure reach the
		// caller by the same path, differing only in the code.
		if (errorCode == StatusManagerError.NONE) {
			// do nothing
		}
		
		notifyCaller(errorCode);
	}
	
	private void notifyCaller(StatusManagerError errorCode) {
		// Exceptions from the callback are printed and not rethrown, so the API listener call
		// always returns normally.
		try {
			if (mCallback == null) return;
			mCallback.onComplete(StatusManagerRequest.UPLOAD_UGC_RBT, errorCode);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
