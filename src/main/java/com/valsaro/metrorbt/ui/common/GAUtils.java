/*
 * Sends analytics events to Firebase Analytics and holds the string constants that callers use to
 * name them. sendEventToGA and sendEventToGAForCreate each join the non-empty category, action and
 * subAction with underscores into one event name. They then log that name with a Bundle: the first
 * adds value and label, and the second adds bgmID and voiceID, but only for the create category.
 * The private getters read the region, the network operator name, the server address,
 * preference-stored IDs and the account's registration month, and each falls back to UNKNOWN.
 * Every static method catches exceptions and prints them, so a failed analytics call does not
 * reach callers.
 */
package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.ui.intro.IntroUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GAUtils {
    /**
     * Log tag used by the preference getters when they log the value they read.
     */
    private static final String TAG = "GAUtils";
    /**
     * Fallback that every private getter returns when its source is empty or throws.
     */
    private static final String UNKNOWN = "";

    /**
     * Joins name segments; for example, category "Push" and action "Click" with no subAction give
     * the event name "Push_Click".
     */
    private static final String ACTION_DELIMITER = "_";

    // GA Category Type
    public static final String CATEGORY_STATUS = "Status";
    /**
     * When one of these strings is passed as the category argument, it becomes the first segment
     * of the event name, before any delimiter.
     */
    public static final String CATEGORY_SUBSCRIPTION = "Subscription";
    public static final String CATEGORY_SUBSCRIPTION_SKT = "Subscription_SKT";
    public static final String CATEGORY_CPE_SKT = "CPE_SKT";
    public static final String CATEGORY_PUSH = "Push";
    public static final String CATEGORY_MAT = "MAT";
    public static final String CATEGORY_SUBSCRIPTION_MAT = "Subscription_MAT";
    public static final String CATEGORY_SUBSCRIPTION_ORGANIC = "Subscription_Organic";

    /**
     * sendEventToGAForCreate compares the category against this value, ignoring case, to decide
     * whether to attach the ID parameters.
     */
    public static final String CATEGORY_CREATE = "Create";
    public static final String CATEGORY_GENERAL = "General";
    public static final String CATEGORY_WIDGET = "Widget";
    public static final String CATEGORY_PHONE_NUMBER_AUTH = "PhoneNumberAuth";
    public static final String CATEGORY_ORGANIC = "Organic";
    public static final String CATEGORY_MAT_CLICKED = "Mat_Clicked";

    // GA Action Prefix Type
    public static final String ACTION_PREFIX_MENU = "Menu";
    /**
     * When passed as action or subAction, these strings become later segments of the name; the
     * builder inserts the delimiters itself, and in this group only ACTION_PREFIX_GET_ already
     * ends with one.
     */
    public static final String ACTION_PREFIX_SIGN_IN = "SignIn";
    public static final String ACTION_PREFIX_SIGN_IN_FAIL = "SignInFail";
    public static final String ACTION_PREFIX_SIGN_IN_RESULT = "SignInResult";

    public static final String ACTION_PREFIX_CLICK = "Click";
    public static final String ACTION_PREFIX_ACCOUNTS = "Accounts";
    public static final String ACTION_PREFIX_STATUS_SETTING = "StatusSetting";
    public static final String ACTION_PREFIX_SETTINGS = "Settings";
    public static final String ACTION_PREFIX_CALL_SCREEN = "CallScreen";

    public static final String ACTION_PREFIX_DRIVE_SETTING = "DriveSetting";
    public static final String ACTION_PREFIX_SUB_PAGE = "SubPage";
    public static final String ACTION_PREFIX_SUB_PROCESS = "SubProcess";
    public static final String ACTION_PREFIX_SUB_RESULT = "SubResult";
    public static final String ACTION_PREFIX_STATUS_SETTING_LOCATION = "SSL";
    public static final String ACTION_PREFIX_STATUS_SETTING_CALENDAR = "SSC";
    public static final String ACTION_PREFIX_STATUS_SETTING_MANUAL = "SSM";
    public static final String ACTION_PREFIX_STATUS_SETTING_RECURRING = "SSR";
    public static final String ACTION_PREFIX_SIM_AUTH = "SIMAuth";
    public static final String ACTION_PREFIX_CALENDAR = "Calendar";
    public static final String ACTION_PREFIX_SMS_REPLY_SENT = "SmsReplySent";
    public static final String ACTION_PREFIX_SMS_RESPONSE_SENT = "SmsResponseSent";
    public static final String ACTION_PREFIX_AUTO_HOLIDAY = "AutoHoliday";
    public static final String ACTION_PREFIX_DRIVE = "Drive";
    public static final String ACTION_PREFIX_RECURRING = "Recurring";
    public static final String ACTION_PREFIX_LOCATION = "Location";
    public static final String ACTION_PREFIX_MANUAL = "Manual";
    public static final String ACTION_PREFIX_GET_ = "Get_";
    public static final String ACTION_PREFIX_MY_LIBRARY = "MyLibrary";
    public static final String ACTION_PREFIX_RECORD = "Record";
    public static final String ACTION_PREFIX_PIN_AUTH = "PINAuth";
    public static final String ACTION_PREFIX_PIN_AUTH_SUB = "PINAuthSub";
    public static final String ACTION_PREFIX_UGC = "Ugc";
    public static final String ACTION_PREFIX_3G_AUTH = "3GAuth";
    public static final String ACTION_PREFIX_GET = "Get";
    public static final String ACTION_PREFIX_WIDGET = "Widget";
    public static final String ACTION_PREFIX_HELP = "Help";
    public static final String ACTION_PREFIX_TRY_LISTEN = "TryListen";
    public static final String ACTION_PREFIX_TAP_TO_UPGRADE = "TapToUpgrade";
    public static final String ACTION_PREFIX_STATUS = "Status";
    public static final String ACTION_PREFIX_OVERALL = "Overall";
    public static final String ACTION_PREFIX_MAT_CLICK_RESULT = "Result";
    public static final String ACTION_PREFIX_API = "API";
    public static final String ACTION_PREFIX_TTS = "TTS";
    public static final String ACTION_PREFIX_LISTEN = "Listen";
    public static final String ACTION_PREFIX_VIEW = "View";

    // GA Action Type
    public static final String ACTION_VERIFY_USER = "Verify";
    /**
     * Several action strings contain the delimiter themselves, e.g. "RequestPIN_Rst", so an event
     * name cannot be split back into its category, action and subAction by underscore.
     */
    public static final String ACTION_REQUEST_PIN = "RequestPIN";
    public static final String ACTION_REQUEST_PIN_RESULT = "RequestPIN_Rst";
    public static final String ACTION_VERIFY_PIN = "VerifyPin";
    public static final String ACTION_ACTION_VERIFY_PIN_RESULT = "VerifyPIN_Rst";
    public static final String ACTION_SUBSCRIBE = "Subscribe";
    public static final String ACTION_SUBSCRIBE_RESULT = "Subscribe_Rst";
    public static final String ACTION_REQUEST_PAYLOAD = "RequestPayload";
    public static final String ACTION_REQUEST_PAYLOAD_RESULT = "RequestPayload_Result";
    public static final String ACTION_VERIFY_GIAB_SUBSCRIPTION = "VerifyGiabSubscription";
    public static final String ACTION_VERIFY_GIAB_SUBSCRIPTION_RESULT = "VerifyGiabSubscription_Result";
    public static final String ACTION_STATUS_200 = "Status_200";
    public static final String ACTION_GET_IT_NOW = "GetItNow";
    public static final String ACTION_GET_SONGS = "GetSongs";
    public static final String ACTION_DISPLAY_CALL_SCREEN_POPUP = "DisplayCallScreenPopup";

    public static final String ACTION_START_MANUALLY = "StartManually";
    public static final String ACTION_STOP_MANUALLY = "StopManually";
    public static final String ACTION_SEARCH_STATUS = "SearchStatus";
    public static final String ACTION_CREATE = "Create";

    public static final String ACTION_INTRO = "Intro";
    public static final String ACTION_PIN_AUTH_SUCCESS = "PinAuthSuccess";

    public static final String ACTION_ACTIVATE_BTN_CLICKED = "Activate_Btn_Clicked";

    public static final String ACTION_PUSH_NOTIFICATION = "PushNotification";
    public static final String ACTION_FACEBOOK = "Facebook";

    // Create
    public static final String ACTION_REMOVE = "Remove";
    public static final String ACTION_SAVE = "Save";
    public static final String ACTION_PREVIEW = "Preview";
    public static final String ACTION_RECORDING = "Recording";
    public static final String ACTION_SEARCH_MUSIC = "SearchMusic";
    public static final String ACTION_RINGER = "Ringer";
    public static final String ACTION_PRE_LISTEN = "PreListen";

    public static final String ACTION_CREDIT_PURCHASE_POPUP = "CreditPurchasePopup";
    public static final String ACTION_CREDIT_PURCHASE_SUCCESS = "CreditPurchaseSuccess";
    public static final String ACTION_START = "Start";
    public static final String ACTION_STOP = "Stop";
    public static final String ACTION_DELETE = "Delete";
    public static final String ACTION_SUCCESS = "Success";
    public static final String ACTION_FAIL_UNKNOWN = "FailUnknown";
    public static final String ACTION_FAILUNKNOWN = "FailUnknown";
    public static final String ACTION_WHO_HEARS = "WhoHears";
    public static final String ACTION_WHO_HEARS_SAVE = "WhoHearsSave";
    public static final String ACTION_CHANGE_TIMEZONE = "ChangeTimeZone";
    public static final String ACTION_FAIL_SYSTEM_ERROR = "FailSystemError";
    public static final String ACTION_FAIL_SUBSCRIBED = "SubscribedUser";
    public static final String ACTION_FAIL_SUSPENDED = "FailSuspended";
    public static final String ACTION_FAIL_CARRIER_RBT_USER = "FailCarrierRBTUser";

    public static final String ACTION_UPDATE_STATUS_RBT = "UpdateStatusRbt";
    public static final String ACTION_UPDATE_STATUS_TIME = "UpdateStatusTime";
    public static final String ACTION_UPDATE_STATUS_LOCATION = "UpdateStatusLocation";
    public static final String ACTION_AUTO_DETECTION_ON = "AutoDetectionOn";
    public static final String ACTION_AUTO_DETECTION_OFF = "AutoDetectionOff";
    public static final String ACTION_ACTIVATED_BY_AUTO_DETECTION = "ActivatedByAutoDetection";
    public static final String ACTION_DEACTIVATED_BY_AUTO_DETECTION = "DeactivatedByAutoDetection";
    public static final String ACTION_PAUSE_AUTO_DETECTION = "PauseAutoDetection";
    public static final String ACTION_NEXT_BILLING_DAY = "NextBillingDay";
    public static final String ACTION_RESET_DURATION = "ResetDuration";

    public static final String ACTION_AUTO_SMS_REPLY_ON = "AutoSmsReplyOn";
    public static final String ACTION_AUTO_SMS_REPLY_OFF = "AutoSmsReplyOff";
    public static final String ACTION_AUTO_SMS_RESPONSE_ON = "AutoSmsResponseOn";
    public static final String ACTION_AUTO_SMS_RESPONSE_OFF = "AutoSmsResponseOff";
    public static final String ACTION_CARRIER_RBT_GRACE = "CarrierRBTGrace";

    public static final String ACTION_TELL_MY_CALLERS_ON = "TellMyCallersOn";
    public static final String ACTION_TELL_MY_CALLERS_OFF = "TellMyCallersOff";

    public static final String ACTION_UPGRADE_POPUP = "UpgradePopup";
    public static final String ACTION_UPGRADE_SUCCESS = "UpgradeSuccess";
    public static final String ACTION_GOOGLE_PURCHASE_FLOW = "GooglePurchaseFlow";
    public static final String ACTION_IAP_PURCHASE_FLOW = "IapPurchaseFlow";

    public static final String ACTION_WITHDRAW_UNSUBSCRIPTION = "WithdrawUnsubscription";
    public static final String ACTION_WITHDRAW_DOWNGRADE = "WithdrawDowngrade";

    public static final String ACTION_POPUP_CHECK = "PopupCheck";
    public static final String ACTION_POPUP = "Popup";
    public static final String ACTION_LOG_IN = "Login";

    public static final String ACTION_UNSUBSCRIBE = "Unsubscribe";

    public static final String ACTION_SUB_FAIL = "SubFail";
    public static final String ACTION_NOT_SUBSCRIBED = "NotSubscribed";

    public static final String ACTION_STANDARD_ACCESS = "StandardAccess";
    public static final String ACTION_STANDARD_UPGRADE_ACCESS = "StandardUpgradeAccess";
    public static final String ACTION_STANDARD_UPGRADE_SUCCESS = "StandardUpgradeSuccess";
    public static final String ACTION_TRY_STATUS = "TryStatus";

    public static final String ACTION_TRY_DRIVE = "TryDrive";

    public static final String ACTION_ACCESS = "Access";
    public static final String ACTION_TRY_FREEMIUM = "TryFreemium";
    public static final String ACTION_PREMIUM_ACCESS = "PremiumAccess";
    public static final String ACTION_PREMIUM_UPGRADE_ACCESS = "PremiumUpgradeAccess";
    public static final String ACTION_PREMIUM_UPGRADE_SUCCESS = "PremiumUpgradeSuccess";
    public static final String ACTION_CONTACT_US_ACCESS = "ContactUsAccess";
    public static final String ACTION_FAQS_ACCESS = "FAQsAccess";
    public static final String ACTION_GET_MORE_CREDITS_ACCESS = "GetMoreCreditsAccess";

    public static final String ACTION_UNSUBSCRIBE_ACCESS = "UnsubscribeAccess";
    public static final String ACTION_UNSUBSCRIBE_PRESS = "UnsubscribePress";
    public static final String ACTION_UNSUBSCRIBE_NOW = "UnsubscribeNow";
    public static final String ACTION_UNSUBSCRIBE_SUCCESS = "UnsubscribeSuccess";

    public static final String ACTION_FACEBOOK_ENABLED = "FacebookEnabled";
    public static final String ACTION_FACEBOOK_DISABLED = "FacebookDisabled";
    public static final String ACTION_SUBSCRIBED_USER = "SubscribedUser";

    public static final String ACTION_INSTALL = "Install";
    public static final String ACTION_LAUNCH = "Launch";

    public static final String ACTION_INSTALL_REFERRER = "InstallReferrer";

    public static final String ACTION_MAT_CLICK_LOG = "MatClickLog";

    // Labels
    public static final String LABEL_UGC = "Ugc";
    /**
     * When passed as the label argument, these travel as the "label" Bundle parameter of
     * sendEventToGA rather than inside the event name.
     */
    public static final String LABEL_SIGN_IN = "SignIn";
    public static final String LABEL_EXISTING_USER = "ExistingUser";
    public static final String LABEL_NEW_USER = "NewUser";

    public static final String LABEL_BILLING_FAIL = "BillingFail";
    public static final String LABEL_SUSPENDED = "Suspended";
    public static final String LABEL_NOT_SUPPORTED_TYPE = "NotSupportedType";
    public static final String LABEL_MCS = "MCS";
    public static final String LABEL_METRO_PCS = "MetroPCS";
    public static final String LABEL_NEW = "New";
    public static final String LABEL_FAILED = "Failed";
    public static final String LABEL_CARRIER_BILLING = "CarrierBilling";
    public static final String LABEL_TRIAL_SUSPENDED = "TrialSuspended";
    public static final String LABEL_IAP_SUSPENDED = "IAPSuspended";
    public static final String LABEL_SUBSCRIBED_USER = "SubscribedUser";
    public static final String LABEL_CARRIER_RBT_USER = "CarrierRBTUser";

    public static final String LABEL_SUBSCRIBED = "Subscribed";
    public static final String LABEL_NOT_SUBSCRIBED = "NotSubscribed";
    public static final String LABEL_SUCCEEDED = "Succeeded";
    public static final String LABEL_SUCCESS_ = "Success_";
    public static final String LABEL_BACK = "Back";
    public static final String LABEL_FACEBOOK = "Facebook";
    public static final String LABEL_BLOCK_CONTENT = "BlockContent";

    /**
     * Public and empty; all behaviour is static, so an instance carries no state.
     */
    public GAUtils() {}

    /**
     * Builds the event name from whichever of category, action and subAction are non-empty, in
     * that order, and logs it with optional parameters. A null or empty segment is skipped
     * together with its delimiter, while a present action or subAction always gets a delimiter
     * before it. So an empty category with action "Click" yields "_Click", and category "Status"
     * with an empty action and subAction "Start" yields "Status_Start".
     */
    public static void sendEventToGA(Context context, String category, String action, String subAction, String label, Long value) {
        try {
            StringBuilder builder = new StringBuilder();

            if (!TextUtils.isEmpty(category)) {
                builder.append(category);
            }
            if (!TextUtils.isEmpty(action)) {
                builder.append(ACTION_DELIMITER);
                builder.append(action);
            }
            if (!TextUtils.isEmpty(subAction)) {
                builder.append(ACTION_DELIMITER);
                builder.append(subAction);
            }

            // From this point on, any exception from the library lands in the catch below, so the
            // event is dropped apart from the printed stack trace.
            FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();

            // The Long is stored as its decimal string under the key "value", e.g. 5L becomes "5";
            // a null value or null label leaves that key out of the Bundle entirely.
            if(value!=null) bundle.putString("value", String.valueOf(value));
            if(label!=null) bundle.putString("label", label);

            // Logs the computed event name before it is sent, so log output can be matched to the
            // analytics event.
            UiUtils.log("sendEventToGA", builder.toString());
            mAnalytics.logEvent(builder.toString(),bundle);

        } catch (Exception e) {
            // An exception thrown while building or logging the event is printed here and not
            // rethrown to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Further action strings; ACTION_SIGN_IN and ACTION_SIGN_IN_FAIL hold the same text as
     * ACTION_PREFIX_SIGN_IN and ACTION_PREFIX_SIGN_IN_FAIL, so events built from either pair carry
     * identical names.
     */
    public static final String ACTION_DISABLE_CALENDAR_EVENT = "Disable_CalendarEvent";
    public static final String ACTION_ENABLE_CALENDAR_EVENT = "Enable_CalendarEvent";

    public static final String ACTION_EDIT_CALENDAR_ACCOUNT  = "EditCalendarAccount";
    public static final String ACTION_SIGN_IN = "SignIn";
    public static final String ACTION_SIGN_IN_FAIL = "SignInFail";

    public static final String ACTION_ENABLE = "Enable";

    public static final String ACTION_CONFIRM = "Confirm";

    /**
     * Bundle keys that sendEventToGAForCreate uses for the voiceID and bgmID arguments.
     */
    public static final String PARAM_VoiceID = "VoiceID";
    public static final String PARAM_BGMID = "BgmID";

    // MAT GA parameter value
    private static String getListenRegion() {
        // Reads the region from the application singleton; an empty result and an exception both
        // fall back to UNKNOWN.
        try {
            String region = ListenApp.instance().getRegion();
            if (!TextUtils.isEmpty(region)) {
                return region;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Network operator name from the application's phone accessor, with the same fallback to
     * UNKNOWN when the name is empty or the call throws.
     */
    private static String getListenMobileCarrier() {
        try {
            String carrier = ListenApp.instance().phone().getNetworkOperatorName();
            if (!TextUtils.isEmpty(carrier)) {
                return carrier;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Default server address from the application singleton, following the same empty-or-exception
     * fallback pattern.
     */
    private static String getListenAPIServerURL() {
        try {
            String server = ListenApp.instance().getDefaultServerAddress();
            if (!TextUtils.isEmpty(server)) {
                return server;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Returns the stored transaction ID preference unchanged as the campaign ID.
     */
    private static String getCampaignID() {
        try {
            final String TRANSACTION_ID = ListenAppConfig.Preference.MAT_REF_TRANSACTION_ID_GA.getValue();
            // Both locals hold the same string; nothing is derived from the transaction ID.
            final String CAMPAIGN_ID = TRANSACTION_ID;

            // Logs the raw preference value, including when it is empty, before the emptiness
            // check decides between it and UNKNOWN.
            UiUtils.log(TAG, "getCampaignID() " + CAMPAIGN_ID);
            if (!TextUtils.isEmpty(CAMPAIGN_ID)) {
                return CAMPAIGN_ID;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Formats a year-and-month stamp as a four-digit year, a dash and a two-digit month, using the
     * device's default locale and time zone.
     */
    private static String getSubscriptionMonth() {
        try {

            final IAccount account = ListenApp.instance().getAccount();
            // Starts from the current time, so a missing account or a null registration time still
            // yields the current month instead of UNKNOWN.
            Date d = new Date();
            if(account != null) {
                if(account.getRegisterTime() != null) {
                    d = account.getRegisterTime();
                }
            }
            // A registration time in March gives a string ending in "-03"; unlike the other
            // getters, this one returns UNKNOWN only when an exception is thrown.
            return new SimpleDateFormat("yyyy-MM").format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Reads the stored affiliation ID preference, logs it, and returns it unless it is empty, in
     * which case UNKNOWN is returned.
     */
    private static String getAffiliateID() {
        try {
            String affiliateID = ListenAppConfig.Preference.MAT_REF_AFFILATION_ID_GA.getValue();

            UiUtils.log(TAG, "getAffiliateID() " + affiliateID);
            if (!TextUtils.isEmpty(affiliateID)) {
                return affiliateID;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Reads the stored offer ID preference, with the same log-then-fallback behaviour as the other
     * preference getters.
     */
    private static String getOfferID() {
        try {
            String offerID = ListenAppConfig.Preference.MAT_REF_OFFER_ID_GA.getValue();

            UiUtils.log(TAG, "getOfferID() " + offerID);
            if (!TextUtils.isEmpty(offerID)) {
                return offerID;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Reads the stored artist name preference; an empty value or an exception gives UNKNOWN.
     */
    private static String getTmArtistName() {
        try {
            String artist_name = ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_ARTIST_NAME_GA.getValue();

            UiUtils.log(TAG, "getTmArtistName() " + artist_name);
            if (!TextUtils.isEmpty(artist_name)) {
                return artist_name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Reads the stored song title preference; an empty value or an exception gives UNKNOWN.
     */
    private static String getTmSongTitle() {
        try {
            String song_title = ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_SONG_TITLE_GA.getValue();

            UiUtils.log(TAG, "getTmSongTitle() " + song_title);
            if (!TextUtils.isEmpty(song_title)) {
                return song_title;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Returns CATEGORY_MAT when IntroUtils reports the application context as linked, and
     * CATEGORY_ORGANIC otherwise. An exception also yields CATEGORY_ORGANIC, so callers always
     * receive one of these two categories.
     */
    public static String getCategoryMatOrOrganic() {
        try {
            return IntroUtils.isMATLinked(ListenApp.instance().context()) ? CATEGORY_MAT : CATEGORY_ORGANIC;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CATEGORY_ORGANIC;
    }

    /**
     * Builds the event name exactly as sendEventToGA does, but the Bundle carries bgmID and
     * voiceID in place of value and label.
     */
    public static void sendEventToGAForCreate(Context context, String category, String action, String subAction, String bgmID, String voiceID) {
        try {
            StringBuilder builder = new StringBuilder();

            if (!TextUtils.isEmpty(category)) {
                builder.append(category);
            }
            if (!TextUtils.isEmpty(action)) {
                builder.append(ACTION_DELIMITER);
                builder.append(action);
            }
            if (!TextUtils.isEmpty(subAction)) {
                builder.append(ACTION_DELIMITER);
                builder.append(subAction);
            }

            FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();

            // Only a category equal to CATEGORY_CREATE ignoring case, e.g. "create" or "CREATE",
            // gets the ID parameters, and any other category logs an empty Bundle. category must
            // be non-null here: a null category ends in the catch below and nothing is logged.
            if(category.equalsIgnoreCase(CATEGORY_CREATE)) {
                if(bgmID!=null) bundle.putString(PARAM_BGMID, bgmID);
                if(voiceID!=null) bundle.putString(PARAM_VoiceID, voiceID);
            }

            // Logs the Bundle's string form next to the name, so the attached IDs are visible in
            // the log.
            UiUtils.log("sendEventToGAForCreate", builder.toString() + ", " + bundle.toString());
            mAnalytics.logEvent(builder.toString(),bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
