/*
 * Entry state of the authentication flow: it makes a single routing decision on entry and does no
 * network work itself. A stored access token leads to RECEIVING_SERVICE_INFO_STATE. Without one, a
 * 3G connection leads to the data-network user check, a non-empty phone number and MCC/MNC code
 * lead to the MSISDN check, and anything else leads to WAITING_AUTHENTICATION_STATE. PIN and
 * subscribe requests are rejected through the callback, while cancel, resume and restart do
 * nothing.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;
import com.valsaro.metrorbt.ui.common.UiUtils;

public class STARTING_AUTHENTICATION_STATE extends AuthenticationCenterState {
	
	public static final String TAG = "STARTING_AUTHENTICATION_STATE";

	@Override
	public void onEnter() {
		UiUtils.log(TAG, "onEnter()");
		
		// The token check comes first, so a device with a saved token skips the network and SIM
		// checks entirely.
		if (isAccessTokenExist()) {
			transitionTo_RECEVING_SERVICE_INFO_STATE();
			UiUtils.log(TAG, "transitionTo_RECEVING_SERVICE_INFO_STATE()");
		} else if (is3GNetwork()) {
			transitionTo_CHECKING_USER_FROM_DATA_NETWORK_STATE();
			UiUtils.log(TAG, "transitionTo_CHECKING_USER_FROM_DATA_NETWORK_STATE()");
		} else {						
			if (isPhoneNumberAndMccmncCodeValid()) {
				transitionTo_CHECKING_MSISDN_STATE();
				UiUtils.log(TAG, "transitionTo_CHECKING_MSISDN_STATE()");
			} else {
				transitionTo_WAITING_AUTHENTICATION_STATE();
				UiUtils.log(TAG, "transitionTo_WAITING_AUTHENTICATION_STATE()");
			}
		}
	}

	@Override
	public void onExit() {
		doNothingInThisMethod();
	}

	@Override
	public boolean isAuthenticating() {
		return true;
	}

	@Override
	public boolean isAuthenticated() {
		return false;
	}

	@Override
	public boolean isRbtSubscriber() {
		return false;
	}

	@Override
	public void subscribe(final String phoneNumber, final String pin, final IAuthenticationCallback callback) {
		notifyCallerThatThisIsInvalidRequest(callback);
	}

	@Override
	public void resume() {
		doNothingInThisMethod();
	}

	@Override
	public void getPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback callback) {
		notifyCallerThatThisIsInvalidRequest(callback);
	}

	@Override
	public void verifyPIN(String phoneNumber, ICarrier carrier, String deviceId,
			String pin, boolean isTNCChecked,
			String code,
			IAuthenticationCallback callback) {
		notifyCallerThatThisIsInvalidRequest(callback);
	}

	@Override
	public boolean unauthenticate() {
		return false;
	}

	@Override
	public void cancel() {
		doNothingInThisMethod();
	}
	
	@Override
	public void restart(boolean retry) {
		doNothingInThisMethod();
	}
	
	/**
	 * Any exception while reading the network type is printed and treated as not 3G, so the flow
	 * falls through to the phone-number check.
	 */
	private boolean is3GNetwork() {
		try{
			return getPhone().is3GNetwork();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns true only when both the number and the MCC/MNC code are non-null and non-empty. An
	 * empty number "" gives false, and so does any exception while reading them.
	 */
	private boolean isPhoneNumberAndMccmncCodeValid() {
		boolean phoneNumberAndMccmncCodeValid = false;
		try {
			String phoneNumber = getPhone().getNumber();
			String mccmncCode = getPhone().getMCCMNC();
			phoneNumberAndMccmncCodeValid = phoneNumber != null && phoneNumber.length() > 0 && mccmncCode != null && mccmncCode.length() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return phoneNumberAndMccmncCodeValid;
	}
	
	private void transitionTo_RECEVING_SERVICE_INFO_STATE() {
		// Uses the no-arg constructor, so the service info request goes out with all three include
		// flags false.
		changeState(new RECEIVING_SERVICE_INFO_STATE());
	}
	
	private void transitionTo_WAITING_AUTHENTICATION_STATE() {
		changeState(new WAITING_AUTHENTICATION_STATE());
	}
	
	private void transitionTo_CHECKING_MSISDN_STATE() {
		changeState(new CHECKING_MSISDN_STATE());
	}
	
	private void transitionTo_CHECKING_USER_FROM_DATA_NETWORK_STATE() {
		changeState(new CHECKING_USER_FROM_DATA_NETWORK_STATE());
	}

	/**
	 * This state does not accept an authenticator; the call returns false and does nothing.
	 */
	@Override
	public boolean authenticate(IAuthenticator authenticator) {
		// do nothing
		return false;
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
