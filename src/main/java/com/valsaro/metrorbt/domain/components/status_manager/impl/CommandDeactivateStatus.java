/*
 * Deactivates the currently active status. execute() sends an update with the activation flag
 * false, using the type, rbt id and duration held by the active status. onDoneListenApi() clears
 * the status through the controller once the server result parses as NONE. create() accepts a null
 * active status; in that case execute() skips the API and reports ALREADY_DEACTIVATED at once.
 * Outcomes are reported under DEACTIVATE_STATUS.
 */
package com.valsaro.metrorbt.domain.components.status_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandDeactivateStatus implements ICommand, IListenApiListener<JSONObject> {
	
	private IStatusManagerController mController = null;
	private IStatusManagerCallback mCallback = null;
	private IListenApi mApi = null;
	private IActiveStatus mActiveStatus = null;
	private String mAccessToken = null;

	private CommandDeactivateStatus(IStatusManagerController controller, IActiveStatus activeStatus, IListenApi api, String accessToken, IStatusManagerCallback callback){
		mController = controller;
		mActiveStatus = activeStatus;
		mApi = api;
		mAccessToken = accessToken;
		mCallback = callback;
	}
	
	public static CommandDeactivateStatus create
	(
		IStatusManagerController controller,
		IActiveStatus activeStatus,
		IListenApi api, 
		String accessToken,
		IStatusManagerCallback callback
	){
		// The active status is not checked here; a null one is handled in execute() instead.
		if(
			controller == null ||
			api == null ||
			accessToken == null
		){
			return null;
		}
		
		return new CommandDeactivateStatus(controller, activeStatus, api, accessToken, callback);
	}
	
	//************************************************
	// Private
	//************************************************	
	private void notifyCaller(StatusManagerError error){
		// A null callback ends quietly, and callback exceptions are printed and swallowed.
		try{
			if(mCallback == null){
				return;
			}
			mCallback.onComplete(StatusManagerRequest.DEACTIVATE_STATUS, error);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
		StatusManagerError error = StatusApiResultParser.parseError(
			status, 
			result
		);

		if(error == StatusManagerError.NONE){
			// If the controller refuses after the server succeeded, the error becomes
			// CAN_NOT_DEACTIVATE_STATUS.
			if(!mController.deactivateStatus(mActiveStatus)){
				error = StatusManagerError.CAN_NOT_DEACTIVATE_STATUS;
			}
		}
		
		notifyCaller(error);
	}

	@Override
	public boolean execute() {

		// With nothing active, the caller is notified synchronously and false is returned. No API
		// request is sent, so onDoneListenApi is not called.
		if(mActiveStatus == null){
			notifyCaller(StatusManagerError.ALREADY_DEACTIVATED);
			return false;
		}
		
		// The status type is read from the active status rather than passed in, so the type sent
		// is whatever the active status reports.
		mApi.updateStatus(
			mAccessToken,
			mActiveStatus.getStatusType(),
			mActiveStatus.getStatus().getRbtId(),
			false,
			mActiveStatus.getStatus().getDurationInMin(),
			this
		);
		return true;
	}
}
