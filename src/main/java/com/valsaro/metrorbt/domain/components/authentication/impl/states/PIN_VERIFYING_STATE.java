/*
 * Sends the PIN for verification as soon as the state is entered, and uses the parsed reply to
 * choose the next authentication state. On success it saves the access token, notification id and
 * phone number, checks the account's suspension flags and billing type, and then moves to
 * WAITING_AUTHENTICATED_STATE. Subscriber-related results lead to WAITING_SUBSCRIPTION_STATE or
 * ERROR_STATE, PIN errors keep this state, and unlisted results go to
 * WAITING_AUTHENTICATION_STATE. Once the body is parsed, the caller's callback gets the detail
 * error after the next state has been chosen. In-progress and left flags guard repeated calls and
 * late replies, as in PIN_REQUESTING_STATE.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticator;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.ApiStatusParser;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenterState;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.domain.components.authentication.impl.JSONResultParser;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.billing.UserBillingType;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * This state verifies the PIN typed by the user and moves on according to the result.
 */
public class PIN_VERIFYING_STATE extends AuthenticationCenterState{

    public static final String TAG = "PIN_VERIFYING_STATE";
    /**
     * Passed as the boolean argument of the verify API call; its value is false.
     */
    private static final boolean DO_NOT_CARE_THIS_PARAMETER = false;

    private String mPhoneNumber;
    private ICarrier mCarrier;
    private String mPIN;
    private IAuthenticationCallback mVerifyPINCallback;
    private String mAuthString;
    private boolean mIsCompany;
    private String mPrecheckingAuthKey;
    /**
     * True while a verify request is outstanding. getPIN and verifyPIN are refused with
     * REQUEST_ALREADY_IN_PROGRESS until the reply clears it.
     */
    private boolean mIsInProgress = false;
    /**
     * Set by cancel and restart. A reply that arrives after leaving is then dropped before it
     * touches the flags, saved data or the callback.
     */
    private boolean mIsLeft = false;


    public PIN_VERIFYING_STATE(String phoneNumber, ICarrier carrier, String pin, String authKey, boolean purchasedPreviouslyOnRoot, String addonKey, IAuthenticationCallback verifyPINCallback) {
        mPhoneNumber = phoneNumber;
        mCarrier = carrier;
        mPIN = pin;
        mAuthString = authKey;
        mIsCompany = purchasedPreviouslyOnRoot;
        mPrecheckingAuthKey = addonKey;
        mVerifyPINCallback = verifyPINCallback;
    }

    private void verifyPIN() {
        mIsInProgress = true;
        getAuthApi().verifyPIN(mPhoneNumber, mPIN, DO_NOT_CARE_THIS_PARAMETER, new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(ListenApiStatus apiStatus, final JSONObject result) {
                if (mIsLeft) return;
                final AuthenticationErrorState errorState = new AuthenticationErrorState();
                // The transport status is mapped first. The flag reset that follows comes before
                // any callback, so the caller may call verifyPIN again from inside onComplete.
                errorState.setAuthenticationError(ApiStatusParser.parseApiStatus(apiStatus));

                //reset state to make it possible to call again #verifyPIN()
                resetStateToMakeItPossibleToCallAgainVerifyPIN();

                //if it is not success, simply notify it to caller
                if(errorState.getAuthenticationError() != AuthenticationError.NONE) {
                    notifyResultToCaller(errorState.getAuthenticationError());
                    return;
                }

                // The detail error and the carrier-billing flag both come from the body. The flag
                // is stored before the switch, so it is saved whichever branch runs.
                final AuthenticationErrorState detailErrorState = JSONResultParser.parseErrorDetail(result);
                setCarrierBillingSupported(JSONResultParser.isCarrierBillingSupported(result));

                switch (detailErrorState.getAuthenticationError()) {
                    // On the success path the token, notification id and phone number are saved
                    // before the account checks. They therefore stay saved even when one of those
                    // checks ends in ERROR_STATE.
                    case NONE:{
                        //get access token
                        final String accessToken = JSONResultParser.parseAccessToken(result);
                        saveAccessToken(accessToken);

                        //get device noti id and check whether default rbt setting popup shows
                        final String deviceNotiId = JSONResultParser.parseDeviceNotiId(result);
                        saveDeviceNotiIdAndCheckWhetherDefaultRbtSettingPopupShows(deviceNotiId);

                        // The detected carrier is parsed here but used only by saveRegionCode,
                        // after every account check has passed.
                        ICarrier carrier = JSONResultParser.parseDetectedCarrier(result, getSerializer());
                        IAccount user    = getAccount();

                        UiUtils.log("dana", "Pin Verify = " + mPhoneNumber);
                        ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.setValue(mPhoneNumber);

                        // The checks run in a fixed order and the first match wins. For example,
                        // an account that is both IAP-suspended and suspended goes to ERROR_STATE
                        // with IAP_SUSPENDED and the account as its parameter.
                        if ( user == null ) {
                            transitionTo_ERROR_STATE(AuthenticationError.UNKNOWN); break;
                        }

                        if(isIAPSuspended(user)) {
                            transitionTo_ERROR_STATE(AuthenticationError.IAP_SUSPENDED, user); break;
                        }

                        if(isTrialSuspended(user)) {
                            transitionTo_ERROR_STATE(AuthenticationError.TRIAL_SUSPENDED, user); break;
                        }

                        if(isSuspended(user)) {
                            transitionTo_ERROR_STATE(AuthenticationError.ACCOUNT_IS_SUSPENDED); break;
                        }

                        // An account with any other billing type is refused with
                        // AUTH_NOT_SUPPORTED_USER_ERROR, and saveRegionCode is skipped.
                        if(user.getUserBillingType() != UserBillingType.METROPCS) {
                            transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR); break;
                        }

                        saveRegionCode(carrier);
                        transitionTo_WAITING_AUTHENTICATED_STATE();
                    }
                    break;

                    //PIN errors: only notify the caller
                    case PIN_VERIFICATION_LOCKED:
                    case INVALID_PIN:
                    case PIN_REQUEST_LOCKED:
                    case PIN_EXPIRED:{
                    }
                    break;

                    //this error is not related with whether user is a subscriber
                    case INVALID_APP_VERSION:// in this case, device needs to upgrade version of the app
                    case UNSUPPORTED_CARRIER:
                    case PAYMENT_NOT_SUPPORTED: { // in this case, user payment type is not supported
                        transitionTo_ERROR_STATE(detailErrorState.getAuthenticationError());
                    }
                    break;

                    // Here ACCOUNT_IS_SUSPENDED comes from the reply body, not from the account
                    // check in the NONE branch, and no parameter is attached.
                    case ACCOUNT_IS_SUSPENDED: transitionTo_ERROR_STATE(detailErrorState.getAuthenticationError()); break;

                    case NOT_SUPPORTED_USER_TYPE: {
                        // The name of the carrier given by the caller is copied into the detail
                        // object. ERROR_STATE then hands that object to the authenticator as the
                        // onError parameter.
                        detailErrorState.setCarrierName(mCarrier.getName());
                        transitionTo_ERROR_STATE(detailErrorState.getAuthenticationError(), detailErrorState);
                    }
                    break;

                    // For these three results, the body is read for the subscription auth key,
                    // subscription status, upgradability, detected carrier, plan list,
                    // unsubscription date and trial end date. All of these are passed on to the
                    // next state.
                    case LEGACY_CALLER_TUNES_SUBSCRIBER:
                    case D2C_LISTEN_SUBSCRIBER:
                    case NOT_ALREADY_SUBSCRIBER:
                    {
                        //get subscription auth key
                        final String authString = JSONResultParser.parseSubscriptionAuthKey(result);
                        //  "product already purchased" detect
                        final boolean rbtSubscriptionStatus = JSONResultParser.parseRbtSubscriptionStatus(result);

                        final boolean isUpgradeable = JSONResultParser.parseUpgradable(result);

                        final ICarrier currentCarrier = JSONResultParser.parseDetectedCarrier(result, getSerializer());
                        // If no carrier is detected the name is empty, and that empty name is what
                        // ERROR_STATE receives in the SUPPORTED_CARRIER_SUBSCRIBER case.
                        final String carrierName = currentCarrier != null ? currentCarrier.getName() : "";

                        //get billing plan list subscription or upgrade case
                        final IBillingPlanList billingPlanList = JSONResultParser.parseBillingPlanList(result, getSerializer());
                        final Date unsubscriptionDate = JSONResultParser.parseUnsubscriptionDate(result, getSerializer());
                        final Date trialEndDate = JSONResultParser.parseTrialEndDate(result, getSerializer());

                        final String userBillingType = JSONResultParser.parseUserBillingType(result);

                        // A missing billing type lets the flow continue. Only a value that is
                        // present and differs, ignoring case, is refused.
                        if(userBillingType != null && !userBillingType.equalsIgnoreCase(UserBillingType.METROPCS.toString())) {
                            transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR); break;
                        }

                        //subscribed carrier users without an auth key are reported as an error
                        if (isSupportedCarrierSubscriber(rbtSubscriptionStatus, authString)){
                            transitionTo_ERROR_STATE(AuthenticationError.SUPPORTED_CARRIER_SUBSCRIBER, carrierName); break;
                        }

                        //now this new subscriber needs to purchase listen plan, transition to the corresponding state
                        transitionTo_WAITING_SUBSCRIPTION_STATE(authString, rbtSubscriptionStatus, isUpgradeable, currentCarrier, billingPlanList, unsubscriptionDate, trialEndDate);
                    }
                    break;

                    // Every detail error not named above returns to WAITING_AUTHENTICATION_STATE,
                    // and it is still reported to the caller below.
                    default: transitionTo_WAITING_AUTHENTICATION_STATE(); break;
                }

                // Runs after every branch, including the early breaks. So the caller receives the
                // detail error even when an account check moved to ERROR_STATE. For example, with
                // a NONE reply and a null account, the caller hears NONE while the authenticator
                // gets UNKNOWN.
                notifyResultToCaller(detailErrorState.getAuthenticationError());
            }
        });
    }

    private void transitionTo_WAITING_AUTHENTICATION_STATE() {
        WAITING_AUTHENTICATION_STATE state = new WAITING_AUTHENTICATION_STATE();
        changeState(state);
        return;
    }

    private boolean isSupportedCarrierSubscriber(boolean isRbtSubscribed, String authString) {
        // True only when the reply says the user is already subscribed and carries no auth key.
        // For example, subscribed with key "abc" gives false, and the flow goes on to
        // WAITING_SUBSCRIPTION_STATE.
        return isRbtSubscribed && TextUtils.isEmpty(authString);
    }

    private void notifyResultToCaller(AuthenticationError authenticationError) {
        if(mVerifyPINCallback == null) return;
        mVerifyPINCallback.onComplete(authenticationError);
    }

    private void notifyCallerThatItIsNotPossibleCurrently(IAuthenticationCallback verifyPINCallback) {
        if(verifyPINCallback == null) return;
        verifyPINCallback.onComplete(AuthenticationError.REQUEST_ALREADY_IN_PROGRESS);
    }

    private void resetStateToMakeItPossibleToCallAgainVerifyPIN() {
        mIsInProgress = false;
    }

    private boolean isPossibleToCallVerifyPIN() {
        return !mIsInProgress;
    }

    /**
     * Replaces every request field, including the callback, so the next reply is reported only to
     * the latest caller.
     */
    private void updateInfo(String phoneNumber, ICarrier carrier, String pin, String authKey, boolean purchasedPreviouslyOnRoot, String addonKey, IAuthenticationCallback verifyPINCallback) {
        mPhoneNumber = phoneNumber;
        mCarrier = carrier;
        mPIN = pin;
        mVerifyPINCallback = verifyPINCallback;
        mAuthString = authKey;
        mIsCompany = purchasedPreviouslyOnRoot;
        mPrecheckingAuthKey = addonKey;
        return;
    }

    private void transitionTo_ERROR_STATE(AuthenticationError authenticationError, Object param) {
        ERROR_STATE state = new ERROR_STATE(authenticationError, param);
        changeState(state);
        return;
    }

    private void transitionTo_ERROR_STATE(AuthenticationError authenticationError) {
        ERROR_STATE state = new ERROR_STATE(authenticationError);
        changeState(state);
        return;
    }

    private void transitionTo_WAITING_AUTHENTICATED_STATE() {
        WAITING_AUTHENTICATED_STATE state = new WAITING_AUTHENTICATED_STATE();
        changeState(state);
    }

    private void transitionTo_WAITING_SUBSCRIPTION_STATE(String authString, boolean rbtSubscriptionStatus, boolean isUpgradeable, final ICarrier currentCarrier, IBillingPlanList billingPlanList, Date unsubscriptionDate, Date trialEndDate) {
        // The phone number comes from this state's field, not from the reply. The last argument is
        // always true.
        WAITING_SUBSCRIPTION_STATE state = new WAITING_SUBSCRIPTION_STATE(mPhoneNumber, authString, rbtSubscriptionStatus, isUpgradeable, currentCarrier, billingPlanList, unsubscriptionDate, trialEndDate, true);
        changeState(state);
    }

    /**
     * Uses only the first plan in the list, and does nothing when the list or its first entry is
     * null. The product id stays empty unless that plan has a music search product with a
     * non-empty id.
     */
    private void transitionTo_SUBSCRIBING_STATE(String authString, IBillingPlanList billingPlanList) {
        if (billingPlanList != null && billingPlanList.getBillingPlan(0) != null) {
            final IBillingPlan subscribedPlan = billingPlanList.getBillingPlan(0);
            String productId = "";
            if (subscribedPlan.getMusicSearchProduct() != null &&  !TextUtils.isEmpty(subscribedPlan.getMusicSearchProduct().getId())) {
                productId = subscribedPlan.getMusicSearchProduct().getId();
            }
            SUBSCRIBING_STATE state = new SUBSCRIBING_STATE(mPhoneNumber, authString, subscribedPlan.getId(), productId, mVerifyPINCallback);
            changeState(state);
        }
    }

    private void transitionTo_PIN_REQUESTING_STATE(String phoneNumber, ICarrier carrier, IAuthenticationCallback requestPINCallback) {
        PIN_REQUESTING_STATE state = new PIN_REQUESTING_STATE(phoneNumber, carrier, requestPINCallback);
        changeState(state);
    }

    private void transitionTo_STARTING_AUTHENTICATION_STATE() {
        STARTING_AUTHENTICATION_STATE state = new STARTING_AUTHENTICATION_STATE();
        changeState(state);
        return;
    }

    @Override
    public void onEnter() {
        verifyPIN();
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
        // getPIN is refused while a verification is pending. Otherwise a fresh
        // PIN_REQUESTING_STATE sends the request with the new arguments.
        if(!isPossibleToCallVerifyPIN()) {
            notifyCallerThatItIsNotPossibleCurrently(requestPINCallback);
            return;
        }

        //now it is possible to get PIN, transition to requesting PIN state
        transitionTo_PIN_REQUESTING_STATE(phoneNumber, carrier, requestPINCallback);
    }

    @Override
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String authKey, boolean purchasedPreviouslyOnRoot, String addonKey, IAuthenticationCallback verifyPINCallback) {
        if(!isPossibleToCallVerifyPIN()) {
            notifyCallerThatItIsNotPossibleCurrently(verifyPINCallback);
            return;
        }

        //now it is possible to verify pin, remember info and verify pin
        updateInfo(phoneNumber, carrier, pin, authKey, purchasedPreviouslyOnRoot, addonKey, verifyPINCallback);
        // Reached only when no request is outstanding, so at most one verification is pending at a
        // time.
        verifyPIN();
    }

    @Override
    public void cancel() {
        mIsLeft = true;
        // The explicit null parameter gives the same ERROR_STATE as the one-argument form.
        transitionTo_ERROR_STATE(AuthenticationError.USER_CANCELED, null);
    }

    @Override
    public void restart(boolean forceToLogout) {
        // With forceToLogout set, restart does nothing here. The state stays current and any
        // pending reply is still handled.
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
