/*
 * Fetches the whole status profile from the server and syncs local state from it. execute()
 * requests the profile with the access token. onDoneListenApi() parses the error, reads the status
 * list and the recurring status list from the result, and hands both to the controller. If the
 * profile says a status is activated, it finds that status by id in the new list and rebuilds the
 * active status from its activation time and type. The first failing step sets the error reported
 * under GET_STATUS_PROFILE. An activated id that is missing from the list is skipped without an
 * error.
 */
package com.valsaro.metrorbt.domain.components.status_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.serializer.IStatusSerializer;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.ActiveStatus;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class CommandGetStatusProfile implements ICommand, IListenApiListener<JSONObject> {
	
	private IStatusManagerController mController = null;
	private IStatusManagerCallback mCallback = null;
	/**
	 * Required by create(), and used to read both lists from the response.
	 */
	private IStatusSerializer mSerializer = null;
	private IListenApi mApi = null;
	private String mAccessToken = null;

	private CommandGetStatusProfile(IStatusManagerController controller, IStatusSerializer serializer, IListenApi api, String accessToken, IStatusManagerCallback callback){
		mController = controller;
		mSerializer = serializer;
		mApi = api;
		mAccessToken = accessToken;
		mCallback = callback;
	}
	
	public static CommandGetStatusProfile create
	(
		IStatusManagerController controller,
		IStatusSerializer serializer,
		IListenApi api, 
		String accessToken,
		IStatusManagerCallback callback
	){
		if(
			controller == null ||
			serializer == null ||
			api == null ||
			accessToken == null
		){
			return null;
		}
		
		return new CommandGetStatusProfile(controller, serializer, api, accessToken, callback);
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
			mCallback.onComplete(StatusManagerRequest.GET_STATUS_PROFILE, error);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onDoneListenApi(ListenApiStatus apiStatus, JSONObject result) {
		
		StatusManagerError statusError = StatusApiResultParser.parseError(
			apiStatus, 
			result
		);

		if(statusError == StatusManagerError.NONE){
			IStructuredStorage structuredResult = StatusApiResultParser.getResult(result);
			
			IStatusList statusList = StatusApiResultParser.readStatusList(structuredResult, mSerializer);
			IRecurringStatusList recurringStatusList = StatusApiResultParser.readRecurringStatusList(structuredResult, mSerializer);
			
			// The || short-circuits: if the status list update fails, the recurring list is never
			// passed to the controller. Either failure gives CAN_NOT_UPDATE_STATUS_LIST and skips
			// the activation handling.
			if(!mController.updateStatusList(statusList) || !mController.updateRecurringStatusList(recurringStatusList)){
				statusError = StatusManagerError.CAN_NOT_UPDATE_STATUS_LIST;
			}
			else{
				// When the profile reports no activation, nothing more is sent to the controller.
				if(StatusApiResultParser.isActivated(structuredResult)){
					
					String statusId = StatusApiResultParser.getStatusId(structuredResult);
					String activatedTime = StatusApiResultParser.getActivatedTime(structuredResult);
					StatusType statusType = StatusApiResultParser.getStatusType(structuredResult);
								
					// A null list, or an id not found in it, skips activation without changing the
					// error, so the caller still receives NONE.
					if(statusList != null){
						IStatus status = statusList.findStatusById(statusId);
						if(status != null){
							try{
								// The activation time must match yyyy-MM-dd'T'HH:mm:ss.SSSZ,
								// meaning milliseconds followed by a numeric offset such as +0000.
								// A parse failure, like any exception from building or applying
								// the active status, is caught below.
								ActiveStatus active = ActiveStatus.createWithTimeCompensation(
									status,
									new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(activatedTime),
									statusType
								);
								
								// If the controller refuses the rebuilt active status, the error
								// is CAN_NOT_ACTIVATE_STATUS, the same as for a parse failure.
								if(!mController.updateActivateStatus(active)){
									statusError = StatusManagerError.CAN_NOT_ACTIVATE_STATUS;
								}
							}
							catch(Exception ex){
								ex.printStackTrace();
								statusError = StatusManagerError.CAN_NOT_ACTIVATE_STATUS;
							}
						}
					}
				}
			}
		}
		
		notifyCaller(statusError);
	}

	@Override
	public boolean execute() {
		// Only the access token is sent. Everything else the handler needs comes from the
		// response.
		mApi.getStatusProfile(
			mAccessToken,
			this
		);
		return true;
	}
}
