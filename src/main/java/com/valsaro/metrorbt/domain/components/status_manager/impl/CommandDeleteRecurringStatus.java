/*
 * Deletes a recurring status. execute() sends the status's recurring status id to the API.
 * onDoneListenApi() removes the status through the controller only when the parsed server result
 * is NONE, then reports DELETE_RECURRING_STATUS with the final error. create() returns null when
 * the controller, status, API or token is missing, and the callback may be null.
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

public class CommandDeleteRecurringStatus implements ICommand, IListenApiListener<JSONObject>{
	private IStatusManagerController mController = null;
	private IStatusManagerCallback mCallback = null;
	private IListenApi mApi = null;
	private IRecurringStatus mStatus = null;
	private String mAccessToken = null;

	private CommandDeleteRecurringStatus(IStatusManagerController controller, IRecurringStatus status, IListenApi api, String accessToken, IStatusManagerCallback callback){
		mController = controller;
		mStatus = status;
		mApi = api;
		mAccessToken = accessToken;
		mCallback = callback;
	}
	
	public static CommandDeleteRecurringStatus create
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
		
		return new CommandDeleteRecurringStatus(controlller, status, api, accessToken, callback);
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
			mCallback.onComplete(StatusManagerRequest.DELETE_RECURRING_STATUS, error);
			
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
			// The local removal happens only after the server accepted the delete. A controller
			// refusal is reported as CAN_NOT_UPDATE_STATUS.
			if(!mController.deleteRecurringStatus(mStatus)){
				error = StatusManagerError.CAN_NOT_UPDATE_STATUS;
			}
		}

		notifyCaller(error);
	}

	@Override
	public boolean execute() {
		// Only the recurring status id identifies the entry, so the status must already carry a
		// server-side id, such as the one the create command copies from its response.
		mApi.deleteRecurringStatus(
			mAccessToken,
			mStatus.getRecurringStatusId(),
			this
		);
		return true;
	}

}
