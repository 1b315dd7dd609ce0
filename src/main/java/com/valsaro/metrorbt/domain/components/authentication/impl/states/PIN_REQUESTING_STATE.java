/*
 * Sends a PIN request for a phone number and carrier as soon as the state is entered, and reports
 * the outcome to the caller's callback. One in-progress flag stops a second getPIN or verifyPIN
 * while a request is outstanding. Once the reply arrives, getPIN resends with new arguments and
 * verifyPIN moves on to PIN_VERIFYING_STATE. Four blocking errors in the reply body move to
 * ERROR_STATE. cancel and restart set a left flag, so a reply that arrives afterwards is dropped.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.ApiStatusParser;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;
import com.valsaro.metrorbt.domain.components.authentication.impl.JSONResultParser;

import org.json.JSONObject;

/**
 * This state requests a PIN for the given phone number and carrier.
 */
public class PIN_REQUESTING_STATE extends AuthenticationCenterState {

    public static final String TAG = "PIN_REQUESTING_STATE";

    private String mPhoneNumber;
    private ICarrier mCarrier;
    private IAuthenticationCallback mRequestPINCallback;
    /**
     * True from the moment requestPIN sends until its reply is handled. While it is true, getPIN
     * and verifyPIN answer REQUEST_ALREADY_IN_PROGRESS.
     */
    private boolean mIsInProgress = false;
    /**
     * Set by cancel and restart before they change state. The response listener checks it first,
     * so a late reply neither notifies the caller nor changes state from a state already left.
     */
    private boolean mIsLeft = false;

    public PIN_REQUESTING_STATE(String phoneNumber, ICarrier carrier, IAuthenticationCallback requestedCallback) {
        mPhoneNumber = phoneNumber;
        mCarrier = carrier;
        mRequestPINCallback = requestedCallback;
    }

    private void requestPIN() {
        mIsInProgress = true;

        // mCarrier is dereferenced directly for its id, so the carrier given to the constructor or
        // to getPIN must not be null.
        getAuthApi().requestPIN(mPhoneNumber, mCarrier.getId(), new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(ListenApiStatus apiStatus, final JSONObject result) {
                // On this early return nothing is reset, so mIsInProgress stays true once the
                // state has been left.
                if (mIsLeft) return;
                // The transport status is mapped first. The in-progress flag is cleared next,
                // before any callback runs, so a caller that calls getPIN again from inside
                // onComplete is accepted rather than refused.
                AuthenticationError errorState = ApiStatusParser.parseApiStatus(apiStatus);

                //reset state to make it possible to call again #requestPIN()
                resetStateToMakeItPossibleToCallAgainRequestPIN();

                //if it is not success, simply notify it to caller
                if (errorState != AuthenticationError.NONE) {
                    notifyResultToCaller(errorState);
                    return;
                }

                // A successful transport can still carry an error in the body. Whatever that error
                // is, NONE included, the caller is told before any state change.
                errorState = JSONResultParser.parseError(result);
                notifyResultToCaller(errorState);

                // Only these four body errors leave the state. Any other value, NONE included,
                // keeps this state current so that getPIN or verifyPIN can follow.
                switch (errorState) {
                    case INVALID_APP_VERSION: // in this case, device needs to upgrade version of the app
                    case UNSUPPORTED_CARRIER:
                    case PAYMENT_NOT_SUPPORTED: // in this case, user payment type is not supported
                    case ACCOUNT_IS_SUSPENDED:
                        transitionTo_ERROR_STATE(errorState);
                        break;
                    default:
                        break;
                }
            }
        });

        return;
    }

    private void notifyResultToCaller(AuthenticationError errorState) {
        // A null callback is allowed; the result is then reported to nobody.
        if (mRequestPINCallback == null) return;
        mRequestPINCallback.onComplete(errorState);
    }

    private void notifyCallerThatItIsNotPossibleCurrently(IAuthenticationCallback requestPINCallback) {
        if (requestPINCallback == null) return;
        requestPINCallback.onComplete(AuthenticationError.REQUEST_ALREADY_IN_PROGRESS);
    }

    private void resetStateToMakeItPossibleToCallAgainRequestPIN() {
        mIsInProgress = false;
    }

    private boolean isPossibleToCallRequestPIN() {
        return !mIsInProgress;
    }

    private void updatePhoneNumberAndCaller(String phoneNumber, ICarrier carrier, IAuthenticationCallback requestPINCallback) {
        mPhoneNumber = phoneNumber;
        mCarrier = carrier;
        mRequestPINCallback = requestPINCallback;
    }

    private void transitionTo_PIN_VERIFYING_STATE(String phoneNumber, ICarrier carrier, String pin, String authKey, boolean purchasedPreviouslyOnRoot, String addonKey, IAuthenticationCallback verifyPINCallback) {
        PIN_VERIFYING_STATE state = new PIN_VERIFYING_STATE(phoneNumber, carrier, pin, authKey, purchasedPreviouslyOnRoot, addonKey, verifyPINCallback);
        changeState(state);
    }

    private void transitionTo_ERROR_STATE(AuthenticationError error) {
        ERROR_STATE state = new ERROR_STATE(error);
        changeState(state);
    }

    private void transitionTo_STARTING_AUTHENTICATION_STATE() {
        STARTING_AUTHENTICATION_STATE state = new STARTING_AUTHENTICATION_STATE();
        changeState(state);
    }

    @Override
    public void onEnter() {
        requestPIN();
    }

    @Override
    public void onExit() {
        doNothingInThisMethod();
    }

    @Override
    public void subscribe(String phoneNumber, String authKey, IAuthenticationCallback subscribeCallback) {
        notifyCallerThatThisIsInvalidRequest(subscribeCallback);
    }

    @Override
    public void resume() {
        doNothingInThisMethod();
    }

    @Override
    public void getPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback requestPINCallback) {
        // While a request is pending, the new arguments are discarded and only the new callback
        // hears REQUEST_ALREADY_IN_PROGRESS. The stored callback still receives the pending reply.
        if (!isPossibleToCallRequestPIN()) {
            notifyCallerThatItIsNotPossibleCurrently(requestPINCallback);
            return;
        }

        //now it is possible to get PIN, remember caller and request PIN
        updatePhoneNumberAndCaller(phoneNumber, carrier, requestPINCallback);
        requestPIN();
    }

    @Override
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String authKey, boolean purchasedPreviouslyOnRoot, String addonKey, IAuthenticationCallback verifyPINCallback) {
        // verifyPIN is also refused while the PIN request is pending. REQUEST_ALREADY_IN_PROGRESS
        // goes to the verify callback, and the state does not change.
        if (!isPossibleToCallRequestPIN()) {
            notifyCallerThatItIsNotPossibleCurrently(verifyPINCallback);
            return;
        }

        //now it is possible to verify PIN, transition to the next state
        transitionTo_PIN_VERIFYING_STATE(phoneNumber, carrier, pin, authKey, purchasedPreviouslyOnRoot, addonKey, verifyPINCallback);
    }

    @Override
    public void cancel() {
        // The flag is set before the state change so that a pending reply is ignored. The new
        // ERROR_STATE then reports USER_CANCELED to the authenticator and falls back to
        // UNAUTHENTICATED_STATE.
        mIsLeft = true;
        transitionTo_ERROR_STATE(AuthenticationError.USER_CANCELED);
    }

    @Override
    public void restart(boolean forceToLogout) {
        // With forceToLogout set, the call does nothing: the left flag stays clear and this state
        // remains current.
        if (forceToLogout) return;
        mIsLeft = true;
        transitionTo_STARTING_AUTHENTICATION_STATE();
    }

    @Override
    public boolean authenticate(IAuthenticator authenticator) {
        return false;
    }

    @Override
    public boolean unauthenticate() {
        return false;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean isAuthenticating() {
        return true;
    }

    @Override
    public boolean isRbtSubscriber() {
        return false;
    }
}
