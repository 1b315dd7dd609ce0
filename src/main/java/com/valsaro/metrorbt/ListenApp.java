/*
 * Builds and holds the app-wide object graph when the Android process starts, and hands its parts
 * out through the IListenApp getters. onCreate runs a fixed sequence: Zendesk and image setup,
 * preferences, server address and URL selection, supporting modules, then assembleComponents,
 * whose steps each read the fields the earlier steps filled, and finally observers that refresh
 * the two home-screen widgets. A support-message poll, driven by checkNewMessage and
 * showConfirmDialogIfUnreadMessageIsExist, reschedules itself every minute until it finds an
 * update, which it announces by a local broadcast. Changing the server address clears the cached
 * token and personal data and restarts the process through an alarm, so every URL field is rebuilt
 * on the next launch.
 */
package com.valsaro.metrorbt;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.impl.ListenApiImpl;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationObserver;
import com.valsaro.metrorbt.domain.components.authentication.IPhone;
import com.valsaro.metrorbt.domain.components.authentication.LatestAppVersion;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.impl.Phone;
import com.valsaro.metrorbt.domain.components.current_rbt_detector.ICurrentRbtDetector;
import com.valsaro.metrorbt.domain.components.current_rbt_detector.impl.CurrentRbtDetector;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.components.data_cache.impl.DataCacheUsingPreference;
import com.valsaro.metrorbt.domain.components.data_processor.IServiceInfoProcessor;
import com.valsaro.metrorbt.domain.components.data_processor.impl.ServiceInfoProcessor;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManager;
import com.valsaro.metrorbt.domain.components.group_manager.impl.GroupManager;
import com.valsaro.metrorbt.domain.components.image_cache.IImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.ImageCache2;
import com.valsaro.metrorbt.domain.components.image_cache.ImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact.ImageSourceFromContact;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.resource.ImageSourceFromResource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.uri.ImageSourceFromUri;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageFileCache;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageSourceFromUrl;
import com.valsaro.metrorbt.domain.components.initializer.IInitializationObserver;
import com.valsaro.metrorbt.domain.components.initializer.IInitializer;
import com.valsaro.metrorbt.domain.components.initializer.impl.Initializer;
import com.valsaro.metrorbt.domain.components.initializer.impl.PreloadOptions;
import com.valsaro.metrorbt.domain.components.initializer.impl.TopNewProductImageCacher;
import com.valsaro.metrorbt.domain.components.people_manager.IPeopleRecommender;
import com.valsaro.metrorbt.domain.components.people_manager.impl.CallHistoryAccumulator;
import com.valsaro.metrorbt.domain.components.people_manager.impl.CallLogProvider;
import com.valsaro.metrorbt.domain.components.people_manager.impl.ContactFinder;
import com.valsaro.metrorbt.domain.components.people_manager.impl.IContactFinder;
import com.valsaro.metrorbt.domain.components.people_manager.impl.PeopleRecommenderByFavouriteContactsAndHighIncomingCallCount;
import com.valsaro.metrorbt.domain.components.preview_play_count.PreviewPlayCountManager;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.serializer.impl.CacheDataSerializer;
import com.valsaro.metrorbt.domain.components.serializer.impl.ServerDataSerializer;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotListObserver;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.components.slot_manager.impl.SlotManager;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.components.starter.impl.Starter;
import com.valsaro.metrorbt.domain.components.status_manager.IActiveStatusObserver;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.impl.StatusManager;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.impl.Store;
import com.valsaro.metrorbt.domain.components.updater.IUpdater;
import com.valsaro.metrorbt.domain.components.updater.impl.Updater;
import com.valsaro.metrorbt.domain.connectors.authapi.ConnectorAuthApiWithServiceInfoProcessor;
import com.valsaro.metrorbt.domain.connectors.authentication.ConnectorAuthCenterWithInitializer;
import com.valsaro.metrorbt.domain.connectors.initializer.ConnectorInitializerWithManagers;
import com.valsaro.metrorbt.domain.connectors.initializer.ConnectorInitializerWithUpdater;
import com.valsaro.metrorbt.domain.connectors.store.ConnectorStoreWithSlotManager;
import com.valsaro.metrorbt.domain.connectors.store.ConnectorStoreWithStatusManager;
import com.valsaro.metrorbt.domain.connectors.updater.ConnectorUpdaterWithManagers;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;
import com.valsaro.metrorbt.domain.model.avatar.impl.AvatarList;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.people.impl.PeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.activity.Activities;
import com.valsaro.metrorbt.foundation.activity.ActivityLifecycleHandler;
import com.valsaro.metrorbt.foundation.preference.impl.PreferencesImpl;
import com.valsaro.metrorbt.foundation.unit.Unit;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.NotificationOnGoing;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.tts.AndroidTtsController;
import com.valsaro.metrorbt.ui.tts.GCPTtsController;
import com.valsaro.metrorbt.ui.widget.Widget_4x2;
import com.valsaro.metrorbt.ui.widget.Widget_4x3;
import com.valsaro.metrorbt.util.IabHelper;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.model.request.RequestUpdates;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * As an Application subclass it is created by Android, which calls attachBaseContext and then
 * onCreate before any activity runs. The same object serves as IListenApp for the rest of the app
 * and as the listener for ActivityLifecycleHandler, whose resume callback drives the
 * support-message check.
 */
public class ListenApp extends Application implements IListenApp, ActivityLifecycleHandler.LifecycleListener {
    /**
     * Process-wide reference set by setInstance in onCreate and returned by instance(); it stays
     * null until onCreate has reached setInstance.
     */
    private static ListenApp gInstance;

    private static final String TAG = "ListenApp";
    /** Sent when a support request has an unread reply; BaseActivity shows it. */
    public static final String ACTION_SHOW_NEW_MESSAGE_FOR_TICKET = "action_show_new_message_for_ticket";

    /**
     * Created in initializeSupportingModules and used only by startWidgetUpdateTimer to post the
     * one-minute widget refresh.
     */
    private Handler mHandler;
    /**
     * Holds the same ListenApiImpl object as mAuthApi; the initializer, updater, slot, status and
     * group managers, the store and the image cacher all receive this reference.
     */
    private IListenApi mListenApi;
    /**
     * One ContactFinder shared by both serializers; createPeopleRecommender builds its own
     * separate finders.
     */
    private IContactFinder mContactFinder = null;
    /**
     * The cache serializer backs the data cache and is what serializer() returns, while the server
     * serializer goes to the service-info processor, authentication center, updater, status and
     * group managers and store.
     */
    private ISerializer mCacheDataSerializer = null;
    private ISerializer mServerDataSerializer = null;
    /**
     * Preference-backed cache created in assembleCacheComponent; the account, people, avatar,
     * latest-version and tone getters call it directly, so they throw a NullPointerException if
     * used before onCreate has assembled it.
     */
    private IDataCache mDataCache = null;

    private ISlotManager mSlotManager = null;
    private IStatusManager mStatusManager = null;
    private IGroupManager mGroupManager = null;
    private IStore mStore = null;
    private IAuthenticationCenter mAuthenticationCenter = null;
    /**
     * Set in assembleInitializerComponent; the updater wiring, the manager wiring and the four
     * IInitializationObserver methods all read it.
     */
    private IInitializer mInitializer = null;
    private IPhone mPhone = null;
    private IServiceInfoProcessor mServiceInfoProcessor = null;
    private ICurrentRbtDetector mCurrentRbtDetector = null;
    private IUpdater mUpdater = null;
    private PreviewPlayCountManager mPreviewPlayCountManager = null;
    private AndroidTtsController mAndroidTtsController;
    private GCPTtsController mGCPTtsController;

    private IAuthenticationApi mAuthApi = null;

    /**
     * Assigned only in initializeRegionAndServerAddress, so an address saved by
     * changeDefaultServerAddress takes effect only after the restart that method triggers.
     */
    private String mServerAddress = null;

    /**
     * Raw region code; getRegion normalizes it on every read, and setRegion ignores empty input,
     * so once set it keeps a non-empty value.
     */
    private String mRegion = null;


    /**
     * Production and staging variants of each URL are filled once at startup, so the getters only
     * choose between two precomputed strings. Production ones come straight from string resources;
     * three of the four staging ones are the server address with a resource path appended.
     */
    private String mProductionLegacyHtmlUrl = null;
    private String mStagingLegacyHtmlUrl = null;
    private String mProductionLegacyHtmlRefreshUrl = null;
    private String mStagingLegacyHtmlRefreshUrl = null;
    private String mProductionUgcUploadUrl = null;
    private String mStagingUgcUploadUrl = null;
    private String mProductionMetroAuthUrl = null;
    private String mStagingMetroAuthUrl = null;


    /**
     * Set to true as the last step of initializeRegionAndServerAddress; if any earlier step there
     * throws, it stays false, and isRegionCodeAndServerAddressReady reports that.
     */
    private AtomicBoolean mRegionCodeAndServerAddressReady = new AtomicBoolean();

    /**
     * Created lazily by getGATracker on first use.
     */
    private Tracker mTracker;

    /**
     * Image cache and painter are built from the application context at the start of onCreate and
     * handed out unchanged by their getters.
     */
    private ImageCache2 imageCache2;
    private IImagePainter imagePainter2;

    /**
     * In-app billing helper built in onCreate from the billing id string resource; getGIAHelper
     * returns null if onCreate failed before that step.
     */
    private IabHelper mGIAHelper;

    private boolean mOfficialRelease;

    /**
     * Handler holding the single pending checkNewMessage post;
     * showConfirmDialogIfUnreadMessageIsExist removes the earlier post and replaces the handler
     * each time.
     */
    private Handler mHandlerForZendesk;
    /**
     * One round of the unread support-message check: make sure an identity exists, fetch all
     * requests, then fetch this device's request updates. Every outcome except an update count of
     * one or more schedules the next round 60 seconds later (60*1000 ms). A positive count hands
     * off to checkUnreadMessagesAndShowNewMessageDialog, which does not reschedule, so polling
     * pauses until the dialog or a resume schedules it again.
     */
    Runnable checkNewMessage = new Runnable() {
        @Override
        public void run() {
            try{
                // When storage has no identity, an anonymous one with a fixed name identifier is
                // built and set before any request call; later rounds find it stored and skip
                // this.
                Identity identity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();
                if(identity ==null) {
                    identity = new AnonymousIdentity.Builder()
                            .withNameIdentifier("Metro CallerTunes Android User")
                            .build();
                    ZendeskConfig.INSTANCE.setIdentity(identity);
                }
                // The calls are chained: the updates request is made only from the success
                // callback of the request list, so listOfAllRequests is at hand when the updates
                // arrive.
                ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
                    @Override
                    public void onSuccess(List<Request> listOfAllRequests) {
                        ZendeskConfig.INSTANCE.provider().requestProvider()
                                .getUpdatesForDevice(
                                        new ZendeskCallback<RequestUpdates>() {
                                            @Override
                                            public void onSuccess(RequestUpdates response) {
                                                // A null response and an update count of zero are
                                                // handled alike: nothing to show, so check again in
                                                // one minute.
                                                if(response == null){
                                                    showConfirmDialogIfUnreadMessageIsExist(60*1000);
                                                }else if(response.getUpdateCount() >= 1) {
                                                    // getRequestsWithUpdates supplies the map the helper
                                                    // looks up by request id.
                                                    checkUnreadMessagesAndShowNewMessageDialog(listOfAllRequests, response.getRequestsWithUpdates());
                                                } else{
                                                    showConfirmDialogIfUnreadMessageIsExist(60*1000);
                                                }
                                            }
                                            @Override
                                            public void onError(ErrorResponse errorResponse) {
                                                // An error from either call does not end the loop;
                                                // it just retries after one minute.
                                                showConfirmDialogIfUnreadMessageIsExist(60*1000);
                                            }
                                        });
                    }
                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        showConfirmDialogIfUnreadMessageIsExist(60*1000);
                    }
                });
            }   
            catch(Exception e){
                // A synchronous exception is only printed; no retry is scheduled from here, so the
                // next round waits for a resume or the dialog.
                e.printStackTrace();
            }
        }
    };
    
//======================================================================================================================
//  Application lifecycle callback methods
//======================================================================================================================
    @Override
    public void onCreate() {
        // Setup runs in a fixed order inside one try block, so a throw at any step skips every
        // later step while the process keeps running with those fields still null.
        super.onCreate();
        try{
            // The Zendesk SDK is initialized from three string resources first, since
            // checkNewMessage later reads ZendeskConfig.INSTANCE storage and providers.
            ZendeskConfig.INSTANCE.init(this, getResources().getString(R.string.zd_url),
                    getResources().getString(R.string.zd_appid),
                    getResources().getString(R.string.zd_oauth));
            // Must come before initAppWidgetUpdateObserver, whose helpers reach the managers
            // through instance(), which returns this field.
            setInstance(this);
            imageCache2 = new ImageCache2(getApplicationContext());
            imagePainter2 = ImagePainter.create(getApplicationContext());

            // Runs before initializeRegionAndServerAddress and the other steps that read or write
            // ListenAppConfig.Preference values.
            PreferencesImpl.initialize(context());

            // Must run before any URL getter is called, since those only compare and return fields
            // it fills.
            initializeRegionAndServerAddress();

            initializeSupportingModules();

            // Builds and wires the domain components; initAppWidgetUpdateObserver below registers
            // observers on them, and if moved above this its registrations would hit null fields
            // and be skipped.
            assembleComponents();

            mAndroidTtsController = new AndroidTtsController(this, null);
            mGCPTtsController = new GCPTtsController(this, null);

            // Four observers keep both home-screen widgets in step with slots, authentication,
            // initialization and the active status.
            initAppWidgetUpdateObserver();

            // Copies any referrer values stored under the mat_ref_ keys in the package preferences
            // into ListenAppConfig preferences.
            initMATReferrer();

            mGIAHelper = new IabHelper(this, context().getString(R.string.google_in_app_billing_id));
            mGIAHelper.enableDebugLogging(true);

            // Each launch sends one Google Analytics event with the strings General, Listen and
            // Launch.
            GAUtils.sendEventToGA(this,"General", "Listen", "Launch", null, null);

            // The legacy web-view subscription flag is cleared on every launch, so a true value
            // only lasts for the process that set it.
            if (ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.getValue() == true) {
                ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.setValue(false);
            }

            // Passing this as the listener routes ActivityLifecycleHandler's callbacks to the
            // onApplication methods at the end of the class; of those, only onApplicationResumed
            // has a body.
            registerActivityLifecycleCallbacks(new ActivityLifecycleHandler(this));
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both TTS controllers are built once in onCreate with a null second argument and shared by
     * every caller.
     */
    public AndroidTtsController getTtsController() {
        return mAndroidTtsController;
    }
    public GCPTtsController getGCPTtsController() {
        return mGCPTtsController;
    }
    /**
     * Only logs; Android constructs the Application itself, and the real setup happens in
     * onCreate.
     */
    public ListenApp() {
        Log.d(TAG, "ListenApp Initializing...");
    }
    /**
     * Returns the object stored by setInstance during onCreate.
     */
    public static IListenApp instance() {
        if (gInstance == null) {
            new ListenApp();
        }
        return gInstance;
    }

    // Schedules a check for unread support messages after the given delay in ms
    public void showConfirmDialogIfUnreadMessageIsExist(long delay){
        // Any pending check is removed before a new Handler posts the next one, so repeated calls
        // within the delay leave one scheduled check: two calls with 60*1000, 30 seconds apart,
        // give a single check 60 seconds after the second call. The new Handler uses the calling
        // thread's Looper, so the check runs on that thread.
        if(mHandlerForZendesk != null){
            mHandlerForZendesk.removeCallbacks(checkNewMessage);
            mHandlerForZendesk = null;
        }
        mHandlerForZendesk = new Handler();
        mHandlerForZendesk.postDelayed(checkNewMessage, delay);
    }

    /**
     * Looks at the first request only. With requests [A, B] and an update map holding only B, A's
     * id has no entry, so nothing is sent; an empty list sends nothing either. Neither path
     * schedules another check.
     */
    private void checkUnreadMessagesAndShowNewMessageDialog (final List<Request> listOfAllRequests, Map updatesForSpecificRequestId) {
        Iterator<Request> requestIterat = listOfAllRequests.iterator();
        if(requestIterat.hasNext()) {
            Request brandNewRequest = requestIterat.next();
            if(updatesForSpecificRequestId.get(brandNewRequest.getId())==null)
                return;
            // LocalBroadcastManager keeps the broadcast inside this process; the receivers decide
            // how to show it.
            Intent intent = new Intent(ACTION_SHOW_NEW_MESSAGE_FOR_TICKET);
            LocalBroadcastManager.getInstance(context()).sendBroadcast(intent);
        }
    }

    /**
     * Shows the unread-reply dialog on the given activity. Every way out restarts the one-minute
     * poll: OK opens the Zendesk RequestActivity first, Cancel just dismisses, and the key
     * listener fires on each key event.
     */
    public void showHaveNewMessageDialog(final Activity activity) {
        DialogMessage.show(activity, R.string.unread_message_notice_title, R.string.unread_message_notice_message, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try{
                    Intent intent = new Intent(activity, RequestActivity.class);
                    activity.startActivity(intent);
                    // Scheduled after startActivity inside the same try, so a failure to start the
                    // activity also skips the reschedule.
                    showConfirmDialogIfUnreadMessageIsExist(60*1000);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }, R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel only dismisses and resumes polling one minute later.
                showConfirmDialogIfUnreadMessageIsExist(60*1000);
            }
        }, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Runs for every key event, so one key press (down and up) restarts the one-minute
                // wait twice, the second cancelling the first; returning false leaves the key,
                // such as Back, to the dialog's default handling.
                showConfirmDialogIfUnreadMessageIsExist(60*1000);
                return false;
            }
        });
    }

    /**
     * Created on the first call from the GA tracking id string and reused afterwards.
     */
    public Tracker getGATracker() {
        if (mTracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            mTracker = ga.newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
    public IabHelper getGIAHelper(){
        return  mGIAHelper;
    }
    public ImageCache2 getImageCache2(){
        return imageCache2;
    }
    public IImagePainter getImagePainter2(){
        return imagePainter2;
    }

    /**
     * Region is set to the fixed value US. The server address comes from the saved preference,
     * falling back to the first entry of the configured list when the preference is null or empty;
     * for example, an empty saved value with a list of two addresses selects the first.
     */
    private void initializeRegionAndServerAddress() {

        // The phone object is created here, before assembleAuthenticationCenterComponent passes it
        // to the authentication center.
        mPhone = Phone.create(getApplicationContext());

        setRegion("US");

        mServerAddress = ListenAppConfig.Preference.DEFAULT_SERVER_ADDR.getValue();
        if (mServerAddress == null || mServerAddress.length() == 0) {
            mServerAddress = getAllServerAddressList()[0];
        }
        Log.d(TAG, "Server Address : " + mServerAddress);

        mProductionLegacyHtmlUrl = this.getString(R.string.production_home_page_wifi);
        mProductionLegacyHtmlRefreshUrl = this.getString(R.string.production_home_page_refresh);
        // The staging legacy pages and upload URL are paths appended to the chosen server address,
        // so they follow whichever staging server was picked; the production URLs and both auth
        // URLs are full strings from resources.
        mStagingLegacyHtmlUrl = mServerAddress + this.getString(R.string.staging_home_page_wifi);
        mStagingLegacyHtmlRefreshUrl = mServerAddress + this.getString(R.string.staging_home_page_refresh);
        mProductionUgcUploadUrl = this.getString(R.string.production_record_upload);
        mStagingUgcUploadUrl = mServerAddress + this.getString(R.string.staging_record_upload);
        mProductionMetroAuthUrl = this.getString(R.string.metropcs_authentication_url);
        mStagingMetroAuthUrl = this.getString(R.string.metropcs_authentication_staging_url);

        // Setting the flag last means isRegionCodeAndServerAddressReady reports true only after
        // every field above is filled.
        mRegionCodeAndServerAddressReady.set(true);
    }

    /**
     * Production URLs are chosen only when the current address matches the production address
     * literal, ignoring case. Any other address, including null, gets the staging URL (the legacy
     * pages and the greeting upload of a staging server are on that server itself). The same
     * test appears in getLegacyHtmlUrl, getUgcUploadUrl and isAccessProductionServer, so they must
     * change together.
     */
    @Override
    public String getMetroPCSAuthUrl() {
        if ( "https://api.ct.rbt-service.example/rbt-api".equalsIgnoreCase(mServerAddress) ) {
            return mProductionMetroAuthUrl;
        } else {
            return mStagingMetroAuthUrl;
        }
    }
    /**
     * spinnerClick selects the refresh variant of the legacy page instead of the plain one, on
     * whichever side the address test picks.
     */
    @Override
    public String getLegacyHtmlUrl(boolean spinnerClick) {
        if ( "https://api.ct.rbt-service.example/rbt-api".equalsIgnoreCase(mServerAddress) ) {
            return spinnerClick==true ? mProductionLegacyHtmlRefreshUrl : mProductionLegacyHtmlUrl;
        } else {
            return spinnerClick==true ? mStagingLegacyHtmlRefreshUrl : mStagingLegacyHtmlUrl;
        }
    }
    /**
     * Same production test; staging servers get the upload path under their own address.
     */
    @Override
    public String getUgcUploadUrl() {
        if ( "https://api.ct.rbt-service.example/rbt-api".equalsIgnoreCase(mServerAddress) ) {
            return mProductionUgcUploadUrl;
        } else {
            return mStagingUgcUploadUrl;
        }
    }

    /**
     * Sends the widget logout broadcasts before the superclass teardown.
     */
    @Override
    public void onTerminate() {
        logoutAppWidget(this);
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Static setter called only from onCreate.
     */
    private static void setInstance(ListenApp listenApp) {
        gInstance = listenApp;
    }

    @Override
    public Context context() {
        return getApplicationContext();
    }

    @Override
    public IPhone phone() {
        return mPhone;
    }

    /**
     * Reads versionCode from the package manager for this package.
     */
    @Override
    public int versionCode() {
        int code = 0;
        try {
            code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException nex) {
            // continue with 0
        }
        return code;
    }

    @Override
    public LatestAppVersion latestAppVersion() {
        return mDataCache.getLatestAppVersion();
    }

    //======================================================================================================================
    //  Api server address
    //======================================================================================================================
    @Override
    public void changeDefaultServerAddress(String serverAddress, String serverLegacyAddress) {
        // Saves the new address, clears the token and personal cache so none of it carries over to
        // the new server, then restarts the process so initializeRegionAndServerAddress rebuilds
        // every URL from the new value.
        ListenAppConfig.Preference.DEFAULT_SERVER_ADDR.setValue(serverAddress);

        removeCache();

        // restart ends the process through finish, so nothing after this call runs.
        restart();
    }

    /**
     * The first entry of this list is the fallback server when no address is saved.
     */
    @Override
    public String[] getAllServerAddressList() {
        return ListenAppConfig.WebServers.SERVER_ADDR_LSIT;
    }

    @Override
    public String getDefaultServerAddress() {
        return mServerAddress;
    }

    /**
     * Same production test as the URL getters, but called on the address itself, so it needs
     * mServerAddress to be non-null.
     */
    @Override
    public boolean isAccessProductionServer() {
        if (getDefaultServerAddress().equalsIgnoreCase("https://api.ct.rbt-service.example/rbt-api"))
            return true;
        return false;
    }

    //======================================================================================================================
    //  REGION.
    //======================================================================================================================
    @Override
    public String getRegion() {
        // Normalizes on every read: null or empty gives US, GB becomes UK, KOR becomes KR, and
        // anything else is upper-cased, so fr gives FR.
        if (TextUtils.isEmpty(mRegion))
            return "US";

        if (mRegion.equalsIgnoreCase("GB"))
            return "UK";
        else if (mRegion.equalsIgnoreCase("KOR"))
            return "KR";
        else
            return mRegion.toUpperCase();
    }

    @Override
    public void setRegion(String region) {
        // Null or empty input is ignored and the previous region kept.
        if (!TextUtils.isEmpty(region)) {
            mRegion = region;
        }
    }

    //======================================================================================================================
    //  Severalcomponents
    //======================================================================================================================
    @Override
    public ISlotManager slotManager() {
        return mSlotManager;
    }

    @Override
    public IStatusManager statusManager() {
        return mStatusManager;
    }

    @Override
    public IGroupManager groupManager() {
        return mGroupManager;
    }

    @Override
    public IStore store() {
        return mStore;
    }

    @Override
    public IAuthenticationCenter authentication() {
        return mAuthenticationCenter;
    }

    @Override
    public IContactFinder contactFinder() {
        return mContactFinder;
    }

    @Override
    public IDataCache dataCache() {
        return mDataCache;
    }

    @Override
    public ISerializer serializer() {
        return mCacheDataSerializer;
    }

    @Override
    public IAccount getAccount() {
        return mDataCache.getAccount();
    }

    @Override
    public IPeopleList getRecommendedPeoples() {
        // Callers get an empty PeopleList instead of null when nothing is cached.
        IPeopleList originalList = mDataCache.getRecommendedPeoples();
        return originalList == null ? new PeopleList() : originalList;
    }

    @Override
    public IAvatarList getAvatars() {
        // Returns a new empty AvatarList when nothing is cached, otherwise the result of clone()
        // on the cached list; the cache getter is called twice.
        if (mDataCache.getAvatars() == null) {
            return new AvatarList();
        }
        return mDataCache.getAvatars().clone();
    }

    @Override
    public IRbt getRingRingRing() {
        return mDataCache.getRingRingRing();
    }

    @Override
    public IRbt getShuffle() {
        return mDataCache.getRingRingRing();
    }

    @Override
    public IRbt findRbtThatIsPlayingFor(String phoneNumber) {
        // Delegates the phone-number lookup to the detector built on the data cache in
        // assembleManagerComponent.
        return mCurrentRbtDetector.findCurrentRbtByPhoneNumber(phoneNumber);
    }

    @Override
    public PreviewPlayCountManager getPreviewPlayCountManager() {
        return mPreviewPlayCountManager;
    }
    @Override
    public boolean isOfficialVersion() {
        return mOfficialRelease;
    }

    @Override
    public boolean isRegionCodeAndServerAddressReady() {
        return mRegionCodeAndServerAddressReady.get();
    }
    @Override
    public boolean cacheTopAndNewMusicImages() {
        // Starts caching top and new music images with the API and server serializer, returning
        // what the cacher reports.
        return TopNewProductImageCacher.start(mListenApi, mServerDataSerializer);
    }

    //======================================================================================================================
    //  Starting and finishing.
    //======================================================================================================================
    @Override
    public void start(IStarterCallback callback) {
        // Startup runs through Starter with the authentication center and initializer, which
        // reports back to the callback.
        Starter.start(mAuthenticationCenter, mInitializer, callback);
    }

    @Override
    public void finish() {
        // Clears the two authentication and subscription success flags, closes every tracked
        // activity, then exits the process; because of System.exit, no code after a call to finish
        // runs.
        Log.d(TAG, "finish()..........");

        ListenAppConfig.Preference.METROPCS_AUTHENTICATE_SUCCESS.setValue(false);
        ListenAppConfig.Preference.METROPCS_SUBSCRIBE_IS_SUCCESS.setValue(false);

        Activities.instance().closeAll();
        System.exit(0);
    }

    @Override
    public void removeCache() {
        // Removes the access token, the last cache date and a terms-agreement flag, then the
        // personal part of the data cache; a throw at any step skips the remaining ones.
        Log.d(TAG, "removeCache()..........");

        try{
            ListenAppConfig.Preference.ACCESS_TOKEN.remove();
            ListenAppConfig.Preference.LAST_DATA_CACHE_DATE.remove();
            ListenAppConfig.Preference.TERMS_SKT_AGREED.remove();

            dataCache().removePersonalInfoCache();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //======================================================================================================================
    //  Restarting.
    //======================================================================================================================
    public void restart() {
        // Schedules SplashActivity through AlarmManager 100 ms from now and then exits the
        // process; the alarm must be set before finish, because finish calls System.exit. RTC
        // alarms do not wake a sleeping device, and FLAG_CANCEL_CURRENT replaces an earlier
        // pending intent with the same request code.
        Intent intent = new Intent(ListenApp.instance().context(), SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ListenApp.instance().context(), 11110004, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) ListenApp.instance().context().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        ListenApp.instance().finish();
    }

    private void savePreference(final Context context, final String key, final String value) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each of the five keys is copied only when non-empty, so a missing or empty key leaves the
     * value already stored in ListenAppConfig untouched.
     */
    private void initMATReferrer() {
        try {
            String MATIdRef = getValueFromPreference("mat_ref_transaction_id");
            if (!TextUtils.isEmpty(MATIdRef)) {
                ListenAppConfig.Preference.MAT_REF_TRANSACTION_ID_GA.setValue(MATIdRef);
                Log.d(TAG, "MAT_REF_TRANSACTION_ID_GA() = " + ListenAppConfig.Preference.MAT_REF_TRANSACTION_ID_GA.getValue());
            } else {
                Log.d(TAG, "MAT_REF_TRANSACTION_ID is empty");
            }
            MATIdRef = getValueFromPreference("mat_ref_offer_id");
            if (!TextUtils.isEmpty(MATIdRef)) {
                ListenAppConfig.Preference.MAT_REF_OFFER_ID_GA.setValue(MATIdRef);
                Log.d(TAG, "MAT_REF_OFFER_ID_GA() = " + ListenAppConfig.Preference.MAT_REF_OFFER_ID_GA.getValue());
            } else {
                Log.d(TAG, "MAT_REF_OFFER_ID is empty");
            }
            MATIdRef = getValueFromPreference("mat_ref_affilation_id");
            if (!TextUtils.isEmpty(MATIdRef)) {
                ListenAppConfig.Preference.MAT_REF_AFFILATION_ID_GA.setValue(MATIdRef);
                Log.d(TAG, "MAT_REF_AFFILATION_ID_GA() = " + ListenAppConfig.Preference.MAT_REF_AFFILATION_ID_GA.getValue());
            } else {
                Log.d(TAG, "MAT_REF_AFFILATION_ID is empty");
            }
            MATIdRef = getValueFromPreference("mat_ref_tm_artist_name");
            if (!TextUtils.isEmpty(MATIdRef)) {
                ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_ARTIST_NAME_GA.setValue(MATIdRef);
                Log.d(TAG, "MAT_REF_TONE_MEDIA_ARTIST_NAME_GA() = " + ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_ARTIST_NAME_GA.getValue());
            } else {
                Log.d(TAG, "MAT_REF_TONE_MEDIA_ARTIST_NAME_GA is empty");
            }
            MATIdRef = getValueFromPreference("mat_ref_tm_song_title");
            if (!TextUtils.isEmpty(MATIdRef)) {
                ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_SONG_TITLE_GA.setValue(MATIdRef);
                Log.d(TAG, "MAT_REF_TONE_MEDIA_SONG_TITLE_GA() = " + ListenAppConfig.Preference.MAT_REF_TONE_MEDIA_SONG_TITLE_GA.getValue());
            } else {
                Log.d(TAG, "MAT_REF_TONE_MEDIA_SONG_TITLE_GA is empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads from the SharedPreferences file named after the package; a missing key or any
     * exception yields an empty string, which initMATReferrer tests with TextUtils.isEmpty.
     */
    private String getValueFromPreference(final String key) {
        try {
            SharedPreferences sharedPref = context().getSharedPreferences(context().getPackageName(), MODE_PRIVATE);
            if (sharedPref.contains(key)) {
                return sharedPref.getString(key, "");
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

//======================================================================================================================
//  Initialization
//======================================================================================================================
    private void initializeSupportingModules() {
        // Image sources, units and the ongoing notification are initialized with the application
        // context. This step has its own try, so a failure here still lets assembleComponents run.
        try{
            ImageSourceFromContact.initialize(context());
            ImageSourceFromResource.initialize(context());
            ImageSourceFromUri.initialize(context());
            ImageSourceFromUrl.initialize(context());
            ImageFileCache.initialize(context());

            Unit.initialize(context());

            NotificationOnGoing.initialize(context());
	        
            // Created while onCreate runs on the main thread, so the widget timer posts back to
            // that thread.
            mHandler = new Handler();

            // The default-tone reminder flag is reset on every launch.
            ListenAppConfig.Preference.NEED_TO_SHOW_DEFAULT_RBT_AGAIN.setValue(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: each step reads fields filled by the ones before it. The cache needs the
     * cache serializer, the processor needs the cache, authentication needs the API and processor,
     * the initializer needs the authentication center, the updater needs the initializer and the
     * managers need both, so moving a step passes null into the next.
     */
    private void assembleComponents() {
        try {
            assembleSerializerComponent();
            assembleCacheComponent();
            assembleServiceInfoProcessorComponent();
            assembleListenApiComponent();
            assembleAuthenticationCenterComponent();
            assembleInitializerComponent();
            assembleUpdaterComponent();
            assembleManagerComponent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One ContactFinder is shared by both serializers.
     */
    private void assembleSerializerComponent() {
        mContactFinder = ContactFinder.create(context());
        mCacheDataSerializer = CacheDataSerializer.create(mContactFinder);
        mServerDataSerializer = ServerDataSerializer.create(mContactFinder);
    }

    private void assembleCacheComponent() {
        // The preference keys are positional, so their order must match the parameter list of
        // DataCacheUsingPreference.create.
        mDataCache = DataCacheUsingPreference.create(
                mCacheDataSerializer,
                ListenAppConfig.Preference.ACCOUNT_CACHE,
                ListenAppConfig.Preference.SLOT_FOR_OTHERS_CACHE,
                ListenAppConfig.Preference.SLOT_CACHE,
                ListenAppConfig.Preference.STATUS_CACHE,
                ListenAppConfig.Preference.CALENDAR_STATUS_CACHE,
                ListenAppConfig.Preference.RECURRING_STATUS_CACHE,
                ListenAppConfig.Preference.LOCATION_STATUS_CACHE,
                ListenAppConfig.Preference.ACTIVE_STATUS_CACHE,
                ListenAppConfig.Preference.TOP_MUSIC_CACHE,
                ListenAppConfig.Preference.NEW_MUSIC_CACHE,
                ListenAppConfig.Preference.FREE_STATUS_CACHE,
                ListenAppConfig.Preference.BANNER_CACHE,
                ListenAppConfig.Preference.RECOMMENDED_PEOPLE_CACHE,
                ListenAppConfig.Preference.CREDIT_PRODUCT_CACHE,
                ListenAppConfig.Preference.STUDIO_BACKGROUND_MUSIC_CACHE,
                ListenAppConfig.Preference.PURCHASED_MUSIC_RBT_CACHE,
                ListenAppConfig.Preference.PURCHASED_STATUS_RBT_CACHE,
                ListenAppConfig.Preference.PURCHASED_UGC_RBT_CACHE,
                ListenAppConfig.Preference.PURCHASED_JUKEBOX_RBT_CACHE,
                ListenAppConfig.Preference.HOLIDAY_CACHE,
                ListenAppConfig.Preference.AVATAR_CACHE,
                ListenAppConfig.Preference.MUSIC_CATEGORY_CACHE,
                ListenAppConfig.Preference.STATUS_CATEGORY_CACHE,
                ListenAppConfig.Preference.SYSTEM_RBT_CACHE,
                ListenAppConfig.Preference.TOP_ONE_IMAGE_CACHE,
                ListenAppConfig.Preference.LATEST_APP_VERSION_CACHE,
                ListenAppConfig.Preference.WIDGET_ORDER_FOR_4BY2,
                ListenAppConfig.Preference.WIDGET_ORDER_FOR_4BY3,
                ListenAppConfig.Preference.GROUP_INFO_CACHE
        );
    }

    private void assembleServiceInfoProcessorComponent() {
        // Receives the data cache, the server serializer, the last-cache-date preference and the
        // tone title string, so it must be built after assembleCacheComponent.
        mServiceInfoProcessor =
                ServiceInfoProcessor.create(
                        context().getString(R.string.ring_ring_ring_title),
                        ListenAppConfig.Preference.LAST_DATA_CACHE_DATE,
                        mDataCache,
                        mServerDataSerializer
                );
    }

    private void assembleListenApiComponent() {
        // One ListenApiImpl object implements both IListenApi and IAuthenticationApi, so the API
        // and authentication paths share it.
        ListenApiImpl imp = new ListenApiImpl();
        mListenApi = imp;
        mAuthApi = imp;
    }

    private void assembleAuthenticationCenterComponent() {
        // The connector joins the authentication API with the service-info processor, and the
        // authentication center gets that connector rather than the bare API.
        ConnectorAuthApiWithServiceInfoProcessor conn =
                ConnectorAuthApiWithServiceInfoProcessor.connect(
                        mAuthApi,
                        mServiceInfoProcessor
                );

        // The same ACCESS_TOKEN preference goes to the initializer, updater, managers and store,
        // and removeCache deletes it.
        mAuthenticationCenter =
                AuthenticationCenter.create(
                        mDataCache,
                        ListenAppConfig.Preference.ACCESS_TOKEN,
                        ListenAppConfig.Preference.SLOT_CACHE,
                        mPhone,
                        conn,
                        mServerDataSerializer
                );
    }

    /**
     * Builds a new recommender from the call log and a new ContactFinder; if any step throws it
     * returns null, and callers pass that null on unchanged. The values 100 and -28 are handed to
     * the factories as they stand.
     */
    private IPeopleRecommender createPeopleRecommender() {
        IPeopleRecommender recommender = null;

        try{
            ContactFinder finder = ContactFinder.create(this);

            recommender = PeopleRecommenderByFavouriteContactsAndHighIncomingCallCount.create(this,
                    CallHistoryAccumulator.create(CallLogProvider.create(this), 100), finder, -28);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return recommender;
    }

    private void assembleInitializerComponent() {
        // The initializer and updater each get their own recommender and preload options, since
        // both helpers build new objects on every call.
        IPeopleRecommender recommender = createPeopleRecommender();
        PreloadOptions preloadOptions = buildImagePreloadOptions();

        Initializer initializer =
                Initializer.create(
                        context(),
                        mDataCache,
                        mListenApi,
                        recommender,
                        "GCM_SENDER_ID_PLACEHOLDER",
                        ListenAppConfig.Preference.ACCESS_TOKEN,
                        ListenAppConfig.Preference.GCM_REGISTRATION_ID,
                        ListenAppConfig.Preference.GCM_APP_VERSION,
                        preloadOptions
                );

        // Connects the authentication center to the initializer; assembleUpdaterComponent then
        // reads mInitializer, which is set just below.
        ConnectorAuthCenterWithInitializer.connect(mAuthenticationCenter, initializer);

        mInitializer = initializer;
    }

    private void assembleUpdaterComponent() {
        IPeopleRecommender recommender = createPeopleRecommender();
        String ringRingRingTitle = context().getString(R.string.ring_ring_ring_title);
        PreloadOptions preloadOptions = buildImagePreloadOptions();

        Updater updater =
                Updater.create(
                        mDataCache,
                        mListenApi,
                        mServerDataSerializer,
                        ringRingRingTitle,
                        ListenAppConfig.Preference.LAST_DATA_CACHE_DATE,
                        context(),
                        recommender,
                        "GCM_SENDER_ID_PLACEHOLDER",
                        ListenAppConfig.Preference.ACCESS_TOKEN,
                        ListenAppConfig.Preference.GCM_REGISTRATION_ID,
                        ListenAppConfig.Preference.GCM_APP_VERSION,
                        preloadOptions
                );

        // Ties the updater to the initializer with the configured update time, so mInitializer
        // must already be set.
        ConnectorInitializerWithUpdater.connect(mInitializer, updater, ListenAppConfig.Updater.UPDATE_TIME);

        mUpdater = updater;
    }

    private void assembleManagerComponent() {
        SlotManager slotManager =
                SlotManager.create(
                        mListenApi,
                        ListenAppConfig.Preference.ACCESS_TOKEN
                );

        StatusManager statusManager =
                StatusManager.create(
                        mListenApi,
                        mServerDataSerializer,
                        ListenAppConfig.Preference.ACCESS_TOKEN
                );

        GroupManager groupManager =
                GroupManager.create(
                        mListenApi,
                        mServerDataSerializer,
                        ListenAppConfig.Preference.ACCESS_TOKEN,
                        mDataCache
                );

        Store store =
                Store.create(
                        mDataCache,
                        mListenApi,
                        mServerDataSerializer,
                        ListenAppConfig.Preference.ACCESS_TOKEN
                );

        // The initializer and updater are each connected to the same slot manager, status manager,
        // store and cache, and the store is connected to the status and slot managers; the fields
        // are assigned only after this wiring.
        ConnectorInitializerWithManagers.connect(mInitializer, slotManager, statusManager, store, mDataCache);
        ConnectorUpdaterWithManagers.connect(mUpdater, slotManager, statusManager, store, mDataCache);
        ConnectorStoreWithStatusManager.connect(store, statusManager);
        ConnectorStoreWithSlotManager.connect(store, slotManager);

        mCurrentRbtDetector = CurrentRbtDetector.create(mDataCache);

        mSlotManager = slotManager;
        mStatusManager = statusManager;
        mGroupManager = groupManager;
        mStore = store;

        mPreviewPlayCountManager = new PreviewPlayCountManager();
    }

    /**
     * People, top music, new music, free status and banner images use 100 with the percentage flag
     * on; avatars use 0 with it off, and purchased tones 0 with it on.
     */
    private PreloadOptions buildImagePreloadOptions() {
        PreloadOptions opt = new PreloadOptions();
        opt.peopleImageCacheThreshold = 100;
        opt.peopleImageCacheThresholdIsPercentage = true;
        opt.topMusicImageCacheThreshold = 100;
        opt.topMusicImageCacheThresholdIsPercentage = true;
        opt.newMusicImageCacheThreshold = 100;
        opt.newMusicImageCacheThresholdIsPercentage = true;
        opt.freeStatusImageCacheThreshold = 100;
        opt.freeStatusImageCacheThresholdIsPercentage = true;
        opt.bannerImageCacheThreshold = 100;
        opt.bannerImageCacheThresholdIsPercentage = true;
        opt.avatarImageCacheThreshold = 0;
        opt.avatarImageCacheThresholdIsPercentage = false;
        opt.purchasedRbtImageCacheThreshold = 0;
        opt.purchasedRbtImageCacheThresholdIsPercentage = true;
        return opt;
    }

    //======================================================================================================================
    //  IInitializationObserver
    //======================================================================================================================
    @Override
    public boolean isInitialized() {
        // These four methods forward to mInitializer, so they throw until
        // assembleInitializerComponent has run.
        return mInitializer.isInitialized();
    }

    @Override
    public float getStatus() {
        return mInitializer.getStatus();
    }

    @Override
    public boolean registerObserver(IInitializationObserver observer) {
        return mInitializer.registerObserver(observer);
    }

    @Override
    public boolean unregisterObserver(IInitializationObserver observer) {
        return mInitializer.unregisterObserver(observer);
    }

    /**
     * Refreshes both widgets whenever the slot list changes; it reaches the slot manager through
     * instance(), so setInstance and assembleManagerComponent must have run.
     */
    private void makeUpdateWidgetIfSlotListIsChanged() {
        try {
            IListenApp app = instance();
            ISlotManager slotManager = app.slotManager();
            slotManager.registerSlotListObserver(new ISlotListObserver() {
                @Override
                public void onSlotListChanged() {
                    updateAppWidget(ListenApp.this);
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void makeUpdateWidgetIfAuthenticationStatusChanged() {
        try {
            IListenApp app = instance();
            IAuthenticationCenter authCenter = app.authentication();
            // Widgets refresh both when authentication succeeds and when it is lost;
            // onReadyToAuthenticate does nothing.
            authCenter.registerObserver(new IAuthenticationObserver() {
                @Override
                public void onReadyToAuthenticate() {
                }

                @Override
                public void onUnAuthenticated() {
                    updateAppWidget(ListenApp.this);
                }

                @Override
                public void onAuthenticated() {
                    updateAppWidget(ListenApp.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void makeUpdateWidgetWhenInitialized() {
        try {
            IListenApp app = instance();
            // Registers through this class's own registerObserver, which forwards to the
            // initializer; widgets refresh when initialization ends.
            app.registerObserver(new IInitializationObserver() {
                @Override
                public void onBeginInitialization() {
                }

                @Override
                public void onEndInitialization() {
                    updateAppWidget(ListenApp.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry that installs all four widget observers; each helper has its own try, so one
     * failing registration does not block the others.
     */
    public void initAppWidgetUpdateObserver() {
        try {
            makeUpdateWidgetIfSlotListIsChanged();
            makeUpdateWidgetIfAuthenticationStatusChanged();
            makeUpdateWidgetWhenInitialized();

            IStatusManager statusManager = instance().statusManager();
            statusManager.registerActiveStatusObserver(new IActiveStatusObserver() {
                @Override
                public void onActiveStatusChanged() {
                    try {
                        updateAppWidget(ListenApp.this);

                        // When a status is on, the widgets are also refreshed every minute, the
                        // ongoing notification shows its title and the device ringer mode is set;
                        // otherwise the notification is removed. Both branches clear the auto-SMS
                        // history.
                        if (isStatusOn()) {
                            startWidgetUpdateTimer();
                            showOngoingNotification();
                            UiUtils.setRingerModeOnDevice();
                            UiUtils.clearAutoSmsHistoryWithout10Mins();
                        } else {
                            hideOngoingNotification();
                            UiUtils.clearAutoSmsHistoryWithout10Mins();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A status counts as on only when the active status, its status and a non-empty status id all
     * exist; an active status whose status has an empty id counts as off.
     */
    private boolean isStatusOn() {
        IActiveStatus activeStatus = instance().statusManager().getActiveStatus();
        if (activeStatus != null && activeStatus.getStatus() != null && !TextUtils.isEmpty(activeStatus.getStatus().getId())) {
            return true;
        }
        return false;
    }

    private void showOngoingNotification() {
        try {
            // Cancelling first keeps a single ongoing notification, showing the current title.
            hideOngoingNotification();

            IActiveStatus activeStatus = instance().statusManager().getActiveStatus();
            if (activeStatus == null || activeStatus.getStatus() == null) {
                return;
            }

            String title = activeStatus.getStatus().getTitle();
            // The status title is inserted into the on_going_message format string.
            NotificationOnGoing.show(String.format(getString(R.string.on_going_message), title));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideOngoingNotification() {
        try {
            NotificationOnGoing.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the widgets 60 seconds (1000 * 60 ms) after the status turns on, and the runnable
     * reposts itself every minute while getActiveStatus() is non-null. That is a looser test than
     * isStatusOn, so a status with an empty id keeps the refresh going.
     */
    private void startWidgetUpdateTimer() {
        try {
            Log.d("@@@@", "\n\n\n\n" + " timer is on" + "............" + "\n\n\n");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateAppWidget(ListenApp.this);

                        Log.d("@@@@", "\n\n\n\n" + " timer again on" + "............" + "\n\n\n");
                        // A null active status stops the loop without reposting; the widgets were
                        // already refreshed once in this run.
                        if (instance().statusManager().getActiveStatus() == null) {
                            return;
                        }

                        mHandler.postDelayed(this, 1000 * 60);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000 * 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE as an explicit broadcast to each widget provider class, first
     * 4x2 and then 4x3. It is static, so it needs only a Context.
     */
    public static void updateAppWidget(Context context) {
        try {
            Intent intent4by2 = new Intent(context, Widget_4x2.class);
            intent4by2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            context.sendBroadcast(intent4by2);

            Intent intent4by3 = new Intent(context, Widget_4x3.class);
            intent4by3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            context.sendBroadcast(intent4by3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The 4x2 provider gets the custom logout action, and the 4x3 provider gets an ordinary update
     * broadcast.
     */
    public static void logoutAppWidget (Context context) {
        try {
            Intent intent4by2 = new Intent(context, Widget_4x2.class);
            intent4by2.setAction("com.realnetworks.listen.ui.widget.LOGOUT");
            context.sendBroadcast(intent4by2);

            Intent intent4by3 = new Intent(context, Widget_4x3.class);
            intent4by3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            context.sendBroadcast(intent4by3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // during onCreate.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onApplicationStarted() {

    }

    @Override
    public void onApplicationResumed() {
        // After a resume while authenticated, the unread-message check runs at once (delay 0)
        // instead of after a minute; any other state schedules nothing.
        if ( instance().authentication().getStateTag().equals("AUTHENTICATED_STATE")) {
            showConfirmDialogIfUnreadMessageIsExist(0);
        }
    }

    @Override
    public void onApplicationPaused() {

    }

    @Override
    public void onApplicationStopped() {

    }
}
