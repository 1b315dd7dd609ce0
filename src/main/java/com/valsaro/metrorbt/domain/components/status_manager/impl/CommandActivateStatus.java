/*
 * Activates a status in two steps. execute() sends an update to the remote API with the activation
 * flag set and this object as listener. onDoneListenApi() turns the API result into a
 * StatusManagerError, and activates the status through the controller only when that error is
 * NONE. The device ringer mode is changed to the mode mapped for the status type only if the
 * controller accepts the activation. The handler ends by reporting ACTIVATE_STATUS with the final
 * error through notifyCaller.
 */
package com.valsaro.metrorbt.domain.components.status_manager.impl;

import android.content.Context;
import android.media.AudioManager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CommandActivateStatus implements ICommand, IListenApiListener<JSONObject> {
	
	private IStatusManagerController mController = null;
	private IStatusManagerCallback mCallback = null;
	private IListenApi mApi = null;
	private IStatus mStatus = null;
	private String mAccessToken = null;
	/**
	 * This type is sent to the API and passed to the controller. The constructor substitutes
	 * Manual for a null type, so neither of them receives null.
	 */
	private StatusType mStatusType = null;

	private CommandActivateStatus(IStatusManagerController controller, IStatus status, StatusType type, IListenApi api, String accessToken, IStatusManagerCallback callback){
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
	
	/**
	 * Returns null instead of throwing when the controller, status, API or token is null. The
	 * callback and status type may be null: a null callback is skipped in notifyCaller, and a null
	 * type becomes Manual.
	 */
	public static CommandActivateStatus create
	(
		IStatusManagerController controlller,
		IStatus status,
		StatusType statusType,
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
		
		return new CommandActivateStatus(controlller, status, statusType, api, accessToken, callback);
	}
	
	//************************************************
	// Private
	//************************************************	
	private void notifyCaller(StatusManagerError error){
		try{
			// A missing callback is allowed and ends quietly. Any exception thrown by the callback
			// is printed and swallowed, so it does not propagate back into the API listener path.
			if(mCallback == null){
				return;
			}
			mCallback.onComplete(StatusManagerRequest.ACTIVATE_STATUS, error);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void updateRingerMode() {
		try {
			// The ringer mode comes from the app-wide status manager's mapping for this command's
			// status type, not from the status object.
			RingerMode mode = ListenApp.instance().statusManager().getRingerMode(mStatusType);
			
			AudioManager audioManager = (AudioManager) ListenApp.instance().context().getSystemService(Context.AUDIO_SERVICE);
			// A null mode throws inside the switch. Like any other failure here, it is printed and
			// swallowed, and the ringer is left unchanged.
			switch(mode){
			
			case Silent: {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				// Re-apply silent mode after a second in case the system changed it
				final Timer t = new Timer(true);
				// A true argument makes the timer a daemon, so its thread does not keep the
				// process alive. The task runs once after 1000 ms and cancels its own timer first,
				// so the thread ends after this single run.
				t.schedule(new TimerTask() {  
					@Override
					public void run() {
						t.cancel();
						AudioManager audioManager = (AudioManager) ListenApp.instance().context().getSystemService(Context.AUDIO_SERVICE);
						// Writes silent only if something has moved the ringer away from it, so an
						// unchanged mode is not set twice.
						if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT){
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						}
					}
				}, 1000);
			}
				
				break;
			case Vibrate:
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				break;
			case Sound:
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				break;
			}
			
		} catch(Exception ex) {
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
			// The controller changes only after the server accepted the request. If the controller
			// refuses, the error becomes CAN_NOT_ACTIVATE_STATUS and the ringer is not touched.
			if(!mController.activateStatus(mStatus, mStatusType)){
				error = StatusManagerError.CAN_NOT_ACTIVATE_STATUS;
			}
			else{				
				updateRingerMode();
			}
		}
		
		notifyCaller(error);
	}

	@Override
	public boolean execute() {
		// Sends true as the activation flag, together with the status's rbt id and duration. The
		// outcome comes back through onDoneListenApi, so returning true only means the request was
		// issued.
		mApi.updateStatus(
			mAccessToken,
			mStatusType,
			mStatus.getRbtId(),
			true,
			mStatus.getDurationInMin(),
			this
		);
		return true;
	}
}
