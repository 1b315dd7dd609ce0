/*
 * Sends a friend invitation for one phone number through the listen API. It passes the server's
 * result, converted to a SlotManagerError, to the optional callback under INVITE_FRIEND. Unlike
 * the other slot commands it keeps no controller and changes no local state, so the server reply
 * is the whole outcome.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

public class CommandInviteFriend implements ICommand, IListenApiListener<JSONObject> {
	 public static CommandInviteFriend create(final String phonenumber,
             final IListenApi api,
             final String access_token,
             final ISlotManagerCallback callback) {
		// A null phone number, API or token yields no command; the callback may be null.
		if ((phonenumber == null) || (api == null) || (access_token == null)) return null;
		return new CommandInviteFriend(phonenumber, api, access_token, callback);
}
	 private CommandInviteFriend(final String phoneNumber,
             final IListenApi api,
             final String access_token,
             final ISlotManagerCallback callback) {
		mPhoneNumber = phoneNumber;
		mApi = api;
		mAccessToken = access_token;
		mCallback = callback;
	}

	@Override
	public boolean execute() {
		mApi.inviteFriend(mAccessToken, mPhoneNumber, this);
		// True only means the request was sent; success or failure arrives later in
		// onDoneListenApi.
		return true;
	}

	@Override
	public void onDoneListenApi(ListenApiStatus result, JSONObject rsp) {
		SlotManagerError error = SlotApiResultParser.parseError(result, rsp);
		notifyCaller(error);
	}

	 private void notifyCaller(final SlotManagerError error) {
     	// Callback exceptions are printed and not rethrown into the API's completion call.
     	try {
     		if (mCallback == null) return;
				mCallback.onComplete(SlotManagerRequest.INVITE_FRIEND, error);
		  } catch (Exception e) {
			  e.printStackTrace();
		}
	}

	 private String mPhoneNumber;
	 private IListenApi mApi;
	 private String mAccessToken;
	 private ISlotManagerCallback mCallback;
}
