/*
 * Sends the favorite flag and order of each status in a status list to the server, then applies
 * the same list locally once the server accepts it, and reports one result code to the caller.
 * create checks the required arguments and returns null instead of throwing. execute turns the
 * list into id/favorite pairs and starts the asynchronous API call, with this object as the
 * listener. onDoneListenApi maps the response through StatusApiResultParser and asks the
 * controller to update only on success, then hands the final code to notifyCaller.
 */
package com.valsaro.metrorbt.domain.components.status_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.api.StatusPair;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.foundation.command.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommandUpdateStatusList implements ICommand, IListenApiListener<JSONObject> {
	
	private IStatusManagerController mController = null;
	private IStatusList mStatusList = null;
	private IListenApi mApi = null;
	private String mAccessToken = null;
	private IStatusManagerCallback mCallback = null;
	
	public static CommandUpdateStatusList create(
			IStatusManagerController controller, 
			IStatusList statusList,
			IListenApi api, 
			String accessToken, 
			IStatusManagerCallback callback) {
		
		// The callback is not checked here because notifyCaller skips a null callback. Any other
		// null argument makes create return null, so callers must test the result before executing
		// it.
		if (controller == null
			|| statusList == null
			|| api == null
			|| accessToken == null) {
			return null;
		}
		
		return new CommandUpdateStatusList(controller, statusList, api, accessToken, callback);
	}

	private CommandUpdateStatusList(
			IStatusManagerController controller,
			IStatusList statusList,
			IListenApi api, 
			String accessToken,
			IStatusManagerCallback callback) {
		
		mController = controller;
		mStatusList = statusList;
		mApi = api;
		mAccessToken = accessToken;
		mCallback = callback;
	}

	@Override
	public boolean execute() {
		// The pairs follow the list's iteration order, so the order of the list is what reaches
		// the server. For a null or empty list this is null, and null is passed to the API as the
		// pair list.
		List<StatusPair> statusPairList = buildFavoriteAndOrderOfStatusList(mStatusList);
		
		mApi.updateStatusProfile(
				mAccessToken, 
				null, 
				false, 
				statusPairList, 
				null, 
				null, 
				null, 
				this);
		
		// True only means the request was issued; the actual outcome arrives later through
		// onDoneListenApi.
		return true;
	}
	
	@Override
	public void onDoneListenApi(ListenApiStatus resultStatus, JSONObject result) {
		StatusManagerError errorCode = StatusApiResultParser.parseError(resultStatus, result);
		
		// 서버 상태리스트 변경이 가능하나 로컬 상태리스트 변경이 불가능한 경우 처리함.
		if (errorCode == StatusManagerError.NONE) {
			boolean ret = mController.updateStatusList(mStatusList);
			
			// By now the server already holds the new list. A local failure is therefore reported
			// as CAN_NOT_UPDATE_STATUS_LIST even though the server call succeeded.
			if (!ret) {
				errorCode = StatusManagerError.CAN_NOT_UPDATE_STATUS_LIST;
			}
		}
		
		notifyCaller(errorCode);
	}
	
	private List<StatusPair> buildFavoriteAndOrderOfStatusList(IStatusList statusList) {
		// Yields null, not an empty list, when there is nothing to send.
		if (statusList != null && statusList.getStatusCount() > 0) {
			List<StatusPair> statusPairs = new ArrayList<StatusPair>();
			
			for (IStatus status : statusList) {
				// Example: statuses A (favorite) and B (not favorite), iterated in that order,
				// become [(A, true), (B, false)].
				statusPairs.add(StatusPair.create(status.getId(), status.isFavorite()));
			}
			
			return statusPairs;
		}
		
		return null;
	}
	
	private void notifyCaller(StatusManagerError errorCode) {
		// Any exception thrown by the callback is printed and swallowed, so it never propagates
		// back into the code that invoked onDoneListenApi.
		try {
			if (mCallback == null) return;
			mCallback.onComplete(StatusManagerRequest.UPDATE_STATUS_LIST, errorCode);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
