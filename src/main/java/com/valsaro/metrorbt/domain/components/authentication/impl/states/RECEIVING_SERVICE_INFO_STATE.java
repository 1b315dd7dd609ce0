/*
 * State in the authentication state machine that, on entry, asks the auth API for service info
 * using the stored access token and three include flags, then picks the next state when the
 * asynchronous response arrives. If the call itself fails, or the result is INVALID_APP_VERSION,
 * the flow moves to ERROR_STATE. A successful result checks the account in a fixed order before
 * reaching AUTHENTICATED_STATE: missing account, IAP suspension, trial suspension, general
 * suspension, non-METROPCS billing, then a Korea-only number match. Any other result error falls
 * back to the same routing used for unauthenticated users. While in this state, PIN and subscribe
 * requests are rejected through the callback, and cancel moves to ERROR_STATE.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.ApiStatusParser;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;
import com.valsaro.metrorbt.domain.components.authentication.impl.JSONResultParser;
import com.valsaro.metrorbt.domain.model.billing.UserBillingType;
import com.valsaro.metrorbt.ui.common.UiUtils;

import org.json.JSONObject;

public class RECEIVING_SERVICE_INFO_STATE extends AuthenticationCenterState {
	
	public static final String TAG = "RECEIVING_SERVICE_INFO_STATE";
	
	/**
	 * These flags are passed unchanged to getServiceInfo as the request's include options.
	 */
	private boolean includeGenericInfo;
	private boolean includeSpecialStoreInfo;
	private boolean includeUserInfo;
	/**
	 * Used by the no-arg constructor, so that constructor makes a request with all three include
	 * flags false.
	 */
	private static final boolean DO_NOT_CARE_THIS_PARAMETER = false;
	
	public RECEIVING_SERVICE_INFO_STATE(boolean includeGenericInfo, boolean includeSpecialStoreInfo, boolean includeUserInfo) {
		this.includeGenericInfo = includeGenericInfo;
		this.includeSpecialStoreInfo = includeSpecialStoreInfo;
		this.includeUserInfo = includeUserInfo;
	}
	
	public RECEIVING_SERVICE_INFO_STATE() {
		includeGenericInfo = DO_NOT_CARE_THIS_PARAMETER;
		includeSpecialStoreInfo = DO_NOT_CARE_THIS_PARAMETER;
		includeUserInfo = DO_NOT_CARE_THIS_PARAMETER;
	}	

	@Override
	public void onEnter() {
		// The request starts as soon as this state is entered; the state change only happens
		// later, inside the listener.
		getServiceInfo();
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
		// Cancelling here ends the flow in ERROR_STATE with USER_CANCELED.
		transitionTo_ERROR_STATE(AuthenticationError.USER_CANCELED);
	}
	
	@Override
	public void restart(boolean retry) {
		doNothingInThisMethod();
	}
	
	private void getServiceInfo() {
		String accessToken = getAccessToken();
		
		getAuthApi().getServiceInfo(accessToken, 
				includeGenericInfo, 
				includeSpecialStoreInfo, 
				includeUserInfo, 
				new IListenApiListener<JSONObject>() {

			@Override
			public void onDoneListenApi(ListenApiStatus listenApiStatus,
					JSONObject result) {
				// A status other than NONE means the call itself failed, so the JSON result is
				// never parsed in that case.
				AuthenticationError error = ApiStatusParser.parseApiStatus(listenApiStatus);
				if (error != AuthenticationError.NONE) {
					// failed to connect AuthServer
					transitionTo_ERROR_STATE(error);
					return;
				} else {
					// success to connect AuthServer
					AuthenticationError resultError = JSONResultParser.parseError(result);
					// Only NONE and INVALID_APP_VERSION get their own handling; every other parsed
					// error code goes through handleUnauthenticatedState.
					switch (resultError) {
					// success to get service information
					case NONE:						
						// The branches are checked in order. An account that is both IAP-suspended
						// and non-METROPCS therefore reports IAP_SUSPENDED. The IAP and trial
						// errors carry the account as data; the general suspension error does not.
						IAccount account = getAccount();																								
						if (account == null) {
							// impossible situation
							transitionTo_ERROR_STATE(AuthenticationError.UNKNOWN);
						} else if (isIAPSuspended(account)) {
							transitionTo_ERROR_STATE(AuthenticationError.IAP_SUSPENDED, account);
						} else if (isTrialSuspended(account)) {
							transitionTo_ERROR_STATE(AuthenticationError.TRIAL_SUSPENDED, account);
						} else if (isSuspended(account)) {
							transitionTo_ERROR_STATE(AuthenticationError.ACCOUNT_IS_SUSPENDED);
						} else if (account.getUserBillingType() != UserBillingType.METROPCS) {
							transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR);
						} else if (isKoreaAreaAndPhoneNumberNotEqualed(account)) {
							/* Korea */
							handleUnauthenticatedState();
						} else {							
							// The existing-user flag is set before the transition, so it is
							// already in place when AUTHENTICATED_STATE takes over.
							setExistingUser(true);
							transitionTo_AUTHENTICATED_STATE();
						}
						break;
					case INVALID_APP_VERSION:
						transitionTo_ERROR_STATE(AuthenticationError.INVALID_APP_VERSION);
						break;
					default:
						handleUnauthenticatedState();
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Returns false at once outside Korea, so this check never blocks other regions. In Korea it
	 * returns true when either the SIM number or the server number is empty, or when
	 * PhoneNumberUtils.compare finds they differ. For example, in Korea an empty SIM number gives
	 * true, which leads to handleUnauthenticatedState.
	 */
	private boolean isKoreaAreaAndPhoneNumberNotEqualed(IAccount account) {
		if(!UiUtils.isRegionKorea())
		{
			return false;
		}		
		String phoneNumberFromSimCard = getPhone().getNumber();
		String phoneNumberFromServer = account.getPhoneNumber();		
		UiUtils.log(TAG, "isKoreaAreaAndPhoneNumberNotEqualed() phoneNumberFromSimCard = " + phoneNumberFromSimCard + " phoneNumberFromServer = " + phoneNumberFromServer);	
		UiUtils.log(TAG, "isKoreaAreaAndPhoneNumberNotEqualed() PhoneNumberUtils.compare(phoneNumberFromSimCard, phoneNumberFromServer) = " + PhoneNumberUtils.compare(phoneNumberFromSimCard, phoneNumberFromServer));
		if(TextUtils.isEmpty(phoneNumberFromSimCard) || TextUtils.isEmpty(phoneNumberFromServer))
		{
			return true;			
		}
		else
		{
			return !PhoneNumberUtils.compare(phoneNumberFromSimCard, phoneNumberFromServer);
		}
	}
	

	/**
	 * Calls removeCache first, then picks the next step. In Korea it always goes to
	 * WAITING_AUTHENTICATION_STATE. Elsewhere, a 3G connection leads to the data-network user
	 * check; otherwise a non-empty phone number and MCC/MNC code lead to the MSISDN check, and
	 * anything else leads to waiting.
	 */
	private void handleUnauthenticatedState() {		
		ListenApp.instance().removeCache();
		if(UiUtils.isRegionKorea()) 
		{					
			transitionTo_WAITING_AUTHENTICATION_STATE();
			
		}
		else if (is3GNetwork()) {
			transitionTo_CHECKING_USER_FROM_DATA_NETWORK_STATE();
		} else {						
			if (isPhoneNumberAndMccmncCodeValid()) {
				transitionTo_CHECKING_MSISDN_STATE();
			} else {
				transitionTo_WAITING_AUTHENTICATION_STATE();
			}
		}
	}
	
	private boolean is3GNetwork()
	{
		// Exceptions from getPhone() are not caught here and propagate to the caller.
		return getPhone().is3GNetwork();
	}
	
	private boolean isPhoneNumberAndMccmncCodeValid() {
		boolean phoneNumberAndMccmncCodeValid = false;
		// Any exception while reading the phone data leaves the result false. An empty number such
		// as "" also gives false.
		try {
			String phoneNumber = getPhone().getNumber();
			String mccmncCode = getPhone().getMCCMNC();
			phoneNumberAndMccmncCodeValid = phoneNumber != null && phoneNumber.length() > 0 && mccmncCode != null && mccmncCode.length() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return phoneNumberAndMccmncCodeValid;
	}
	
	private void transitionTo_AUTHENTICATED_STATE() {
		// Each transition builds a new state object and passes it to changeState.
		changeState(new AUTHENTICATED_STATE());
	}
	
	private void transitionTo_WAITING_AUTHENTICATION_STATE() {
		changeState(new WAITING_AUTHENTICATION_STATE());
	}
	
	private void transitionTo_CHECKING_MSISDN_STATE() {
		changeState(new CHECKING_MSISDN_STATE());
	}
	
	private void transitionTo_ERROR_STATE(AuthenticationError error) {
		changeState(new ERROR_STATE(error));
	}
	
	private void transitionTo_ERROR_STATE(AuthenticationError error, Object data) {
		changeState(new ERROR_STATE(error, data));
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
