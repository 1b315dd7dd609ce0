/*
 * Creates a recurring status on the server and then records it through the controller. execute()
 * sends the status's rbt id, days of week and start and end times to the API. onDoneListenApi()
 * parses the result and, if the response has a "result" structure, copies the server-assigned
 * recurring status id into the held status. It then passes that status to the controller. The
 * caller is told the outcome under CREATE_RECURRING_STATUS, and any exception during this handling
 * is reported as CAN_NOT_UPDATE_STATUS.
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
import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

public class CommandCreateRecurringStatus implements ICommand, IListenApiListener<JSONObject>{
	private IStatusManagerController mController = null;
	private IStatusManagerCallback mCallback = null;
	private IListenApi mApi = null;
	private IRecurringStatus mStatus = null;
	private String mAccessToken = null;
	/**
	 * Used only to read the recurring status in the response so its id can be copied. create()
	 * does not check it for null.
	 */
	private IStatusSerializer mStatusSerializer = null;

	private CommandCreateRecurringStatus(IStatusManagerController controller, IRecurringStatus status, IStatusSerializer serializer, IListenApi api, String accessToken, IStatusManagerCallback callback){
		mController = controller;
		mStatus = status;
		mApi = api;
		mAccessToken = accessToken;
		mCallback = callback;
		mStatusSerializer = serializer;
	}
	
	/**
	 * Returns null when the controller, status, API or token is null. The serializer and callback
	 * are not checked.
	 */
	public static CommandCreateRecurringStatus create
	(
		IStatusManagerController controller,
		IRecurringStatus status,
		IStatusSerializer serializer,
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
		
		return new CommandCreateRecurringStatus(controller, status, serializer, api, accessToken, callback);
	}
	
	//************************************************
	// Private
	//************************************************	
	private void notifyCaller(StatusManagerError error){
		// A null callback ends quietly. Callback exceptions are printed and swallowed here, which
		// keeps the catch in onDoneListenApi from sending a second notification.
		try{
			if(mCallback == null){
				return;
			}
			mCallback.onComplete(StatusManagerRequest.CREATE_RECURRING_STATUS, error);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onDoneListenApi(ListenApiStatus status, JSONObject result) {
		try{

			StatusManagerError error = StatusApiResultParser.parseError(
				status, 
				result
			);
	
			if(error == StatusManagerError.NONE){
				
				StructuredStorageJSON json = new StructuredStorageJSON(result);
				// Without a "result" entry, the status keeps whatever recurring status id it
				// already had and is still passed to the controller.
				if (json.isExist("result")) {
					IRecurringStatus recurringStatus = mStatusSerializer.readRecurringStatus(json.getStructure("result"));
					// Only the id is taken from the parsed copy. The held object, with its own
					// rbt, days and times, is what goes to the controller.
					mStatus.setRecurringStatusId(recurringStatus.getRecurringStatusId());
				}
				if(!mController.createRecurringStatus(mStatus)){
					error = StatusManagerError.CAN_NOT_UPDATE_STATUS;
				}
			}
	
			notifyCaller(error);
		}catch(Exception ex){
			ex.printStackTrace();
			// Any exception from parsing, reading the response or the controller is reported as
			// CAN_NOT_UPDATE_STATUS, so the caller still receives a notification.
			notifyCaller(StatusManagerError.CAN_NOT_UPDATE_STATUS);
		}
	}

	@Override
	public boolean execute() {
		mApi.createRecurringStatus(
			mAccessToken,
			mStatus.getRbt().getId(),
			mStatus.getDaysOfWeek(),
			mStatus.getStartTime(),
			mStatus.getEndTime(),
			this
		);
		return true;
	}
}
