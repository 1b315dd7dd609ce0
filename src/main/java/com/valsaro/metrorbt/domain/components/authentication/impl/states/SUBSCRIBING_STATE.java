/*
 * Sends a subscription request for a phone number and billing plan as soon as the state is
 * entered, then turns the server's reply into the next authentication state. The listener built in
 * subscribe first converts the transport status, then the JSON body, into an AuthenticationError
 * and reports it to the optional caller callback. On success it stores the access token, checks
 * the account's suspension and billing type, copies pending referrer preferences and moves to an
 * authenticated or waiting state. A later subscribe call replaces plan, product and callback but
 * keeps the phone number and auth key, and the flag set in onExit decides which success state is
 * chosen.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import android.content.Context;
import android.content.SharedPreferences;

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
import com.valsaro.metrorbt.domain.components.authentication.impl.JSONResultParser;
import com.valsaro.metrorbt.domain.model.billing.UserBillingType;
import com.valsaro.metrorbt.ui.common.UiUtils;

import org.json.JSONObject;

public class SUBSCRIBING_STATE extends AuthenticationCenterState {

    public static final String TAG = "SUBSCRIBING_STATE";

    /**
     * Passed for both boolean arguments of the API subscribe call, so both are always false.
     */
    private static final boolean DO_NOT_CARE_THIS_PARAMETER = false;

    /**
     * Phone number and subscription auth key are set only by the constructor; the other request
     * fields can be replaced by the public subscribe overload.
     */
    private String mPhoneNumber;
    private String mSubscriptionAuthKey;
    private String mBillingPlanId;
    private String mCampaignMusicProductId;
    private IAuthenticationCallback mSubscriptionCallback;
    /**
     * Starts false and is set only by onExit; when true, a successful reply goes to
     * AUTHENTICATED_STATE instead of WAITING_AUTHENTICATED_STATE.
     */
    private boolean mMoveToAuthenticationState;

    public SUBSCRIBING_STATE(String phoneNumber,
                      String subscriptionAuthKey,
                      String billingPlanId,
                      String campaignMusicProductId,
                      IAuthenticationCallback subscriptionCallback) {

        mPhoneNumber = phoneNumber;
        mSubscriptionAuthKey = subscriptionAuthKey;
        mBillingPlanId = billingPlanId;
        mCampaignMusicProductId = campaignMusicProductId;
        mSubscriptionCallback = subscriptionCallback;
    }

    /**
     * Fires one asynchronous API call with a fresh listener each time, so two calls give two
     * independent replies that can each change state.
     */
    private void subscribe() {

        IListenApiListener<JSONObject> callback = new IListenApiListener<JSONObject>() {

            @Override
            public void onDoneListenApi(ListenApiStatus status, JSONObject responseContent) {

                // A transport-level failure is reported to the caller and returns here without a
                // state change, so the state stays SUBSCRIBING_STATE.
                AuthenticationError error = ApiStatusParser.parseApiStatus(status);
                if (error != AuthenticationError.NONE) {
                    notifyErrorToCaller(error);
                    return;
                }

                error = JSONResultParser.parseError(responseContent);
                // The caller hears the parsed result, NONE included, before any transition below;
                // nothing is sent when no callback was given.
                notifyErrorToCaller(error);

                switch (error) {
                    case NONE:
                        String accessToken = JSONResultParser.parseAccessToken(responseContent);
                        // The token is saved before the account checks, so it stays stored even
                        // when the account is then rejected.
                        saveAccessToken(accessToken);
                        ICarrier carrier = JSONResultParser.parseDetectedCarrier(responseContent,
                                getSerializer());
                        IAccount account = getAccount();
                        // A missing account after a successful reply ends in ERROR_STATE with
                        // UNKNOWN.
                        if(account == null){
                            transitionTo_ERROR_STATE(AuthenticationError.UNKNOWN);
                            break;
                        }
                        // Checks run in the order IAP, trial, general suspension, so an account
                        // matching several gets the first; only the first two pass the account
                        // along with the error.
                        if (isIAPSuspended(account)) {
                            transitionTo_ERROR_STATE(AuthenticationError.IAP_SUSPENDED, account);
                        } else if (isTrialSuspended(account)) {
                            transitionTo_ERROR_STATE(AuthenticationError.TRIAL_SUSPENDED, account);
                        } else if (isSuspended(account)) {
                            transitionTo_ERROR_STATE(AuthenticationError.ACCOUNT_IS_SUSPENDED);
                        } else {
                            // Only METROPCS billing users are accepted; any other type, null
                            // included, ends in AUTH_NOT_SUPPORTED_USER_ERROR.
                            if (account.getUserBillingType() != UserBillingType.METROPCS) {
                                transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR);
                            } else {
                                // Region code and referrer values are stored only on this accepted
                                // path.
                                saveRegionCode(carrier);
                                resetMatRefferer();

                                // The upgrading flag is cleared only once a subscription has fully
                                // succeeded.
                                ListenAppConfig.Preference.D2C_LISTEN_IS_UPGRADING.remove();

                                if (mMoveToAuthenticationState) {
                                    transitionTo_AUTHENTICATED_STATE();
                                } else {
                                    transitionTo_WAITING_AUTHENTICATED_STATE();
                                }
                            }
                        }
                        break;
                    // These connection and permission errors were already reported to the caller
                    // above and leave the state unchanged, so the caller can try again through
                    // subscribe.
                    case ERROR_SERVER_CONNECTION:
                    case CAN_NOT_CONNECT_TO_SERVER:
                    case OPERATION_NOT_ALLOWED:
                        break;
                    // Every other parsed error moves to ERROR_STATE carrying that error.
                    default:
                        transitionTo_ERROR_STATE(error);
                        break;
                }
            }
        };

        getAuthApi().subscribe(mPhoneNumber,
                mSubscriptionAuthKey,
                mBillingPlanId,
                mCampaignMusicProductId,
                DO_NOT_CARE_THIS_PARAMETER,
                DO_NOT_CARE_THIS_PARAMETER,
                callback);
    }

    /**
     * Moves up to five referrer values from the app's package-named shared preferences into
     * ListenAppConfig preferences, removing and committing each key after copying it; absent keys
     * are skipped. For example, if only mat_ref_offer_id is stored, only MAT_REF_OFFER_ID_GA is
     * set and that one key is removed.
     */
    private void resetMatRefferer() {
        UiUtils.log(TAG, "resetMatRefferer()");
        // Any exception is printed and swallowed, so the success path in the listener still clears
        // the upgrade flag and changes state; keys committed before the failure stay moved.
        try {
            Context context = ListenApp.instance().context();
            final SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
            final SharedPreferences.Editor editor = settings.edit();

            if (settings.contains("mat_ref_transaction_id")) {
                String ref = settings.getString("mat_ref_transaction_id", "");
                ListenAppConfig.Preference.MAT_REF_TRANSACTION_ID_GA.setValue(ref);
                editor.remove("mat_ref_transaction_id");
                editor.commit();
                UiUtils.log(TAG, "MAT_REF_TRANSACTION_ID_GA() = " + ListenAppConfig.Preference.MAT_REF_TRANSACTION_ID_GA.toString());
            }

            if (settings.contains("mat_ref_offer_id")) {
                String ref = settings.getString("mat_ref_offer_id", "");
                ListenAppConfig.Preference.MAT_REF_OFFER_ID_GA.setValue(ref);
                editor.remove("mat_ref_offer_id");
                editor.commit();
                UiUtils.log(TAG, "MAT_REF_OFFER_ID_GA() = " + ListenAppConfig.Preference.MAT_REF_OFFER_ID_GA.toString());
            }

            if (settings.contains("mat_ref_affilation_id")) {
                String ref = settings.getString("mat_ref_affilation_id", "");
                ListenAppConfig.Preference.MAT_REF_AFFILATION_ID_GA.setValue(ref);
                editor.remove("mat_ref_affilation_id");
                editor.commit();
                UiUtils.log(TAG, "MAT_REF_AFFILATION_ID_GA() = " + ListenAppConfig.Preference.MAT_REF_AFFILATION_ID_GA.toString());
            }

            if (settings.contains("mat_ref_tm_artist_name")) {
                String data = settings.getString("mat_ref_tm_artist_name", "");
                ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_ARTIST_NAME_GA.setValue(data);
                editor.remove("mat_ref_tm_artist_name");
                editor.commit();
                UiUtils.log(TAG, "MAT_REF_TONE_MEDIA_ARTIST_NAME_GA() = " + ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_ARTIST_NAME_GA.toString());
            }

            if (settings.contains("mat_ref_tm_song_title")) {
                String data = settings.getString("mat_ref_tm_song_title", "");
                ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_SONG_TITLE_GA.setValue(data);
                editor.remove("mat_ref_tm_song_title");
                editor.commit();
                UiUtils.log(TAG, "MAT_REF_TONE_MEDIA_SONG_TITLE_GA() = " + ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_SONG_TITLE_GA.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyErrorToCaller(AuthenticationError error) {
        if (mSubscriptionCallback == null) {
            return;
        }

        mSubscriptionCallback.onComplete(error);
    }

    // state changers

    private void transitionTo_WAITING_AUTHENTICATED_STATE() {
        changeState(new WAITING_AUTHENTICATED_STATE());
    }

    private void transitionTo_AUTHENTICATED_STATE() {
        changeState(new AUTHENTICATED_STATE());
    }

    private void transitionTo_ERROR_STATE(AuthenticationError error, Object errorErrorObject) {
        changeState(new ERROR_STATE(error, errorErrorObject));
    }

    private void transitionTo_ERROR_STATE(AuthenticationError error) {
        changeState(new ERROR_STATE(error));
    }

    private void transitionTo_STARTING_AUTHENTICATION_STATE() {
        changeState(new STARTING_AUTHENTICATION_STATE());
    }

    private void transitionTo_WAITING_AUTHENTICATION_STATE() {
        changeState(new WAITING_AUTHENTICATION_STATE());
    }

    @Override
    public boolean isAuthenticated() {
        // Subscribing counts as authenticating, but not yet as authenticated or as a subscriber.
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
    public String getTag() {
        return TAG;
    }

    @Override
    public void onEnter() {
        // Entering the state starts the request at once; no separate trigger is needed.
        subscribe();
    }

    @Override
    public void onExit() {
        // a subscribe response arriving after exit moves straight to the authenticated state
        mMoveToAuthenticationState = true;
    }

    @Override
    public void subscribe(String billingPlanId,
                          String campaignMusicProductId,
                          IAuthenticationCallback subscriptionCallback) {
        // Plan, product and callback are replaced for the new request, while the phone number and
        // auth key from the constructor are reused.
        mBillingPlanId = billingPlanId;
        mCampaignMusicProductId = campaignMusicProductId;
        mSubscriptionCallback = subscriptionCallback;

        // Sends another request while an earlier one may still be pending; each reply that arrives
        // runs its own transition logic.
        subscribe();
    }

    @Override
    public void resume() {
        // nothing
        doNothingInThisMethod();
    }

    @Override
    public void getPIN(String phoneNumber, ICarrier carrier, IAuthenticationCallback callback) {
        // we are already authenticating
        notifyCallerThatThisIsInvalidRequest(callback);
    }

    @Override
    public void verifyPIN(String phoneNumber, ICarrier carrier, String pin, String verificationId, boolean recovering, String carrierName, IAuthenticationCallback callback) {
        // we are already authenticating
        notifyCallerThatThisIsInvalidRequest(callback);
    }

    @Override
    public void cancel() {
        // Cancelling does not stop a pending request; it only moves to ERROR_STATE with
        // USER_CANCELED.
        transitionTo_ERROR_STATE(AuthenticationError.USER_CANCELED);
    }

    /**
     * waitingUI true goes to WAITING_AUTHENTICATION_STATE for user input, false starts over from
     * STARTING_AUTHENTICATION_STATE; any pending request is left running.
     */
    @Override
    public void restart(boolean waitingUI) {
        // we are already authenticating
        if (waitingUI) {
            transitionTo_WAITING_AUTHENTICATION_STATE();
        }else{
            transitionTo_STARTING_AUTHENTICATION_STATE();
        }
    }

    @Override
    public boolean unauthenticate() {
        // Refused while subscribing: returns false and the state does not change.
        return false;
    }

    @Override
    public boolean authenticate(IAuthenticator authenticator) {
        return false;
    }
}
