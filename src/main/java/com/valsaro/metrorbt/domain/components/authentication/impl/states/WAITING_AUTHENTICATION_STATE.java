/*
 * Hands the authentication flow to the UI. On entry it asks the authenticator for input, passing
 * the controller, phone and region. It then waits for getPIN or verifyPIN, which move to
 * PIN_REQUESTING_STATE or PIN_VERIFYING_STATE with the caller's arguments. Subscribe is rejected,
 * and resume, unauthenticate and authenticate do nothing. cancel ends in ERROR_STATE with
 * USER_CANCELED, and restart without waitingUI starts over from STARTING_AUTHENTICATION_STATE.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import android.util.Log;

import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationController;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;

public class WAITING_AUTHENTICATION_STATE extends AuthenticationCenterState {

    public static final String TAG = "WAITING_AUTHENTICATION_STATE";

    /**
     * Runs on every entry. The authenticator is called without a null check, so it has to be set
     * before this state is entered.
     */
    private void notifyAuthenticatorThatNeedAuthentication() {
        // notify authenticator that now we need authentication
        Log.e(TAG, "getCarrierList() ....");
        IAuthenticationController controller = getAuthenticationController();
        getAuthenticator().onNeedAuthentication(controller, getPhone(), getRegion());
    }

    private void transitionTo_ERROR_STATE(AuthenticationError error) {
        changeState(new ERROR_STATE(error));
    }

    /**
     * The caller's arguments are passed unchanged into the new state's constructor, callback
     * included, so that state reports the outcome.
     */
    private void transitionTo_PIN_REQUESTING_STATE(String phoneNumber,
                                            ICarrier carrier,
                                            IAuthenticationCallback getPINCallback) {

        changeState( new PIN_REQUESTING_STATE(phoneNumber, carrier, getPINCallback));
    }

    private void transitionTo_PIN_VERIFYING_STATE(String phoneNumber,
                                           ICarrier carrier,
                                           String pin,
                                           String verificationCode,
                                           boolean isRetry,
                                           String oldPhoneNumber,
                                           IAuthenticationCallback verifyPINCallback) {

        changeState(new PIN_VERIFYING_STATE(phoneNumber, carrier, pin, verificationCode, isRetry, oldPhoneNumber, verifyPINCallback));
    }

    private void transitionTo_STARTING_AUTHENTICATION_STATE() {
        changeState(new STARTING_AUTHENTICATION_STATE());
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean isAuthenticating() {
        // Counts as authenticating while the UI collects input, but not as authenticated.
        return true;
    }

    @Override
    public boolean isRbtSubscriber() {
        return false;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onEnter() {
        notifyAuthenticatorThatNeedAuthentication();
    }

    @Override
    public void onExit() {
        doNothingInThisMethod();
    }

    @Override
    public void subscribe(String billingPlanId,
                          String campaignMusicProductId,
                          IAuthenticationCallback subscriptionCallback) {
        // We are not authenticated yet
        notifyCallerThatThisIsInvalidRequest(subscriptionCallback);
    }

    @Override
    public void resume() {
        // we don't care
        doNothingInThisMethod();
    }

    @Override
    public void getPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback callback) {
        // we are waiting UI inteaction. ready to transition to PIN request state
        transitionTo_PIN_REQUESTING_STATE(phoneNumber, carrier, callback);
    }

    /**
     * Arguments map by position: verificationId goes into verificationCode, recovering into
     * isRetry, and carrierName into the oldPhoneNumber slot.
     */
    @Override
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String verificationId, boolean recovering, String carrierName, IAuthenticationCallback callback) {
        // we are waiting UI inteaction. ready to transition to PIN verify state
        transitionTo_PIN_VERIFYING_STATE(phoneNumber,
                carrier,
                pin,
                verificationId,
                recovering,
                carrierName,
                callback);
    }

    @Override
    public void cancel() {
        // Cancelling while waiting for the user ends in ERROR_STATE with USER_CANCELED rather than
        // UNAUTHENTICATED_STATE.
        transitionTo_ERROR_STATE(AuthenticationError.USER_CANCELED);
    }

    @Override
    public void restart(boolean waitingUI) {// already waiting for UI interaction
        // With waitingUI true this is already the requested state, so nothing happens and the
        // authenticator is not asked again; false starts over.
        if(waitingUI){
            return;
        }
        transitionTo_STARTING_AUTHENTICATION_STATE();
    }

    @Override
    public boolean unauthenticate() {
        // we are not authenticated
        return false;
    }

    @Override
    public boolean authenticate(IAuthenticator authenticator) {
        // we are already in authenticate
        // we don't need the authenticator
        return false;
    }
}
