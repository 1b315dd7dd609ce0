/*
 * Sends a status change to the API with the activation flag false, then applies it locally.
 * execute() passes the status type, the status's rbt id and its duration. onDoneListenApi() hands
 * the status and type to the controller once the parsed result is NONE, and reports UPDATE_STATUS
 * with the final error. A null type defaults to Manual, and create() returns null when the
 * controller, status, API or token is missing.
 */
package com.valsaro.metrorbt.domain.components.status_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandUpdateStatus implements ICommand, IListenApiListener<JSONObject>{
	
	private IStatusManagerController mController = null;
	private IStatusManagerCallback mCallback = null;
	private IListenApi mApi = null;
	private IStatus mStatus = null;
	private String mAccessToken = null;
	/**
	 * The constructor replaces a null type with Manual, so the API and the controller both always
	 * get a type.
	 */
	private StatusType mStatusType = null;

	private CommandUpdateStatus(IStatusManagerController controller, IStatus status, StatusType type, IListenApi api, String accessToken, IStatusManagerCallback callback){
		mController = controller;
		mStatus = status;
		mApi = api;
		mAccessToken = accessToken;
		mCallback = callback;
		if(type == null){
			mStatusType = StatusType.Manual;	
		}else{
			mStatusType = type;
		}
	}
	
	public static CommandUpdateStatus create
	(
		IStatusManagerController controller,
		IStatus status,
		StatusType statusType,
		IListenApi api,
		String accessToken,
		IStatusManagerCallback callback
	){
		if(
			controller == null ||
			status == null ||
			api == null ||
			accessToken == null
		){
			return null;
		}
		
		return new CommandUpdateStatus(controller, status, statusType, api, accessToken, callback);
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
			mCallback.onComplete(StatusManagerRequest.UPDATE_STATUS, error);
			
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
			// CAN_NOT_UPDATE_STATUS.
			if(!mController.updateStatus(mStatus, mStatusType)){
				error = StatusManagerError.CAN_NOT_UPDATE_STATUS;
			}
		}

		notifyCaller(error);
	}

	@Override
	public boolean execute() {
		// Uses the same API call as the activate and deactivate commands, passing false as the
		// flag and the type chosen at construction.
		mApi.updateStatus(
			mAccessToken,
			mStatusType,
			mStatus.getRbt().getId(),
			false,
			mStatus.getDurationInMin(),
			this
		);
		return true;
	}
}
