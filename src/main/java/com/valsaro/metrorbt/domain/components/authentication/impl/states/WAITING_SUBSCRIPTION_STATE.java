/*
 * Implements the authentication state in which the user must still subscribe before authentication
 * can finish. The constructor stores the subscription details, and
 * `notifyAuthenticatorThatNeedSubscription` forwards them to the authenticator's
 * `onNeedSubscription`. `onEnter` sends that notification only when the show-subscription flag is
 * set, while `resume` always sends it again. Calls to `subscribe`, `getPIN`, `verifyPIN`, `cancel`
 * and `restart` each build the next state and hand it to `changeState`. `authenticate` and
 * `unauthenticate` return false and leave the state unchanged.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationController;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;

import java.util.Date;

public class WAITING_SUBSCRIPTION_STATE extends AuthenticationCenterState {
    public static final String TAG = "WAITING_SUBSCRIPTION_STATE";

    /**
     * The stored values are only read, never changed after construction; `mPhoneNumber` and
     * `mSubscriptionAuthKey` are also passed on to `SUBSCRIBING_STATE`.
     */
    private String mPhoneNumber;
    private boolean mIsRbtSubscriber;
    private boolean mIsUpgradable;
    private ICarrier mCarrier;
    private IBillingPlanList mBillingPlans;
    private Date mUnsubscriptionDate;
    private Date mTrialEndDate;
    private String mSubscriptionAuthKey;
    /**
     * Affects only `onEnter`; `resume` notifies whatever this flag holds.
     */
    private boolean mNeedToShowSubscriptionActivity;

    public WAITING_SUBSCRIPTION_STATE(String phoneNumber, String subscriptionAuthKey, boolean isRbtSubscriber, boolean isUpgradable, ICarrier carrier, IBillingPlanList billingPlans, Date unsubscriptionDate, Date trialEndDate, boolean needToShowSubscriptionActivity) {
        mPhoneNumber = phoneNumber;
        mSubscriptionAuthKey = subscriptionAuthKey;
        mIsRbtSubscriber = isRbtSubscriber;
        mIsUpgradable = isUpgradable;
        mCarrier = carrier;
        mBillingPlans = billingPlans;
        mUnsubscriptionDate = unsubscriptionDate;
        mTrialEndDate = trialEndDate;
        mNeedToShowSubscriptionActivity = needToShowSubscriptionActivity;
    }

    /**
     * A failure while looking up the controller or authenticator, or inside the callback, is
     * printed and swallowed, so entering or resuming this state never throws and no transition
     * happens.
     */
    private void notifyAuthenticatorThatNeedSubscription() {
        try {
            IAuthenticationController authenticationController = getAuthenticationController();
            IAuthenticator authenticator = getAuthenticator();
            authenticator.onNeedSubscription(authenticationController, mPhoneNumber, mIsRbtSubscriber, mIsUpgradable, mCarrier, mBillingPlans, mUnsubscriptionDate, mTrialEndDate, mSubscriptionAuthKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean isAuthenticated() {
        // While a subscription is pending, the state reports itself as still authenticating and
        // not yet authenticated.
        return false;
    }

    @Override
    public boolean isAuthenticating() {
        return true;
    }

    @Override
    public boolean isRbtSubscriber() {
        return mIsRbtSubscriber;
    }

    @Override
    public void onEnter() {
        if (mNeedToShowSubscriptionActivity)
            notifyAuthenticatorThatNeedSubscription();
    }

    @Override
    public void onExit() {
        doNothingInThisMethod();
    }

    /*

        STATE TRANSITION

     */

    private void transitionTo_ERROR_STATE(AuthenticationError error) {
        ERROR_STATE errorState = new ERROR_STATE(error);
        changeState(errorState);
    }

    private void transitionTo_SUBSCRIBE_STATE(String plan, String code, IAuthenticationCallback callback) {
        // The plan and code come from the caller, while the phone number and subscription key come
        // from this state's constructor arguments.
        SUBSCRIBING_STATE subscribingState = new SUBSCRIBING_STATE(mPhoneNumber, mSubscriptionAuthKey, plan, code, callback);
        changeState(subscribingState);
    }

    private void transitionTo_STARTING_AUTHENTICATION_STATE() {
        STARTING_AUTHENTICATION_STATE startingState = new STARTING_AUTHENTICATION_STATE();
        changeState(startingState);
    }

    private void transitionTo_WAITING_AUTHENTICATION_STATE() {
        WAITING_AUTHENTICATION_STATE waitingState = new WAITING_AUTHENTICATION_STATE();
        changeState(waitingState);
    }

    /**
     * The phone number and carrier here come from the caller, not from the stored fields, so a PIN
     * flow may use a different number.
     */
    private void transitionTo_PIN_REQUESTING_STATE(String phoneNumber, ICarrier carrier, IAuthenticationCallback callback) {
        PIN_REQUESTING_STATE requestingState = new PIN_REQUESTING_STATE(phoneNumber, carrier, callback);
        changeState(requestingState);
    }

    private void transitionTo_PIN_VERIFYING_STATE(String phoneNumber, ICarrier carrier, String pin, String hint, boolean isResend, String carrierId, IAuthenticationCallback callback) {
        PIN_VERIFYING_STATE verifyingState = new PIN_VERIFYING_STATE(phoneNumber, carrier, pin, hint, isResend, carrierId, callback);
        changeState(verifyingState);
    }

    /*

        API

     */

    @Override
    public boolean authenticate(IAuthenticator authenticator) {
        // A new authentication is refused while a subscription is pending; the caller sees false
        // and the state stays the same.
        return false;
    }

    @Override
    public void subscribe(String plan, String code, IAuthenticationCallback callback) {
        transitionTo_SUBSCRIBE_STATE(plan, code, callback);
    }

    @Override
    public boolean unauthenticate() {
        return false;
    }

    @Override
    public void resume() {
        notifyAuthenticatorThatNeedSubscription();
    }

    @Override
    public void getPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback callback) {
        transitionTo_PIN_REQUESTING_STATE(phoneNumber, carrier, callback);
    }

    @Override
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String hint, boolean isResend, String carrierId, IAuthenticationCallback callback) {
        transitionTo_PIN_VERIFYING_STATE(phoneNumber, carrier, pin, hint, isResend, carrierId, callback);
    }

    @Override
    public void cancel() {
        // Cancelling here ends the flow in `ERROR_STATE` with `USER_CANCELED` rather than
        // returning to a start state.
        transitionTo_ERROR_STATE(AuthenticationError.USER_CANCELED);
    }

    @Override
    public void restart(boolean simCardAlreadyChanged) {
        // `true` goes to `WAITING_AUTHENTICATION_STATE` and `false` to
        // `STARTING_AUTHENTICATION_STATE`; both are built without arguments, so no stored
        // subscription data carries over.
        if (simCardAlreadyChanged)
            transitionTo_WAITING_AUTHENTICATION_STATE();
        else
            transitionTo_STARTING_AUTHENTICATION_STATE();
    }

}
