/*
 * Updates an existing recurring status. execute() sends its rbt id, recurring status id, days of
 * week and start and end times to the API. onDoneListenApi() applies the same object to the
 * controller only when the parsed result is NONE, then reports UPDATE_RECURRING_STATUS with the
 * final error. Instances come from create(), which returns null when the controller, status, API
 * or token is null.
 */
package com.valsaro.metrorbt.domain.components.status_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandUpdateRecurringStatus implements ICommand, IListenApiListener<JSONObject> {
	private IStatusManagerController mController = null;
	private IStatusManagerCallback mCallback = null;
	private IListenApi mApi = null;
	private IRecurringStatus mStatus = null;
	private String mAccessToken = null;

	private CommandUpdateRecurringStatus(IStatusManagerController controller, IRecurringStatus status, IListenApi api, String accessToken, IStatusManagerCallback callback){
		mController = controller;
		mStatus = status;
		mApi = api;
		mAccessToken = accessToken;
		mCallback = callback;
	}
	
	public static CommandUpdateRecurringStatus create
	(
		IStatusManagerController controlller,
		IRecurringStatus status,
		IListenApi api, 
		String accessToken,
		IStatusManagerCallback callback
	){
		if(
			controlller == null ||
			status == null ||
			api == null ||
			accessToken == null
		){
			return null;
		}
		
		return new CommandUpdateRecurringStatus(controlller, status, api, accessToken, callback);
	}
	
	//************************************************
	// Private
	//************************************************	
	private void notifyCaller(StatusManagerError error){
		// A null callback ends quietly. Exceptions from the callback are printed and swallowed, so
		// they do not escape the listener.
		try{
			if(mCallback == null){
				return;
			}
			mCallback.onComplete(StatusManagerRequest.UPDATE_RECURRING_STATUS, error);
			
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
			// The controller receives the held object unchanged, since the response is only
			// checked for errors. A controller refusal becomes CAN_NOT_UPDATE_STATUS.
			if(!mController.updateRecurringStatus(mStatus)){
				error = StatusManagerError.CAN_NOT_UPDATE_STATUS;
			}
		}

		notifyCaller(error);
	}

	@Override
	public boolean execute() {
		// The recurring status id picks the server entry to change. The rbt, days and times are
		// its new values, all read from the held status at send time.
		mApi.updateRecurringStatus(
			mAccessToken,
			mStatus.getRbt().getId(),
			mStatus.getRecurringStatusId(),
			mStatus.getDaysOfWeek(),
			mStatus.getStartTime(),
			mStatus.getEndTime(),
			this
		);
		
		return true;
	}
}
