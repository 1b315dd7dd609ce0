/*
 * Gathers the app's configuration in static members of nested holder classes, so nothing is
 * instantiated and every value is read as ListenAppConfig.X.NAME. Only the defineX calls in
 * Preference bind to the preference store, and they run when that class first initializes, which
 * is why the order set out on Preference matters. The other holders keep plain values, a fixed
 * RingerMode, an address array and IUnit sizes. Their String, int and long constants are
 * compile-time constants, so the Java compiler copies them into the code that reads them, and
 * reading one triggers no class initialization.
 */
package com.valsaro.metrorbt;

import android.graphics.Color;

import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.foundation.preference.IBooleanPreference;
import com.valsaro.metrorbt.foundation.preference.IIntegerPreference;
import com.valsaro.metrorbt.foundation.preference.ILongPreference;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;
import com.valsaro.metrorbt.foundation.preference.Preferences;
import com.valsaro.metrorbt.foundation.unit.IUnit;
import com.valsaro.metrorbt.foundation.unit.Unit;

/**
 * App-wide configuration: the typed preferences, fixed settings, the server address list, the
 * updater timing and the look of the contact-name image.
 */
public abstract class ListenAppConfig {

    /**
     * Every preference of the app. Each key is the field name, stored in the package-named
     * SharedPreferences file (upper case, so they never collide with the raw mat_ref_* keys kept
     * in the same file).
     *
     * Preferences.defineX binds each wrapper to the store that exists at that moment, so this
     * class must not be initialized before PreferencesImpl.initialize(). The JVM initializes a
     * nested class only on its first use, which is the first read of one of these fields; in
     * ListenApp.onCreate that comes after PreferencesImpl.initialize().
     */
    public static abstract class Preference {

        // Session and server
        public static final IStringPreference ACCESS_TOKEN = Preferences.defineString("ACCESS_TOKEN");
        /**
         * The type of each entry comes from the defineX call that creates it, and it must stay
         * fixed for an existing key. SharedPreferences throws ClassCastException when a key is
         * read with a getter of a different type than the one it was written with.
         */
        public static final IStringPreference DEFAULT_LANGUAGE = Preferences.defineString("DEFAULT_LANGUAGE");
        /**
         * When this holds nothing, the first entry of WebServers.SERVER_ADDR_LSIT is used instead.
         * Entries in that list carry a path after the host and end without a slash.
         */
        public static final IStringPreference DEFAULT_SERVER_ADDR = Preferences.defineString("DEFAULT_SERVER_ADDR");
        public static final IIntegerPreference GCM_APP_VERSION = Preferences.defineInteger("GCM_APP_VERSION");
        public static final IStringPreference GCM_REGISTRATION_ID = Preferences.defineString("GCM_REGISTRATION_ID");
        /**
         * A date kept as text, while LOCAL_TIME_STAMP and SEVER_TIME_STAMP below are longs. Each
         * key keeps the type it was defined with.
         */
        public static final IStringPreference LAST_DATA_CACHE_DATE = Preferences.defineString("LAST_DATA_CACHE_DATE");
        public static final ILongPreference LOCAL_TIME_STAMP = Preferences.defineLong("LOCAL_TIME_STAMP");
        /** The maps web services' address in place of GOOGLE_MAPS_ADDR (unset: that one). */
        public static final IStringPreference MAPS_SERVER_ADDR = Preferences.defineString("MAPS_SERVER_ADDR");
        /**
         * A plain String constant, not a preference: it has no key and is never written to the
         * store. As a compile-time constant it is copied into each caller, so reading it does not
         * initialize Preference and works even before PreferencesImpl.initialize().
         */
        public static final String GOOGLE_MAPS_ADDR = "https://maps.googleapis.com";
        public static final IStringPreference REF_FROM = Preferences.defineString("REF_FROM");
        /**
         * The stored key is the literal passed to defineLong, spelled exactly as the field.
         * Changing the spelling in the literal would read a different entry and leave values saved
         * under this one unread.
         */
        public static final ILongPreference SEVER_TIME_STAMP = Preferences.defineLong("SEVER_TIME_STAMP");
        public static final IStringPreference USER_NAME = Preferences.defineString("USER_NAME");

        // Cached server data (serialized text, read and written by DataCacheUsingPreference)
        public static final IStringPreference ACCOUNT_CACHE = Preferences.defineString("ACCOUNT_CACHE");
        /**
         * Each cache entry is one string holding a whole serialized object. SharedPreferences
         * keeps its whole file in memory and rewrites that file on each commit or apply, so a
         * large cache here adds both to the memory held and to every write of any key in the same
         * file.
         */
        public static final IStringPreference ACTIVE_STATUS_CACHE = Preferences.defineString("ACTIVE_STATUS_CACHE");
        public static final IStringPreference AVATAR_CACHE = Preferences.defineString("AVATAR_CACHE");
        public static final IStringPreference BANNER_CACHE = Preferences.defineString("BANNER_CACHE");
        public static final IStringPreference CALENDAR_STATUS_CACHE = Preferences.defineString("CALENDAR_STATUS_CACHE");
        public static final IStringPreference CREDIT_PRODUCT_CACHE = Preferences.defineString("CREDIT_PRODUCT_CACHE");
        public static final IStringPreference FREE_STATUS_CACHE = Preferences.defineString("FREE_STATUS_CACHE");
        public static final IStringPreference GROUP_INFO_CACHE = Preferences.defineString("GROUP_INFO_CACHE");
        public static final IStringPreference HOLIDAY_CACHE = Preferences.defineString("HOLIDAY_CACHE");
        public static final IStringPreference LATEST_APP_VERSION_CACHE = Preferences.defineString("LATEST_APP_VERSION_CACHE");
        public static final IStringPreference LOCATION_STATUS_CACHE = Preferences.defineString("LOCATION_STATUS_CACHE");
        public static final IStringPreference MUSIC_CATEGORY_CACHE = Preferences.defineString("MUSIC_CATEGORY_CACHE");
        public static final IStringPreference NEW_MUSIC_CACHE = Preferences.defineString("NEW_MUSIC_CACHE");
        public static final IStringPreference PURCHASED_JUKEBOX_RBT_CACHE = Preferences.defineString("PURCHASED_JUKEBOX_RBT_CACHE");
        public static final IStringPreference PURCHASED_MUSIC_RBT_CACHE = Preferences.defineString("PURCHASED_MUSIC_RBT_CACHE");
        public static final IStringPreference PURCHASED_STATUS_RBT_CACHE = Preferences.defineString("PURCHASED_STATUS_RBT_CACHE");
        public static final IStringPreference PURCHASED_UGC_RBT_CACHE = Preferences.defineString("PURCHASED_UGC_RBT_CACHE");
        public static final IStringPreference RECOMMENDED_PEOPLE_CACHE = Preferences.defineString("RECOMMENDED_PEOPLE_CACHE");
        public static final IStringPreference RECURRING_STATUS_CACHE = Preferences.defineString("RECURRING_STATUS_CACHE");
        public static final IStringPreference SLOT_CACHE = Preferences.defineString("SLOT_CACHE");
        public static final IStringPreference SLOT_FOR_OTHERS_CACHE = Preferences.defineString("SLOT_FOR_OTHERS_CACHE");
        public static final IStringPreference STATUS_CACHE = Preferences.defineString("STATUS_CACHE");
        public static final IStringPreference STATUS_CATEGORY_CACHE = Preferences.defineString("STATUS_CATEGORY_CACHE");
        public static final IStringPreference STUDIO_BACKGROUND_MUSIC_CACHE = Preferences.defineString("STUDIO_BACKGROUND_MUSIC_CACHE");
        public static final IStringPreference SYSTEM_RBT_CACHE = Preferences.defineString("SYSTEM_RBT_CACHE");
        public static final IStringPreference TOP_MUSIC_CACHE = Preferences.defineString("TOP_MUSIC_CACHE");
        public static final IStringPreference TOP_ONE_IMAGE_CACHE = Preferences.defineString("TOP_ONE_IMAGE_CACHE");
        /**
         * The two widget-order keys are independent: nothing here links the 4BY2 order to the 4BY3
         * one, so each is written on its own.
         */
        public static final IStringPreference WIDGET_ORDER_FOR_4BY2 = Preferences.defineString("WIDGET_ORDER_FOR_4BY2");
        public static final IStringPreference WIDGET_ORDER_FOR_4BY3 = Preferences.defineString("WIDGET_ORDER_FOR_4BY3");

        // Authentication and subscription
        public static final IBooleanPreference AUTH_IS_3G_USER = Preferences.defineBoolean("AUTH_IS_3G_USER");
        /**
         * None of these definitions gives a default value; what a key that was never written reads
         * as is decided inside Preferences.
         */
        public static final IBooleanPreference AUTH_IS_EXISTING_USER = Preferences.defineBoolean("AUTH_IS_EXISTING_USER");
        public static final IBooleanPreference D2C_LISTEN_IS_UPGRADING = Preferences.defineBoolean("D2C_LISTEN_IS_UPGRADING");
        public static final IBooleanPreference DO_NOT_SHOW_LEGACY_CT_SUBSCRIPTION = Preferences.defineBoolean("DO_NOT_SHOW_LEGACY_CT_SUBSCRIPTION");
        public static final IBooleanPreference DO_NOT_SHOW_UPGRADE_POPUP = Preferences.defineBoolean("DO_NOT_SHOW_UPGRADE_POPUP");
        /**
         * A price kept as text, as is PUSH_CHARGE_MRC_PRICE below; no numeric type is used for
         * prices here.
         */
        public static final IStringPreference EXCEPTION_INSUFFICIENT_FUNDS_PRICE = Preferences.defineString("EXCEPTION_INSUFFICIENT_FUNDS_PRICE");
        public static final IBooleanPreference GIAB_IS_CARRIER_BILLING = Preferences.defineBoolean("GIAB_IS_CARRIER_BILLING");
        public static final IStringPreference GIAB_PRODUCT_ID = Preferences.defineString("GIAB_PRODUCT_ID");
        public static final IStringPreference GIAB_PURCHASE_ORDER_ID = Preferences.defineString("GIAB_PURCHASE_ORDER_ID");
        public static final IStringPreference GIAB_PURCHASE_PAYLOAD = Preferences.defineString("GIAB_PURCHASE_PAYLOAD");
        public static final IStringPreference GIAB_PURCHASE_TOKEN = Preferences.defineString("GIAB_PURCHASE_TOKEN");
        public static final IStringPreference LEGACY_CT_SUBSCRIPTION_AUTH_KEY = Preferences.defineString("LEGACY_CT_SUBSCRIPTION_AUTH_KEY");
        public static final IStringPreference LEGACY_CT_SUBSCRIPTION_AUTH_TYPE = Preferences.defineString("LEGACY_CT_SUBSCRIPTION_AUTH_TYPE");
        public static final IBooleanPreference LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW = Preferences.defineBoolean("LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW");
        public static final IStringPreference LEGACY_CT_SUBSCRIPTION_MSISDN = Preferences.defineString("LEGACY_CT_SUBSCRIPTION_MSISDN");
        public static final IBooleanPreference LEGACY_CT_SUBSCRIPTION_NEW_DATA = Preferences.defineBoolean("LEGACY_CT_SUBSCRIPTION_NEW_DATA");
        public static final IBooleanPreference METROPCS_AUTHENTICATE = Preferences.defineBoolean("METROPCS_AUTHENTICATE");
        public static final IBooleanPreference METROPCS_AUTHENTICATE_SUCCESS = Preferences.defineBoolean("METROPCS_AUTHENTICATE_SUCCESS");
        public static final IBooleanPreference METROPCS_SUBSCRIBE_IS_SUCCESS = Preferences.defineBoolean("METROPCS_SUBSCRIBE_IS_SUCCESS");
        public static final IStringPreference METROPCS_SUBSCRIBE_PHONE_NUMBER = Preferences.defineString("METROPCS_SUBSCRIBE_PHONE_NUMBER");
        public static final IBooleanPreference NEED_TO_SELECT_DEFAULT_RBT_AT_STARTUP = Preferences.defineBoolean("NEED_TO_SELECT_DEFAULT_RBT_AT_STARTUP");
        public static final IBooleanPreference NEED_TO_SHOW_DEFAULT_RBT_AGAIN = Preferences.defineBoolean("NEED_TO_SHOW_DEFAULT_RBT_AGAIN");
        public static final IBooleanPreference SUBSCRIPTION_VERIFY_PIN_STATUS_ON = Preferences.defineBoolean("SUBSCRIPTION_VERIFY_PIN_STATUS_ON");
        public static final IBooleanPreference TERMS_SKT_AGREED = Preferences.defineBoolean("TERMS_SKT_AGREED");

        // Launch and intro
        public static final IBooleanPreference IS_ALLOWED_TO_SHOW_RBT_INFO = Preferences.defineBoolean("IS_ALLOWED_TO_SHOW_RBT_INFO");
        public static final IBooleanPreference IS_PEOPLE_RECOMMENDED = Preferences.defineBoolean("IS_PEOPLE_RECOMMENDED");
        public static final IBooleanPreference IS_PUSH_NOTIFICATION = Preferences.defineBoolean("IS_PUSH_NOTIFICATION");
        public static final IBooleanPreference LISTEN_IS_FIRST_LAUNCH = Preferences.defineBoolean("LISTEN_IS_FIRST_LAUNCH");
        public static final ILongPreference LISTEN_LAUNCH_COUNT = Preferences.defineLong("LISTEN_LAUNCH_COUNT");
        /**
         * SHOWING_INTRO_ANIMATION and SHOW_INTRO_ANIMATION_DONE are separate keys; nothing in
         * these definitions keeps their values consistent with each other.
         */
        public static final IBooleanPreference SHOWING_INTRO_ANIMATION = Preferences.defineBoolean("SHOWING_INTRO_ANIMATION");
        public static final IBooleanPreference SHOW_INTRO_ANIMATION_DONE = Preferences.defineBoolean("SHOW_INTRO_ANIMATION_DONE");
        public static final IBooleanPreference SHOW_STUDIO_FEATURE_POPUP_DONE = Preferences.defineBoolean("SHOW_STUDIO_FEATURE_POPUP_DONE");
        public static final IBooleanPreference SHOW_STUDIO_INFO_DONE = Preferences.defineBoolean("SHOW_STUDIO_INFO_DONE");

        // Install referrer values sent to analytics
        public static final IStringPreference MAT_REF_AFFILATION_ID_GA = Preferences.defineString("MAT_REF_AFFILATION_ID_GA");
        /**
         * SharedPreferences compares keys case-sensitively, and that alone keeps these upper-case
         * keys apart from the lower-case mat_ref_* entries in the same file.
         * MAT_REF_AFFILATION_ID_GA above is the stored key exactly as spelled.
         */
        public static final IStringPreference MAT_REF_OFFER_ID_GA = Preferences.defineString("MAT_REF_OFFER_ID_GA");
        public static final IStringPreference MAT_REF_TONE_MEDIA_ARTIST_NAME_GA = Preferences.defineString("MAT_REF_TONE_MEDIA_ARTIST_NAME_GA");
        public static final IStringPreference MAT_REF_TONE_MEDIA_SONG_TITLE_GA = Preferences.defineString("MAT_REF_TONE_MEDIA_SONG_TITLE_GA");
        public static final IStringPreference MAT_REF_TRANSACTION_ID_GA = Preferences.defineString("MAT_REF_TRANSACTION_ID_GA");

        // Push messages
        public static final IBooleanPreference PUSH_CHANGE_PAID_SUBSCRIBER_ENABLED = Preferences.defineBoolean("PUSH_CHANGE_PAID_SUBSCRIBER_ENABLED");
        public static final IStringPreference PUSH_CHARGE_MRC_PRICE = Preferences.defineString("PUSH_CHARGE_MRC_PRICE");
        public static final IStringPreference PUSH_UPGRADE_BILLING_PLAN_ID = Preferences.defineString("PUSH_UPGRADE_BILLING_PLAN_ID");
        /**
         * An integer among string neighbours. Each push value has its own key and type, so writing
         * one of them leaves the others as they were.
         */
        public static final IIntegerPreference PUSH_USER_ALERT_CREDIT = Preferences.defineInteger("PUSH_USER_ALERT_CREDIT");
        public static final IStringPreference PUSH_USER_ALERT_TONE_ID = Preferences.defineString("PUSH_USER_ALERT_TONE_ID");
        public static final IStringPreference PUSH_USER_MSG = Preferences.defineString("PUSH_USER_MSG");

        // Main screen navigation
        public static final IIntegerPreference LAST_NOTICED_LATEST_APP_VERSION = Preferences.defineInteger("LAST_NOTICED_LATEST_APP_VERSION");
        public static final IStringPreference ON_DEFAULT_MAIN_ACTIVITY = Preferences.defineString("ON_DEFAULT_MAIN_ACTIVITY");
        public static final IBooleanPreference ON_RESUME_FIRST_TIME = Preferences.defineBoolean("ON_RESUME_FIRST_TIME");
        /**
         * The ON_RESUME_MAIN_ACTIVITY_MOVE_TO_* entries are separate booleans, one per
         * destination. Nothing in these definitions stops more than one of them from being true at
         * the same time.
         */
        public static final IBooleanPreference ON_RESUME_MAIN_ACTIVITY_MOVE_TO_CREATE = Preferences.defineBoolean("ON_RESUME_MAIN_ACTIVITY_MOVE_TO_CREATE");
        public static final IBooleanPreference ON_RESUME_MAIN_ACTIVITY_MOVE_TO_DRIVE = Preferences.defineBoolean("ON_RESUME_MAIN_ACTIVITY_MOVE_TO_DRIVE");
        public static final IBooleanPreference ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION = Preferences.defineBoolean("ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION");
        public static final IBooleanPreference ON_RESUME_MAIN_ACTIVITY_MOVE_TO_MANUAL = Preferences.defineBoolean("ON_RESUME_MAIN_ACTIVITY_MOVE_TO_MANUAL");
        public static final IBooleanPreference ON_RESUME_MAIN_ACTIVITY_MOVE_TO_MUSIC = Preferences.defineBoolean("ON_RESUME_MAIN_ACTIVITY_MOVE_TO_MUSIC");
        public static final IBooleanPreference ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_MUSIC = Preferences.defineBoolean("ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_MUSIC");
        public static final IBooleanPreference ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_STATUS = Preferences.defineBoolean("ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_STATUS");
        public static final IBooleanPreference ON_RESUME_MAIN_ACTIVITY_MOVE_TO_TOP_MUSIC = Preferences.defineBoolean("ON_RESUME_MAIN_ACTIVITY_MOVE_TO_TOP_MUSIC");
        public static final IBooleanPreference PURCHASE_MOVE_TO_PEOPLE = Preferences.defineBoolean("PURCHASE_MOVE_TO_PEOPLE");
        public static final IBooleanPreference PURCHASE_MOVE_TO_STATUS = Preferences.defineBoolean("PURCHASE_MOVE_TO_STATUS");
        /**
         * A string, unlike the boolean PURCHASE_MOVE_TO_* flags around it.
         */
        public static final IStringPreference PURCHASE_SUCCESS_USE_DEFAULT_ACTION = Preferences.defineString("PURCHASE_SUCCESS_USE_DEFAULT_ACTION");
        public static final IBooleanPreference STATUS_WIDGET_GO_TO_DRIVE = Preferences.defineBoolean("STATUS_WIDGET_GO_TO_DRIVE");
        public static final IBooleanPreference STATUS_WIDGET_GO_TO_PEOPLE = Preferences.defineBoolean("STATUS_WIDGET_GO_TO_PEOPLE");
        public static final IBooleanPreference STATUS_WIDGET_GO_TO_STATUS = Preferences.defineBoolean("STATUS_WIDGET_GO_TO_STATUS");
        /**
         * A boolean despite the _CACHE ending; it is not one of the serialized-text caches grouped
         * above.
         */
        public static final IBooleanPreference STORE_ACTIVITY_STATUS_CACHE = Preferences.defineBoolean("STORE_ACTIVITY_STATUS_CACHE");

        // Drive mode
        public static final ILongPreference DRIVE_DURATION_START_TIME = Preferences.defineLong("DRIVE_DURATION_START_TIME");
        /**
         * Stored as an int, not as text.
         */
        public static final IIntegerPreference DRIVE_DURATION_TEXT = Preferences.defineInteger("DRIVE_DURATION_TEXT");
        public static final IBooleanPreference DRIVE_MODE_AUTO_DETECTION_ON = Preferences.defineBoolean("DRIVE_MODE_AUTO_DETECTION_ON");
        public static final IBooleanPreference DRIVE_MODE_RBT_ON = Preferences.defineBoolean("DRIVE_MODE_RBT_ON");
        public static final IBooleanPreference DRIVE_MODE_START = Preferences.defineBoolean("DRIVE_MODE_START");
        public static final ILongPreference DRIVE_STATUS_OFF_TIME = Preferences.defineLong("DRIVE_STATUS_OFF_TIME");
        /**
         * DRIVE_STATUS_ON_BY_AR and DRIVE_STATUS_ON_MANUALLY are two keys, so both can be true
         * together. DRIVE_MODE_START is a third, independent flag.
         */
        public static final IBooleanPreference DRIVE_STATUS_ON_BY_AR = Preferences.defineBoolean("DRIVE_STATUS_ON_BY_AR");
        public static final IBooleanPreference DRIVE_STATUS_ON_MANUALLY = Preferences.defineBoolean("DRIVE_STATUS_ON_MANUALLY");

        // Location status
        public static final IStringPreference LOCATION_ADDRESS = Preferences.defineString("LOCATION_ADDRESS");
        public static final IIntegerPreference LOCATION_ADDRESS_EDIT_NUMBER = Preferences.defineInteger("LOCATION_ADDRESS_EDIT_NUMBER");
        /**
         * Latitude and longitude are stored as text. SharedPreferences offers float but no double,
         * and text keeps every digit of a double, so a reader must parse the string back into a
         * number.
         */
        public static final IStringPreference LOCATION_ADDRESS_LATITUDE = Preferences.defineString("LOCATION_ADDRESS_LATITUDE");
        public static final IStringPreference LOCATION_ADDRESS_LONGITUDE = Preferences.defineString("LOCATION_ADDRESS_LONGITUDE");
        public static final IBooleanPreference LOCATION_SERVICE_STATUS_ON = Preferences.defineBoolean("LOCATION_SERVICE_STATUS_ON");

        // Status settings per status type (ringer mode, auto SMS reply and response)
        public static final IBooleanPreference STATUS_SETTING_CALENDAR_AUTO_SMS_REPLY = Preferences.defineBoolean("STATUS_SETTING_CALENDAR_AUTO_SMS_REPLY");
        /**
         * Every status type has AUTO_SMS_REPLY, AUTO_SMS_RESPONSE, RINGER_MODE, SMS_REPLY_MSG and
         * SMS_RESPONSE_MSG entries. Only CALENDAR and RECURRING also have the two _EXTRA flags, so
         * a new status type needs at least the five common keys added here.
         */
        public static final IBooleanPreference STATUS_SETTING_CALENDAR_AUTO_SMS_REPLY_EXTRA = Preferences.defineBoolean("STATUS_SETTING_CALENDAR_AUTO_SMS_REPLY_EXTRA");
        public static final IBooleanPreference STATUS_SETTING_CALENDAR_AUTO_SMS_RESPONSE = Preferences.defineBoolean("STATUS_SETTING_CALENDAR_AUTO_SMS_RESPONSE");
        public static final IBooleanPreference STATUS_SETTING_CALENDAR_AUTO_SMS_RESPONSE_EXTRA = Preferences.defineBoolean("STATUS_SETTING_CALENDAR_AUTO_SMS_RESPONSE_EXTRA");
        /**
         * Ringer modes go into the store as text, because these wrappers hold strings and not
         * RingerMode values. Converting to and from RingerMode happens outside these definitions.
         */
        public static final IStringPreference STATUS_SETTING_CALENDAR_RINGER_MODE = Preferences.defineString("STATUS_SETTING_CALENDAR_RINGER_MODE");
        public static final IStringPreference STATUS_SETTING_CALENDAR_SMS_REPLY_MSG = Preferences.defineString("STATUS_SETTING_CALENDAR_SMS_REPLY_MSG");
        public static final IStringPreference STATUS_SETTING_CALENDAR_SMS_RESPONSE_MSG = Preferences.defineString("STATUS_SETTING_CALENDAR_SMS_RESPONSE_MSG");
        public static final IBooleanPreference STATUS_SETTING_DRIVE_AUTO_SMS_REPLY = Preferences.defineBoolean("STATUS_SETTING_DRIVE_AUTO_SMS_REPLY");
        public static final IBooleanPreference STATUS_SETTING_DRIVE_AUTO_SMS_RESPONSE = Preferences.defineBoolean("STATUS_SETTING_DRIVE_AUTO_SMS_RESPONSE");
        public static final IStringPreference STATUS_SETTING_DRIVE_RINGER_MODE = Preferences.defineString("STATUS_SETTING_DRIVE_RINGER_MODE");
        public static final IStringPreference STATUS_SETTING_DRIVE_SMS_REPLY_MSG = Preferences.defineString("STATUS_SETTING_DRIVE_SMS_REPLY_MSG");
        public static final IStringPreference STATUS_SETTING_DRIVE_SMS_RESPONSE_MSG = Preferences.defineString("STATUS_SETTING_DRIVE_SMS_RESPONSE_MSG");
        public static final IBooleanPreference STATUS_SETTING_LOCATION_AUTO_SMS_REPLY = Preferences.defineBoolean("STATUS_SETTING_LOCATION_AUTO_SMS_REPLY");
        public static final IBooleanPreference STATUS_SETTING_LOCATION_AUTO_SMS_RESPONSE = Preferences.defineBoolean("STATUS_SETTING_LOCATION_AUTO_SMS_RESPONSE");
        public static final IStringPreference STATUS_SETTING_LOCATION_RINGER_MODE = Preferences.defineString("STATUS_SETTING_LOCATION_RINGER_MODE");
        public static final IStringPreference STATUS_SETTING_LOCATION_SMS_REPLY_MSG = Preferences.defineString("STATUS_SETTING_LOCATION_SMS_REPLY_MSG");
        public static final IStringPreference STATUS_SETTING_LOCATION_SMS_RESPONSE_MSG = Preferences.defineString("STATUS_SETTING_LOCATION_SMS_RESPONSE_MSG");
        public static final IBooleanPreference STATUS_SETTING_MANUAL_AUTO_SMS_REPLY = Preferences.defineBoolean("STATUS_SETTING_MANUAL_AUTO_SMS_REPLY");
        public static final IBooleanPreference STATUS_SETTING_MANUAL_AUTO_SMS_RESPONSE = Preferences.defineBoolean("STATUS_SETTING_MANUAL_AUTO_SMS_RESPONSE");
        public static final IStringPreference STATUS_SETTING_MANUAL_RINGER_MODE = Preferences.defineString("STATUS_SETTING_MANUAL_RINGER_MODE");
        public static final IStringPreference STATUS_SETTING_MANUAL_SMS_REPLY_MSG = Preferences.defineString("STATUS_SETTING_MANUAL_SMS_REPLY_MSG");
        public static final IStringPreference STATUS_SETTING_MANUAL_SMS_RESPONSE_MSG = Preferences.defineString("STATUS_SETTING_MANUAL_SMS_RESPONSE_MSG");
        /**
         * The recurring block mirrors the calendar block key for key, _EXTRA flags included.
         */
        public static final IBooleanPreference STATUS_SETTING_RECURRING_AUTO_SMS_REPLY = Preferences.defineBoolean("STATUS_SETTING_RECURRING_AUTO_SMS_REPLY");
        public static final IBooleanPreference STATUS_SETTING_RECURRING_AUTO_SMS_REPLY_EXTRA = Preferences.defineBoolean("STATUS_SETTING_RECURRING_AUTO_SMS_REPLY_EXTRA");
        public static final IBooleanPreference STATUS_SETTING_RECURRING_AUTO_SMS_RESPONSE = Preferences.defineBoolean("STATUS_SETTING_RECURRING_AUTO_SMS_RESPONSE");
        public static final IBooleanPreference STATUS_SETTING_RECURRING_AUTO_SMS_RESPONSE_EXTRA = Preferences.defineBoolean("STATUS_SETTING_RECURRING_AUTO_SMS_RESPONSE_EXTRA");
        public static final IStringPreference STATUS_SETTING_RECURRING_RINGER_MODE = Preferences.defineString("STATUS_SETTING_RECURRING_RINGER_MODE");
        public static final IStringPreference STATUS_SETTING_RECURRING_SMS_REPLY_MSG = Preferences.defineString("STATUS_SETTING_RECURRING_SMS_REPLY_MSG");
        public static final IStringPreference STATUS_SETTING_RECURRING_SMS_RESPONSE_MSG = Preferences.defineString("STATUS_SETTING_RECURRING_SMS_RESPONSE_MSG");

        // Calendar and recurring status
        public static final IBooleanPreference RECURRING_STATUS_ON = Preferences.defineBoolean("RECURRING_STATUS_ON");
        /**
         * A whole list kept in one string entry rather than a string set. The code that writes it
         * and the code that reads it must therefore agree on how the items are encoded.
         */
        public static final IStringPreference STATUS_CALENDAR_ALLOWED_ACCOUNT_LIST = Preferences.defineString("STATUS_CALENDAR_ALLOWED_ACCOUNT_LIST");
        /**
         * Also one string for a whole list, here of instance ids, with the same need for writer
         * and reader to agree on the encoding.
         */
        public static final IStringPreference STATUS_CALENDAR_BLOCKED_INSTANCE_ID_LIST = Preferences.defineString("STATUS_CALENDAR_BLOCKED_INSTANCE_ID_LIST");
        /**
         * STATUS_CALENDAR_ON and RECURRING_STATUS_ON above are separate switches; setting one
         * leaves the other unchanged.
         */
        public static final IBooleanPreference STATUS_CALENDAR_ON = Preferences.defineBoolean("STATUS_CALENDAR_ON");
        public static final IStringPreference STATUS_CALENDAR_SELECTED_STATUS = Preferences.defineString("STATUS_CALENDAR_SELECTED_STATUS");

        // Status recording, tutorial and sharing
        public static final IBooleanPreference STATUS_POST_ON_MY_FACEBOOK = Preferences.defineBoolean("STATUS_POST_ON_MY_FACEBOOK");
        public static final IBooleanPreference STATUS_TUTORIAL_SHOW = Preferences.defineBoolean("STATUS_TUTORIAL_SHOW");
        /**
         * A date kept as text, as with LAST_DATA_CACHE_DATE.
         */
        public static final IStringPreference STATUS_UGC_LAST_SAVE_DATE = Preferences.defineString("STATUS_UGC_LAST_SAVE_DATE");
        public static final IBooleanPreference STATUS_UGC_PLEASE_STATUS_ON = Preferences.defineBoolean("STATUS_UGC_PLEASE_STATUS_ON");
        /**
         * This definition fixes only the int type of the duration, not its unit.
         */
        public static final IIntegerPreference STATUS_UGC_STATUS_ON_DURATION = Preferences.defineInteger("STATUS_UGC_STATUS_ON_DURATION");

        // Other
        public static final IStringPreference AUTO_SMS_HISTORY_LIST = Preferences.defineString("AUTO_SMS_HISTORY_LIST");
        /**
         * A string cache kept outside the cached-server-data group, next to the text-to-speech
         * address below.
         */
        public static final IStringPreference TTS_GCP_VOICE_CACHE = Preferences.defineString("TTS_GCP_VOICE_CACHE");
        /** The text-to-speech server (VoiceList, GCPTTS) in place of GOOGLE_TTS_ADDR (unset: that one). */
        public static final IStringPreference TTS_SERVER_ADDR = Preferences.defineString("TTS_SERVER_ADDR");
        /**
         * Like GOOGLE_MAPS_ADDR, a compile-time String constant with no stored key; reading it
         * does not initialize Preference.
         */
        public static final String GOOGLE_TTS_ADDR = "https://texttospeech.googleapis.com";
    }

    /**
     * Fixed defaults that have no preference behind them.
     */
    public static abstract class Setting {
        /**
         * Used when no ringer mode is stored for a status type. Sound leaves the device ringing
         * normally.
         */
        public static final RingerMode DEFAULT_RINGER_MODE = RingerMode.Sound;
    }

    /**
     * API server addresses. The first entry is the address used when DEFAULT_SERVER_ADDR holds
     * nothing; ServerAddressSettingActivity lists them all. No trailing slash: request paths are
     * appended as "/restapi/...".
     */
    public static abstract class WebServers {
        /**
         * Index 0 of SERVER_ADDR_LSIT, so this is the address used when DEFAULT_SERVER_ADDR is
         * empty. The base includes a path segment after the host, so request paths are joined onto
         * the whole string, not onto the host alone.
         */
        public static final String PRODUCTION_SERVER_ADDR = "https://api.ct.rbt-service.example/rbt-api";
        /**
         * Not a fallback: only index 0 of the list takes that role.
         */
        public static final String TONES_SERVER_ADDR = "https://api.tones.example/tones-api";

        /**
         * Order matters, because putting a new address first would change the fallback for every
         * install with no stored choice. Unlike the two Strings, this array is not a compile-time
         * constant, so reading it initializes WebServers. It holds the two constants' values, so
         * editing a constant also changes the list.
         */
        public static final String[] SERVER_ADDR_LSIT = {
                PRODUCTION_SERVER_ADDR,
                TONES_SERVER_ADDR
        };
    }

    /**
     * Periodic data refresh driven by ConnectorInitializerWithUpdater.
     */
    public static abstract class Updater {
        /**
         * Delay in milliseconds between two regular updates (1 hour).
         */
        public static final long UPDATE_TIME = 60L * 60L * 1000L;

        /**
         * Failed updates in a row before the connector gives up the 10-minute retries and waits for
         * the regular interval again.
         */
        public static final int MAX_RETRY_COUNT = 3;
    }

    /**
     * The square tile drawn for a contact without a photo: the name in white on a coloured
     * background. Sizes are converted to pixels on each getValue.
     */
    public static abstract class ImageSourceFromContactName {
        /**
         * Created through Unit.defineDP when this holder first initializes. Under the Android dp
         * rule, pixels equal dp times display density, so 100dp is 100px at density 1.0 and 300px
         * at density 3.0, and the tile keeps the same physical size across screens.
         */
        public static final IUnit IMAGE_SIZE = Unit.defineDP(100);
        /**
         * Sp follows the density and also the user's font-scale setting. At density 2.0 and font
         * scale 1.3, 15sp becomes 15 × 2.0 × 1.3 = 39px, while IMAGE_SIZE does not grow with font
         * scale, so large font settings leave less room in the tile.
         */
        public static final IUnit FONT_SIZE = Unit.defineSP(15);
        /**
         * 2dp gives 2px at density 1.0 and 6px at density 3.0.
         */
        public static final IUnit TEXT_BOTTOM_MARGIN = Unit.defineDP(2);
        /**
         * Color.WHITE is opaque white, ARGB 0xFFFFFFFF. As an int constant it is copied into
         * callers at compile time.
         */
        public static final int FONT_COLOR = Color.WHITE;
    }
}
