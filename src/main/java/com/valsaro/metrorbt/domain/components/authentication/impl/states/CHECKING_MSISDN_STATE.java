/*
 * Runs the server check of the device's phone number when entered. It reads the number, operator
 * code and carrier name from the phone component, clears the stored 3G-auth flag, saves the number
 * and calls the auth API. The response's status and error detail choose the next state:
 * authenticated for a qualifying METROPCS-billed account, waiting-subscription for subscriber-type
 * responses, error states for suspended, unsupported or rejected cases, and waiting-authentication
 * for any other error. While the check is pending the state reports itself as authenticating and
 * rejects the other requests, and cancel moves it to a user-canceled error.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import android.text.TextUtils;
import android.util.Log;

import com.valsaro.metrorbt.ListenApp;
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
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.billing.UserBillingType;
import com.valsaro.metrorbt.ui.common.GAUtils;

import java.util.Date;

import org.json.JSONObject;

public class CHECKING_MSISDN_STATE extends AuthenticationCenterState {

    public static final String TAG = "CHECKING_MSISDN_STATE";
    /**
     * Passed as the third argument of checkMSISDN; its value is fixed at false.
     */
    private static final boolean DO_NOT_CARE_THIS_PARAMETER = false;
    /**
     * Filled by readPhoneInfo on entry; each may be null when the device reports nothing.
     */
    private String mPhoneNumber;
    private String mMCCMNC;
    private String mCarrierName;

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

    @Override
    public void onEnter() {
        // The phone info must be read first, because checkMSISDN sends these fields.
        readPhoneInfo();
        checkMSISDN();
    }

    @Override
    public void onExit() {
        doNothingInThisMethod();
    }

    @Override
    public boolean authenticate(IAuthenticator authenticator) {
        // Refused with false while the check is in flight.
        return false;
    }

    @Override
    public boolean unauthenticate() {
        return false;
    }

    @Override
    public void subscribe(String notiId, String serialNumber, IAuthenticationCallback authenticatorCallback) {
        notifyCallerThatThisIsInvalidRequest(authenticatorCallback);
    }

    @Override
    public void resume() {
        doNothingInThisMethod();
    }

    @Override
    public void getPIN(String msisdn, ICarrier carrier, IAuthenticationCallback authenticatorCallback) {
        notifyCallerThatThisIsInvalidRequest(authenticatorCallback);
    }

    @Override
    public void verifyPIN(String msisdn, ICarrier carrier, String regCode, String phoneNumber, boolean isVerificationRequest, String pin, IAuthenticationCallback authenticatorCallback) {
        notifyCallerThatThisIsInvalidRequest(authenticatorCallback);
    }

    @Override
    public void cancel() {
        // The user-canceled error carries no input data.
        transitionTo_ERROR_STATE(AuthenticationError.USER_CANCELED, null);
    }

    @Override
    public void restart(boolean isD2CListenUser) { doNothingInThisMethod(); }

    private void readPhoneInfo() {
        mPhoneNumber = getPhone().getNumber();
        mMCCMNC = getPhone().getMCCMNC();
        mCarrierName = getPhone().getNetworkOperatorName();
    }

    private void checkMSISDN() {

        final String TAG = "CHECKING_MSISDN_STATE";
        final String checkMsisdnTag = "checkMSISDN()";

        Log.e(TAG, checkMsisdnTag + " ....");
        // The 3G-auth flag read by Phone.is3GAuthResult is cleared before each request, and
        // nothing in this class sets it back to true.
        ListenAppConfig.Preference.AUTH_IS_3G_USER.setValue(false);
        // The number read on entry is saved before the server answers, whatever the outcome.
        ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.setValue(mPhoneNumber);

        getAuthApi().checkMSISDN(mPhoneNumber, mMCCMNC, DO_NOT_CARE_THIS_PARAMETER, new IListenApiListener<JSONObject>() {

            @Override
            public void onDoneListenApi(ListenApiStatus listenApiStatus, JSONObject result) {

                Log.e(TAG, checkMsisdnTag + " get response from the server....");
                AuthenticationErrorState error = new AuthenticationErrorState();
                // The transport status is mapped first, and the body's error detail is parsed only
                // when that status is NONE.
                error.setAuthenticationError(ApiStatusParser.parseApiStatus(listenApiStatus));

                if (error.getAuthenticationError() == AuthenticationError.NONE) {
                    error = JSONResultParser.parseErrorDetail(result);
                }

                // Carrier-billing support is taken from the body for every response, whatever the
                // error.
                setCarrierBillingSupported(JSONResultParser.isCarrierBillingSupported(result));

                final AuthenticationErrorState parsedError = error;
                switch(parsedError.getAuthenticationError()) {
                    case NONE:

                        String accessToken = JSONResultParser.parseAccessToken(result);
                        saveAccessToken(accessToken);

                        String notiId = JSONResultParser.parseDeviceNotiId(result);
                        saveDeviceNotiIdAndCheckWhetherDefaultRbtSettingPopupShows(notiId);

                        ICarrier carrier = JSONResultParser.parseDetectedCarrier(result, getSerializer());
                        IAccount account = getAccount();

                        // The account checks run in order and the first match wins: missing
                        // account, IAP suspension, trial suspension, general suspension, then
                        // billing type. For example, an IAP-suspended METROPCS account goes to
                        // IAP_SUSPENDED, not to authenticated. Only the IAP and trial errors pass
                        // the account as input data.
                        if (account == null) {
                            transitionTo_ERROR_STATE(AuthenticationError.UNKNOWN);
                        } else if (isIAPSuspended(account)) {
                            transitionTo_ERROR_STATE(AuthenticationError.IAP_SUSPENDED, account);
                        } else if (isTrialSuspended(account)) {
                            transitionTo_ERROR_STATE(AuthenticationError.TRIAL_SUSPENDED, account);
                        } else if (isSuspended(account)) {
                            transitionTo_ERROR_STATE(AuthenticationError.ACCOUNT_IS_SUSPENDED);
                        } else if (account.getUserBillingType() == UserBillingType.METROPCS) {
                            // Only a METROPCS-billed account is marked as an existing user, has
                            // the region code saved from the detected carrier, and becomes
                            // authenticated.
                            setExistingUser(true);
                            saveRegionCode(carrier);

                            transitionTo_AUTHENTICATED_STATE();
                        } else {
                            transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR);
                        }


                        // This success event is sent after every NONE branch, including those that
                        // moved to an error state.
                        GAUtils.sendEventToGA(ListenApp.instance().context(), "PhoneNumberAuth","3GAuth","Success", "Subscribed", 1L);

                        break;
                    // The three subscriber-kind results share the subscription path below.
                    case LEGACY_CALLER_TUNES_SUBSCRIBER:
                    case D2C_LISTEN_SUBSCRIBER:
                    case NOT_ALREADY_SUBSCRIBER:
                        String authKey = JSONResultParser.parseSubscriptionAuthKey(result);
                        boolean rbtActivityStatus = JSONResultParser.parseRbtSubscriptionStatus(result);
                        boolean upgradable = JSONResultParser.parseUpgradable(result);
                        ICarrier detectedCarrier = JSONResultParser.parseDetectedCarrier(result, getSerializer());
                        String detectedCarrierName = "";
                        if (detectedCarrier != null) {
                            detectedCarrierName = detectedCarrier.getName();
                        }

                        IBillingPlanList billingPlanList = JSONResultParser.parseBillingPlanList(result, getSerializer());
                        Date unsubscriptionDate = JSONResultParser.parseUnsubscriptionDate(result, getSerializer());
                        Date trialEndDate = JSONResultParser.parseTrialEndDate(result, getSerializer());

                        String userBillingTypeStr = JSONResultParser.parseUserBillingType(result);
                        String metroPcsType = UserBillingType.METROPCS.toString();

                        // Any billing type other than METROPCS, compared without regard to case,
                        // ends in the unsupported-user error.
                        if (!userBillingTypeStr.equalsIgnoreCase(metroPcsType)) {
                            transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR);
                            break;
                        }

                        // An active RBT status with no auth key leads to the
                        // SUPPORTED_CARRIER_SUBSCRIBER error carrying the detected carrier name,
                        // which is "" when no carrier was detected.
                        if (isSupportedCarrierSubscriber(rbtActivityStatus, authKey)) {
                            transitionTo_ERROR_STATE(
                                    AuthenticationError.SUPPORTED_CARRIER_SUBSCRIBER, detectedCarrierName);
                            break;
                        }

                        // A positive unsubscription time marks a returning user as "Back" for
                        // analytics; a null or non-positive date counts as "New".
                        if (unsubscriptionDate != null && unsubscriptionDate.getTime() > 0) {
                            GAUtils.sendEventToGA(ListenApp.instance().context(), "Subscription","3GAuth","Success","Back",null);
                        } else {
                            GAUtils.sendEventToGA(ListenApp.instance().context(), "Subscription","3GAuth","Success","New",null);
                        }

                        // The next state also receives the phone number read on entry and a fixed
                        // true flag.
                        transitionTo_WAITING_SUBSCRIPTION_STATE(
                                authKey,
                                rbtActivityStatus,
                                upgradable,
                                detectedCarrier,
                                billingPlanList,
                                unsubscriptionDate,
                                trialEndDate);
                        break;
                    case INVALID_APP_VERSION:
                    case PAYMENT_NOT_SUPPORTED:
                    case ACCOUNT_IS_SUSPENDED:
                        // These errors go to ERROR_STATE with no input data.
                        transitionTo_ERROR_STATE(parsedError.getAuthenticationError(), null);
                        break;
                    case NOT_SUPPORTED_USER_TYPE:
                        // The carrier name read from the device on entry is attached to the parsed
                        // error, and that error object becomes the error state's input data.
                        parsedError.setCarrierName(mCarrierName);
                        transitionTo_ERROR_STATE(parsedError.getAuthenticationError(), parsedError);
                        break;
                    default:
                        // Every other error value falls back to the waiting-authentication state.
                        transitionTo_WAITING_AUTHENTICATION_STATE();
                }
            }
        });
    }

    /**
     * True only when RBT is active and the auth key is null or empty; e.g. (true, "") gives true
     * and (true, "k1") gives false.
     */
    private boolean isSupportedCarrierSubscriber(boolean rbtActivityStatus, String authKey) {
        return rbtActivityStatus
                && TextUtils.isEmpty(authKey);
    }

    private void transitionTo_ERROR_STATE(AuthenticationError error, Object inputData) {
        changeState(new ERROR_STATE(error, inputData));
    }

    private void transitionTo_ERROR_STATE(AuthenticationError error) {
        changeState(new ERROR_STATE(error));
    }

    private void transitionTo_AUTHENTICATED_STATE() {
        changeState(new AUTHENTICATED_STATE());
    }

    /**
     * beingExpelDate is the unsubscription date parsed from the response.
     */
    private void transitionTo_WAITING_SUBSCRIPTION_STATE(String authKey, boolean rbtActivityStatus,
                                                         boolean upgradable,
                                                         ICarrier carrier,
                                                         IBillingPlanList billingPlanList,
                                                         Date beingExpelDate,
                                                         Date trialEndDate) {
        changeState(new WAITING_SUBSCRIPTION_STATE(
                mPhoneNumber, authKey,
                rbtActivityStatus,
                upgradable,
                carrier,
                billingPlanList,
                beingExpelDate,
                trialEndDate,
                true));
    }

    private void transitionTo_WAITING_AUTHENTICATION_STATE() {
        changeState(new WAITING_AUTHENTICATION_STATE());
    }

}
