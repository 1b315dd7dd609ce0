/*
 * Authentication state that identifies the phone user from the mobile data network and picks the
 * next state from the server's answer. On entry it records the network operator name, then chooses
 * a request path by whether the default server address starts with "https". The https path first
 * sends a random 24-character seed. It decrypts the returned phone number with a Triple DES key
 * derived from that seed, and only then asks for the network user info with that number and the
 * carrier ids. The http path asks for the user info directly with null arguments. Both paths feed
 * the same outcome switch, which moves to the authenticated, waiting-subscription, error or
 * MSISDN-checking state and sends analytics events.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl.states;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valsaro.metrorbt.IListenApp;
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

import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.json.JSONObject;

/**
 * State that is current while the user is looked up from the data network; every transition out
 * goes through changeState with a newly built state object.
 */
public class CHECKING_USER_FROM_DATA_NETWORK_STATE extends AuthenticationCenterState {

    /**
     * Used both as the log tag and as the value getTag returns.
     */
    public static final String TAG = "CHECKING_USER_FROM_DATA_NETWORK_STATE";

    /**
     * Passed as the boolean argument of both getNetworkUserInfo calls; it is always false.
     */
    private static final boolean DO_NOT_CARE_THIS_PARAMETER = false;
    /**
     * Appended to the random seed to form the Triple DES passphrase on the https path.
     */
    private static final String RESERVED_SEED_ADDITIONAL_KEY = "LISTENSERVICE";

    /**
     * Network operator name captured on entry.
     */
    private String mCarrierName;
    /**
     * Seed sent with the most recent https request; the callback reads this field when it runs, so
     * it must still hold the seed that was sent.
     */
    private String mSeed;

    @Override
    public void onEnter() {
        // The operator name is read before the request starts so that mCarrierName is already set
        // when a NOT_SUPPORTED_USER_TYPE answer needs it.
        readPhoneInfo();
        checkUserInfoFromDataNetwork();
    }

    @Override
    public void onExit() {
        doNothingInThisMethod();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean authenticate(final IAuthenticator authenticator) {
        // A new authentication is not accepted from this state.
        return false;
    }

    @Override
    public boolean unauthenticate() {
        return false;
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean isAuthenticating() {
        // Reports an authentication in progress for as long as this state is current, while
        // isAuthenticated stays false.
        return true;
    }

    @Override
    public boolean isRbtSubscriber() {
        return false;
    }

    @Override
    public void subscribe(final String transactionId, final String PIN, final IAuthenticationCallback callback) {
        // Subscription and the PIN methods below all report an invalid request to the callback,
        // since only the network lookup runs in this state.
        notifyCallerThatThisIsInvalidRequest(callback);
    }

    @Override
    public void resume() {
        doNothingInThisMethod();
    }

    @Override
    public void getPIN(final String phoneNumber, final ICarrier carrier, final IAuthenticationCallback callback) {
        notifyCallerThatThisIsInvalidRequest(callback);
    }

    @Override
    public void verifyPIN(final String phoneNumber, final ICarrier carrier, final String transactionId,
                          final String PIN, final boolean upgradable, final String countryCode, final IAuthenticationCallback callback) {
        notifyCallerThatThisIsInvalidRequest(callback);
    }

    @Override
    public void cancel() {
        // Cancelling leaves through the error state with USER_CANCELED and no extra parameter.
        transitionTo_ERROR_STATE(AuthenticationError.USER_CANCELED, null);
    }

    @Override
    public void restart(final boolean billingChanged) {
        // A restart request is ignored here, whatever billingChanged is.
        doNothingInThisMethod();
    }

    private void readPhoneInfo() {
        // The operator name from the phone, used only as the carrier name attached to a
        // NOT_SUPPORTED_USER_TYPE error.
        mCarrierName = getPhone().getNetworkOperatorName();
    }

    private void checkUserInfoFromDataNetwork() {
        Log.d(TAG, "checkUserInfoFromDataNetwork()");

        final IListenApp listenApp = ListenApp.instance();

        // Only the scheme prefix of the default server address chooses the path: an address
        // beginning with https takes the seeded, encrypted exchange, and any other address takes
        // the direct lookup.
        if (listenApp.getDefaultServerAddress().startsWith("https")) {
            //  https
            requestCheckAndGetNetworkUserInfo();
        } else {
            //  http
            requestGetNetworkUserInfo();
        }
    }

    private void requestCheckAndGetNetworkUserInfo() {
        // The seed is kept in a field because the decryption key in the callback is rebuilt from
        // it; a new seed is drawn for each request.
        mSeed = getRandomSeed();

        getAuthApi().checkNetworkUserInfo(mSeed, new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(final ListenApiStatus status, final JSONObject result) {
                // Error detection runs in two steps: the transport status is mapped first, and the
                // JSON body is parsed only when the status maps to NONE, so a status error is
                // never overwritten by the body.
                AuthenticationErrorState errorDetail = new AuthenticationErrorState();
                errorDetail.setAuthenticationError(ApiStatusParser.parseApiStatus(status));

                if (errorDetail.getAuthenticationError() == AuthenticationError.NONE) {
                    errorDetail = JSONResultParser.parseErrorDetail(result);
                }

                if (errorDetail.getAuthenticationError() == AuthenticationError.NONE) {
                    // The phone number arrives encrypted and Base64-encoded, and the carrier ids
                    // arrive with it.
                    final String msisdnEncrypted = JSONResultParser.getEncryptedMsisdn(result);
                    final List<String> carrierIds = JSONResultParser.getCarrierIds(result);

                    // The key is the seed sent with the request plus the fixed suffix, so
                    // decryption depends on that same seed.
                    final String secretKey = mSeed + RESERVED_SEED_ADDITIONAL_KEY;
                    final String phoneNumber = decodeTripleDES(msisdnEncrypted, secretKey);

                    // A missing carrier-id list or a number that failed to decrypt falls back to
                    // MSISDN checking instead of a second request; decodeTripleDES returns null on
                    // any error.
                    if ((carrierIds == null) || TextUtils.isEmpty(phoneNumber)) {
                        transitionTo_CHECKING_MSISDN_STATE();
                    } else {
                        // The decrypted number is stored as a preference before the second
                        // request, so it stays saved whatever that request returns.
                        ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.setValue(phoneNumber);
                        // Second request: the same user-info call as the http path, but with the
                        // decrypted number and carrier ids.
                        getAuthApi().getNetworkUserInfo(phoneNumber, carrierIds,
                                DO_NOT_CARE_THIS_PARAMETER, new IListenApiListener<JSONObject>() {
                                    @Override
                                    public void onDoneListenApi(final ListenApiStatus status, final JSONObject result) {
                                        AuthenticationErrorState errorDetail = new AuthenticationErrorState();
                                        errorDetail.setAuthenticationError(ApiStatusParser.parseApiStatus(status));

                                        if (errorDetail.getAuthenticationError() == AuthenticationError.NONE) {
                                            errorDetail = JSONResultParser.parseErrorDetail(result);
                                        }

                                        // Carrier billing support is read and stored before the
                                        // switch, for every outcome including errors.
                                        final boolean carrierBillingSupported = JSONResultParser.isCarrierBillingSupported(result);
                                        setCarrierBillingSupported(carrierBillingSupported);

                                        switch (errorDetail.getAuthenticationError()) {
                                            case NONE:
                                                // An existing subscriber is recognised by a result
                                                // in the response plus a non-empty access token. The
                                                // token and notification id are saved before that
                                                // check, so they are stored even when the flow then
                                                // falls back.
                                                final boolean rbtSubscriber = JSONResultParser.hasResultInResponse(result);
                                                final String accessToken = JSONResultParser.parseAccessToken(result);
                                                saveAccessToken(accessToken);
                                                String deviceNotiId = JSONResultParser.parseDeviceNotiId(result);
                                                saveDeviceNotiIdAndCheckWhetherDefaultRbtSettingPopupShows(deviceNotiId);

                                                // The detected carrier is parsed before the checks
                                                // and is used only for the region code on success.
                                                final ICarrier carrier =
                                                        JSONResultParser.parseDetectedCarrier(result, getSerializer());

                                                final IAccount iAccount = getAccount();

                                                // Checks run in a fixed order and the first match
                                                // wins: missing account, IAP suspension, trial
                                                // suspension, general suspension, then a billing
                                                // type other than the accepted one. For example, an
                                                // account that is both IAP- and trial-suspended ends
                                                // with IAP_SUSPENDED.
                                                if (rbtSubscriber && !TextUtils.isEmpty(accessToken)) {

                                                    if( iAccount == null) {
                                                        transitionTo_ERROR_STATE(AuthenticationError.UNKNOWN); // account is null
                                                    } else if(isIAPSuspended(iAccount)) {  //Check IAP Suspend
                                                        transitionTo_ERROR_STATE(AuthenticationError.IAP_SUSPENDED, iAccount);
                                                    } else if(isTrialSuspended(iAccount)) {
                                                        transitionTo_ERROR_STATE(AuthenticationError.TRIAL_SUSPENDED, iAccount);
                                                    } else if(isSuspended(iAccount)) {
                                                        transitionTo_ERROR_STATE(AuthenticationError.ACCOUNT_IS_SUSPENDED);
                                                    } else if(iAccount.getUserBillingType() != UserBillingType.METROPCS) {
                                                        transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR);
                                                    }
                                                    else {
                                                        // Only an account that passes all checks is marked
                                                        // existing, gets its region code saved from the
                                                        // detected carrier and becomes authenticated.
                                                        setExistingUser(true);
                                                        saveRegionCode(carrier);
                                                        transitionTo_AUTHENTICATED_STATE();
                                                    }
                                                    // The 3G-user flag is set on every outcome of the
                                                    // subscriber branch, including the error ones.
                                                    ListenAppConfig.Preference.AUTH_IS_3G_USER.setValue(true);
                                                } else {
                                                    transitionTo_CHECKING_MSISDN_STATE();
                                                }

                                                // The success event with value 1 is sent for this
                                                // whole case, also when the flow fell back to MSISDN
                                                // checking.
                                                GAUtils.sendEventToGA(ListenApp.instance().context(), "PhoneNumberAuth", "SIMAuth", "Success", "Subscribed", 1L);
                                                break;

                                            case D2C_LISTEN_SUBSCRIBER:
                                            case LEGACY_CALLER_TUNES_SUBSCRIBER:
                                            case NOT_ALREADY_SUBSCRIBER:
                                                // These three outcomes share one handling: all data
                                                // for the waiting-subscription state is parsed up
                                                // front, before the billing type is checked.
                                                final String subscriptionAuthKey = JSONResultParser.parseSubscriptionAuthKey(result);
                                                final boolean rbtSubscriptionStatus = JSONResultParser.parseRbtSubscriptionStatus(result);
                                                final boolean upgradable = JSONResultParser.parseUpgradable(result);

                                                final String detectedPhoneNumber = JSONResultParser.parseDetectedPhoneNumber(result);
                                                final ICarrier detectedCarrier =
                                                        JSONResultParser.parseDetectedCarrier(result, getSerializer());

                                                // An absent carrier gives an empty name, which is
                                                // what the SUPPORTED_CARRIER_SUBSCRIBER error then
                                                // carries.
                                                final String detectedCarrierName = detectedCarrier != null? detectedCarrier.getName() : "";

                                                final IBillingPlanList billingPlanList =
                                                        JSONResultParser.parseBillingPlanList(result, getSerializer());

                                                final Date unsubscriptionDate =
                                                        JSONResultParser.parseUnsubscriptionDate(result, getSerializer());

                                                final Date trialEndDate = JSONResultParser.parseTrialEndDate(result, getSerializer());

                                                // The billing type arrives as text and is compared
                                                // with the accepted type's name, ignoring case.
                                                String userBillingType = JSONResultParser.parseUserBillingType(result);

                                                /**
                                                 * user types other than metropcs will fail validation
                                                 */
                                                if(!userBillingType.equalsIgnoreCase(UserBillingType.METROPCS.toString())) {
                                                    transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR) ;
                                                    // The break leaves the switch early, so no analytics
                                                    // event is sent for this rejection.
                                                    break;
                                                } else {
                                                    ListenAppConfig.Preference.AUTH_IS_3G_USER.setValue(true);
                                                    // On this https path the supported-carrier check
                                                    // ignores upgradable; on the http path it also
                                                    // requires upgradable to be true.
                                                    if(isSupportedCarrierSubscriber(rbtSubscriptionStatus, subscriptionAuthKey)) {
                                                        transitionTo_ERROR_STATE(AuthenticationError.SUPPORTED_CARRIER_SUBSCRIBER, detectedCarrierName);
                                                    } else {
                                                        // Every parsed value is handed to the
                                                        // waiting-subscription state, including a null
                                                        // carrier or dates that were absent.
                                                        transitionTo_WAITING_SUBSCRIPTION_STATE(detectedPhoneNumber, subscriptionAuthKey, rbtSubscriptionStatus,
                                                                upgradable, detectedCarrier, billingPlanList, unsubscriptionDate, trialEndDate);
                                                    }
                                                }

                                                // The event value 0 separates these outcomes from
                                                // the NONE case, which sends 1.
                                                GAUtils.sendEventToGA(ListenApp.instance().context(), "PhoneNumberAuth", "SIMAuth", "Success", "Subscribed", 0L);
                                                break;

                                            case NOT_SUPPORTED_USER_TYPE:
                                                // The operator name read on entry is attached to the
                                                // parsed error detail, which becomes the error
                                                // state's parameter.
                                                errorDetail.setCarrierName(mCarrierName);
                                                transitionTo_ERROR_STATE(errorDetail.getAuthenticationError(), errorDetail);
                                                break;

                                            default:
                                                // Every other error value sends a PIN-access event
                                                // and falls back to MSISDN checking.
                                                GAUtils.sendEventToGA(ListenApp.instance().context(), "PhoneNumberAuth", "PINAuth", "Access", null, null);
                                                transitionTo_CHECKING_MSISDN_STATE();
                                                break;
                                        }
                                    }
                                }
                        );
                    }
                } else {
                    // A failed seed exchange, whether a status error or a body error, goes
                    // straight to MSISDN checking without a second request.
                    transitionTo_CHECKING_MSISDN_STATE();
                }
            }
        });
    }

    private void requestGetNetworkUserInfo() {
        // Passes null for the number and carrier ids; the answer is handled as in the https path's
        // second request, with the differences noted below.
        getAuthApi().getNetworkUserInfo(null, null, DO_NOT_CARE_THIS_PARAMETER, new IListenApiListener<JSONObject>() {
            @Override
            public void onDoneListenApi(final ListenApiStatus status, final JSONObject result) {
                AuthenticationErrorState errorDetail = new AuthenticationErrorState();
                // As on the https path, the body is parsed for an error only when the transport
                // status maps to NONE.
                errorDetail.setAuthenticationError(ApiStatusParser.parseApiStatus(status));

                if (errorDetail.getAuthenticationError() == AuthenticationError.NONE) {
                    errorDetail = JSONResultParser.parseErrorDetail(result);
                }

                final boolean carrierBillingSupported = JSONResultParser.isCarrierBillingSupported(result);
                setCarrierBillingSupported(carrierBillingSupported);

                switch (errorDetail.getAuthenticationError()) {
                    case NONE:
                        final boolean rbtSubscriber = JSONResultParser.hasResultInResponse(result);

                        final String accessToken = JSONResultParser.parseAccessToken(result);
                        saveAccessToken(accessToken);
                        String deviceNotiId = JSONResultParser.parseDeviceNotiId(result);
                        saveDeviceNotiIdAndCheckWhetherDefaultRbtSettingPopupShows(deviceNotiId);

                        final ICarrier carrier =
                                JSONResultParser.parseDetectedCarrier(result, getSerializer());

                        final IAccount iAccount = getAccount();

                        // Same rule as the https path: a result in the response and a non-empty
                        // token are both needed before the account checks run.
                        if (rbtSubscriber && !TextUtils.isEmpty(accessToken)) {

                            if( iAccount == null) {
                                transitionTo_ERROR_STATE(AuthenticationError.UNKNOWN);  // account is null
                            } else if(isIAPSuspended(iAccount)) {  //Check IAP Suspend
                                transitionTo_ERROR_STATE(AuthenticationError.IAP_SUSPENDED, iAccount);
                            } else if(isTrialSuspended(iAccount)) {
                                transitionTo_ERROR_STATE(AuthenticationError.TRIAL_SUSPENDED, iAccount);
                            } else if(isSuspended(iAccount)) {
                                transitionTo_ERROR_STATE(AuthenticationError.ACCOUNT_IS_SUSPENDED);
                            } else if(iAccount.getUserBillingType() != UserBillingType.METROPCS) {
                                transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR);
                            } else {
                                setExistingUser(true);
                                // Here the region code is saved only when a carrier was parsed.
                                if (carrier != null)
                                    saveRegionCode(carrier);
                                transitionTo_AUTHENTICATED_STATE();
                            }
                            // Set for every outcome of the subscriber branch, as on the https
                            // path.
                            ListenAppConfig.Preference.AUTH_IS_3G_USER.setValue(true);
                        } else {
                            transitionTo_CHECKING_MSISDN_STATE();
                        }

                        GAUtils.sendEventToGA(ListenApp.instance().context(), "PhoneNumberAuth", "SIMAuth", "Success", "Subscribed", 1L);
                        break;

                    case D2C_LISTEN_SUBSCRIBER:
                    case LEGACY_CALLER_TUNES_SUBSCRIBER:
                    case NOT_ALREADY_SUBSCRIBER:
                        final String subscriptionAuthKey = JSONResultParser.parseSubscriptionAuthKey(result);
                        final boolean rbtSubscriptionStatus = JSONResultParser.parseRbtSubscriptionStatus(result);
                        final boolean upgradable = JSONResultParser.parseUpgradable(result);

                        final String detectedPhoneNumber = JSONResultParser.parseDetectedPhoneNumber(result);
                        final ICarrier detectedCarrier =
                                JSONResultParser.parseDetectedCarrier(result, getSerializer());

                        final String detectedCarrierName = detectedCarrier != null? detectedCarrier.getName(): "";

                        final IBillingPlanList billingPlanList =
                                JSONResultParser.parseBillingPlanList(result, getSerializer());

                        final Date unsubscriptionDate =
                                JSONResultParser.parseUnsubscriptionDate(result, getSerializer());

                        final Date trialEndDate = JSONResultParser.parseTrialEndDate(result, getSerializer());

                        String userBillingType = JSONResultParser.parseUserBillingType(result);

                        /**
                         * user types other than metropcs will fail validation
                         */
                        if(!userBillingType.equalsIgnoreCase(UserBillingType.METROPCS.toString())) {
                            transitionTo_ERROR_STATE(AuthenticationError.AUTH_NOT_SUPPORTED_USER_ERROR);
                            break;
                        } else {
                            ListenAppConfig.Preference.AUTH_IS_3G_USER.setValue(true);
                            // Both a true rbt subscription status with an empty auth key and
                            // upgradable must hold. For example, status true, key "" and
                            // upgradable false lead to the waiting-subscription state instead of
                            // the error.
                            if (upgradable && isSupportedCarrierSubscriber(rbtSubscriptionStatus, subscriptionAuthKey)) {
                                transitionTo_ERROR_STATE(AuthenticationError.SUPPORTED_CARRIER_SUBSCRIBER, detectedCarrierName);
                            } else {
                                transitionTo_WAITING_SUBSCRIPTION_STATE(detectedPhoneNumber, subscriptionAuthKey, rbtSubscriptionStatus,
                                        upgradable, detectedCarrier, billingPlanList, unsubscriptionDate, trialEndDate);
                            }
                        }

                        GAUtils.sendEventToGA(ListenApp.instance().context(), "PhoneNumberAuth", "SIMAuth", "Success", "Subscribed", 0L);
                        break;

                    case NOT_SUPPORTED_USER_TYPE:
                        errorDetail.setCarrierName(mCarrierName);
                        transitionTo_ERROR_STATE(errorDetail.getAuthenticationError(), errorDetail);
                        break;

                    default:
                        GAUtils.sendEventToGA(ListenApp.instance().context(), "PhoneNumberAuth", "PINAuth", "Access", null, null);
                        transitionTo_CHECKING_MSISDN_STATE();
                        break;
                }
            }
        });
    }

    /**
     * True only when the status is active and no auth key was given; a null key and an empty key
     * both count as empty.
     */
    private boolean isSupportedCarrierSubscriber(final boolean rbtSubscriptionStatus, final String authKey) {
        return (rbtSubscriptionStatus && TextUtils.isEmpty(authKey));
    }

    /**
     * The parameter is passed on unchanged; callers give an account, an error detail or a carrier
     * name depending on the error.
     */
    private void transitionTo_ERROR_STATE(final AuthenticationError authError, final Object parameter) {
        changeState(new ERROR_STATE(authError, parameter));
    }

    private void transitionTo_ERROR_STATE(final AuthenticationError authError) {
        changeState(new ERROR_STATE(authError));
    }

    private void transitionTo_AUTHENTICATED_STATE() {
        changeState(new AUTHENTICATED_STATE());
    }

    private void transitionTo_WAITING_SUBSCRIPTION_STATE(final String detectedPhoneNumber,
                                                         final String subscriptionAuthKey,
                                                         final boolean rbtSubscriptionStatus,
                                                         final boolean upgradable,
                                                         final ICarrier carrier,
                                                         final IBillingPlanList billingPlanList,
                                                         final Date unsubscriptionDate,
                                                         final Date trialEndDate) {
        // The final argument is always true from this state.
        changeState(new WAITING_SUBSCRIPTION_STATE(detectedPhoneNumber, subscriptionAuthKey, rbtSubscriptionStatus,
                upgradable, carrier, billingPlanList, unsubscriptionDate, trialEndDate, true));
    }

    private void transitionTo_CHECKING_MSISDN_STATE() {
        changeState(new CHECKING_MSISDN_STATE());
    }

    /**
     * Returns null for a null or empty input or key, and for any failure while hashing, decoding
     * or decrypting, so callers only test the result for emptiness.
     */
    private String decodeTripleDES(String associativeArray, String secretKey) {
        try {
            if (associativeArray == null || associativeArray.isEmpty()) {
                return null;
            }

            if (secretKey == null || secretKey.isEmpty()) {
                return null;
            }

            //////////////////
            //   MD5 digest of the key
            //////////////////
            byte[] md5Input = secretKey.getBytes("UTF8");
            MessageDigest md5 = MessageDigest.getInstance("md5");
            // MD5 yields 16 bytes, two thirds of the 24-byte key that Triple DES needs.
            byte[] md5KeyEncryption = md5.digest(md5Input);

            //////////////////
            //   Extend the 16-byte digest to a 24-byte key (first 8 bytes repeated)
            //////////////////
            byte[] key24bytes = Arrays.copyOf(md5KeyEncryption, 24);
            // copyOf zero-fills bytes 16 to 23; this loop overwrites them with bytes 0 to 7, so
            // the key reads K1 K2 K1 with each part 8 bytes long.
            for (int j = 0, i = 16; j < 8; i++, j++) {
                key24bytes[i] = key24bytes[j];
            }

            //////////////////
            //  Triple DES decryption
            //////////////////
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            DESedeKeySpec keySpec = new DESedeKeySpec(key24bytes);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            Key key = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key);

            // The Base64 text is decoded with the default flags, then decrypted in ECB mode, and
            // PKCS5 padding is removed; a decoding or decryption exception is caught below.
            byte[] plainText = cipher.doFinal(Base64.decode(associativeArray, Base64.DEFAULT));

            // The plaintext bytes are read as UTF-8 to give the phone number.
            return new String(plainText, "UTF8");
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a 24-character seed from printable ASCII. nextInt(89) yields 0 to 88, so ascii runs
     * from 33 ('!') to 121 ('y'); for example, rand 0 gives '!' and rand 88 gives 'y'. Every value
     * passes the range check, so the loop draws exactly 24 times.
     */
    private String getRandomSeed() {
        final SecureRandom random = new SecureRandom();
        final int BASE = 33;
        final int MODULUS = 123;

        final int LENGTH = 24;
        final int RANGE = 89;

        // The seed grows one character per accepted draw.
        String sequence = "";

        int count = 0;

        while (count < LENGTH) {
            int rand = random.nextInt(RANGE);
            int ascii = rand + BASE;

            if (ascii >= BASE && ascii < MODULUS) {
                char character = (char) ascii;
                sequence = sequence + String.valueOf(character);

                count += 1;
            }
        }

        return sequence;
    }
}
