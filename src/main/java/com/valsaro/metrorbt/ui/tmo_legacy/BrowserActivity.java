/*
 * Hosts a legacy HTML storefront in a WebView and connects it to native features: contact picking,
 * greeting recording, upgrade and subscription screens, search and track playback. Start-up runs
 * from onCreate through verifyEulaAcceptance to applicationInit. That method binds the views,
 * builds the bookmark map, reads the stored subscriber number and requests a token whose callback
 * chooses and loads the first page. Links opened by the page pass through RNUrlHandler, which
 * calls back into urlWasClicked with an action type that selects the native step. Playback state
 * from TrackManager is polled through m_refreshHandler messages, and each poll compares the state
 * with m_oldPlayState so the player controls change only on transitions.
 */
package com.valsaro.metrorbt.ui.tmo_legacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.IPhoneCallback;
import com.valsaro.metrorbt.ui.common.ToastMsgToCloseListen;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

/**
 * The UI for the legacy HTML page content.
 */
public final class BrowserActivity extends Activity implements TrackManager.Delegate, RNUrlHandler.Delegate {
    private static final String LOG_TAG = "CallerTunes";
    private static final String EULA_ACCEPTANCE_KEY = "tmo-ct.eula.accepted";

    private TrackManager m_trackManager;
    private View m_progressIndicator;
    private View m_playerControls;
    private ImageButton m_controlButton;
    private TextView m_message;
    private ProgressBar m_progressBar;
    private TextView m_currentTime;
    private TextView m_totalTime;
    private WebView m_webView;
    private String m_homepageURL;
    private String m_trackTitle;
    private boolean m_showsTitle;

    /**
     * State seen by the previous poll; refreshPlayStatus compares the current state against it to
     * detect transitions and overwrites it after every poll.
     */
    private TrackManager.PlayState m_oldPlayState;

    /**
     * Maps menu item ids to bookmarks; the redirect_url intent extra is looked up here to choose
     * the first page, and LinkedHashMap keeps insertion order.
     */
    private LinkedHashMap<Integer, BrowserBookmark> m_bookmarks;

    /**
     * Poll delays in milliseconds: 1000 between steady polls, and 100 right after a state change
     * so the UI follows the new state quickly.
     */
    private static final long INTERVAL_WHEN_PLAYING = 1000;
    private static final int INTERVAL_AFTER_STATECHANGE = 100;
    private static final int SECONDS_IN_MINUTE = 60;
    /**
     * WebChromeClient reports progress from 0 to 100; only the value 100 hides the loading
     * overlay.
     */
    private static final int MAX_PAGE_LOADING_PROGRESS = 100;

    /**
     * Message codes handled by m_refreshHandler: MSG_REFRESH triggers a poll, and MSG_BUFFERING
     * carries a percentage in arg1.
     */
    private static final int MSG_REFRESH = 100;
    private static final int MSG_BUFFERING = 104;

    /**
     * Scheme given to RNUrlHandler so it can recognise deep links in the page.
     */
    private static final String DEEPLINK_SCHEME = "tmo-callertunes";

    private RNUrlHandler m_urlHandler;

    public static final String EXIT_ACTION = "com.real.mobile.android.exit";
    public static final String SEARCH_ACTION = "com.real.mobile.android.search";
    private NetworkInfo networkInfo;
    /**
     * Query fragments; TOKEN_PARAMETER and SOURCE are appended to the home page URL when the token
     * travels in the URL.
     */
    private static String MSISDN_PARAMETER = "msisdn=";
    private static String TOKEN_PARAMETER = "token=";
    private static String SOURCE = "&source=CTPBL";
    /**
     * Subscriber number read from preferences in applicationInit, with a leading 1 stripped from
     * values of 11 or more characters; null until then.
     */
    private String MSISDN = null;
    /**
     * Set by the token callback; how the first page is loaded depends on whether it is null.
     */
    private String TOKEN = null;
    private String ENC_KEY = "ENC_KEY_PLACEHOLDER";
    private TelephonyManager tele;
    private Intent launchIntent;

    /**
     * Filled while reading the picked contact's rows; the number-choice dialog reads contactName
     * and overwrites contactPhoneNumber with the chosen number.
     */
    private String contactPhoneNumber = null;
    private String contactName = null;
    private String phoneNumberType = null;
    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    private static final int UGC_RESULT = 1002;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_webview_tmo_legacy);

        // Clears the upgrade-from-webview flag on every create; urlWasClicked sets it again just
        // before handing off to the upgrade flow and finishing.
        ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.setValue(false);

        // createInstance must run before getInstance, which otherwise throws.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();

        // All remaining initialisation happens through applicationInit.
        verifyEulaAcceptance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Only search intents are acted on; the SearchManager.QUERY extra becomes the srchKey of
        // the search page.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d(LOG_TAG, "MySearchableActivity: " + query);
            getSearchResults(query);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results that carry no data and are not OK are only logged, unless they come from the
        // recorder.
        if (intent == null && resultCode != RESULT_OK && requestCode != UGC_RESULT) {
            Log.w(LOG_TAG, "Warning: activity result not ok");

        } else if (requestCode == UGC_RESULT) {
            // Returning from the recorder reloads the legacy page with the flag true, whatever the
            // result code.
            m_webView.loadUrl(ListenApp.instance().getLegacyHtmlUrl(true));

        } else if (requestCode == CONTACT_PICKER_RESULT) {

            // handle contact results
            Cursor cursor = null;
            try {
                // The picked contact's URI ends with its id, which is used to select all of that
                // contact's phone rows.
                Uri result = intent.getData();
                Log.v(LOG_TAG, result.toString());
                // get the contact id from the Uri
                String id = result.getLastPathSegment();
                // query for the contact's phone numbers
                cursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?",
                        new String[]{id}, null);
                // moveToFirst positions the cursor so the do-while reads the first row before
                // advancing.
                cursor.moveToFirst();
                int count = cursor.getCount();
                Log.i(LOG_TAG, "** row count: " + count);
                if (count == 0) {
                    Toast.makeText(BrowserActivity.this, "This contact does not have any phone number listed!", Toast.LENGTH_SHORT).show();

                } else {
                    // One entry per row, formatted as "type: number", for example "Mobile: 555
                    // 0100"; after the loop the fields hold the last row's values.
                    final CharSequence[] items = new CharSequence[count];
                    int i = 0;
                    String label = null;

                    do {

                        // get the contact's information
                        contactPhoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                        label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                        int typeIndex = cursor.getColumnIndex(Phone.TYPE);
                        int typeInt = cursor.getInt(typeIndex);
                        // getTypeLabel turns the numeric type into a display label, using the
                        // row's own label when the type is custom.
                        phoneNumberType = Phone.getTypeLabel(this.getResources(),
                                typeInt, label).toString();
                        contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));

                        items[i] = phoneNumberType + ": " + contactPhoneNumber;
                        i++;
                        Log.v(LOG_TAG, "PhoneNumber: " + contactPhoneNumber);
                        Log.v(LOG_TAG, "Type: " + phoneNumberType);
                        Log.v(LOG_TAG, "Contact Name: " + contactName);

                    } while (cursor.moveToNext());

                    // Several numbers need a choice from the user; a single number is sent to the
                    // page straight away.
                    if (count > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Choose a phone number");
                        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                String selection = items[item].toString();
                                // skip the "<type>: " prefix to keep only the number
                                contactPhoneNumber = selection.substring(selection.indexOf(": ") + 2);
                                // Calls the page's populateCallerInfo with the escaped name and
                                // number, so quotes inside them cannot end the JavaScript strings.
                                m_webView.loadUrl("javascript:populateCallerInfo('" + escapeJs(contactName) + "','" + escapeJs(contactPhoneNumber) + "', 0)");
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        m_webView.loadUrl("javascript:populateCallerInfo('" + escapeJs(contactName) + "','" + escapeJs(contactPhoneNumber) + "', 0)");
                    }
                }

            } catch (Exception e) {
                // Any failure, such as a null URI or cursor, clears both fields so the finally
                // block shows the no-number toast.
                Log.e(LOG_TAG, e.toString());
                contactPhoneNumber = null;
                contactName = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                // The toast appears whenever either field is empty, including after an exception;
                // in the multi-number case the dialog is still open, so this check sees the last
                // row's values.
                if (contactPhoneNumber == null || contactPhoneNumber.length() == 0
                        || contactName == null || contactName.length() == 0) {
                    Toast.makeText(BrowserActivity.this, "This contact does not have any phone number listed!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; for example it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Reconfigures the WebView with fresh clients before loading, and rebuilds the bookmarks so
     * m_homepageURL follows the current preference.
     */
    private void getSearchResults(final String query) {
        /** prepare for search result */
        m_webView = (WebView) findViewById(R.id.webview);
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.setWebViewClient(new RNWebViewClient());
        m_webView.setWebChromeClient(new RNWebChromeClient());
        m_webView.requestFocus();
        m_webView.setFocusableInTouchMode(true);

        prepareMenuBookmarks();

        showPageLoadingProgress();

        String msisdn = MSISDN;
        String searchKey = query;
        try {
            if (msisdn != null) {
                // URL encoding turns spaces into + and escapes reserved characters; for example "a
                // b&c" becomes "a+b%26c".
                msisdn = URLEncoder.encode(msisdn, "utf-8");
            }
            if (searchKey != null) {
                searchKey = URLEncoder.encode(searchKey, "utf-8");
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // The search URL is the server URL followed by the search page resource, then the MSISDN
        // and srchKey parameters.
        String tempUrl = getResources().getString(R.string.server_url) + getResources().getString(R.string.search_page) + "&MSISDN=" + msisdn + "&srchKey=" + searchKey;
        m_webView.loadUrl(tempUrl);
    }


    private void applicationInit() {
        // TrackManager receives this activity, and its initial state seeds m_oldPlayState so the
        // first poll reacts only to real changes.
        m_trackManager = new TrackManager(this);
        m_oldPlayState = m_trackManager.getState();
        m_urlHandler = new RNUrlHandler(DEEPLINK_SCHEME);

        /** obtain control references */
        m_progressIndicator = findViewById(R.id.progressoverlay);
        // These views must be bound before any playback callback arrives, because the do* helpers
        // use them without null checks.
        m_playerControls = findViewById(R.id.playcontrols);
        m_controlButton = (ImageButton) findViewById(R.id.controlbutton);
        m_message = (TextView) findViewById(R.id.message);
        m_progressBar = (ProgressBar) findViewById(R.id.playprogress);
        m_currentTime = (TextView) findViewById(R.id.currentplaytime);
        m_totalTime = (TextView) findViewById(R.id.totalplaytime);

        // Sets m_homepageURL and the bookmark map, both of which the token callback reads.
        prepareMenuBookmarks();

        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();

        /** get reference to the WebView */
        m_webView = (WebView) findViewById(R.id.webview);

        // JavaScript is required for the javascript: URLs this activity loads; DOM storage is
        // enabled for the page as well.
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setDomStorageEnabled(true);
        m_webView.setWebViewClient(new RNWebViewClient());
        m_webView.setWebChromeClient(new RNWebChromeClient());
        m_webView.requestFocus();
        m_webView.setFocusableInTouchMode(true);
        // Connectivity is read once, here; the token callback uses this snapshot to choose between
        // loading a page and showing the exit dialog.
        networkInfo = getNetworkInfo();

        MSISDN = ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_MSISDN.getValue();
        // Drops a leading 1 from values of 11 or more characters, so 12345678901 becomes
        // 2345678901; shorter values are kept as they are.
        if (MSISDN != null && MSISDN.length() >= 11 && MSISDN.startsWith("1")) {
            MSISDN = MSISDN.substring(1);
        }

        // All first-page loading waits for this callback, which picks the page from the redirect
        // extra, the token and the authentication preference.
        ListenApp.instance().authentication().requestToken(MSISDN, new IPhoneCallback() {
            @Override
            public void onComplete(String token) {
                TOKEN = token;
                if (networkInfo != null && networkInfo.isConnected()) {
                    /** check if a specific page needs to be shown first */
                    Bundle extras = getIntent().getExtras();
                    // A nonzero redirect_url extra is a menu id used as a key into m_bookmarks;
                    // getInt returns 0 when the key is absent.
                    if (extras != null && extras.getInt("redirect_url") != 0) {
                        /** if yes, then load the redirection url from bookmarks */
                        m_homepageURL = m_bookmarks.get(extras.getInt("redirect_url")).url;
                        // The search bookmark holds a marker instead of a URL, so it opens the
                        // search dialog instead of loading a page.
                        if (m_homepageURL != null && m_homepageURL.trim().equals("onSearchRequested()")) {
                            onSearchRequested();
                        } else {
                            /** show loading progress */
                            showPageLoadingProgress();
                            /** load home page into webview */
                            m_webView.loadUrl(m_homepageURL);
                        }
                    } else {
                        /** show loading progress */
                        showPageLoadingProgress();

                        if (TOKEN != null) {
                            /** check if authentication is enabled */
                            if (true == ListenAppConfig.Preference.METROPCS_AUTHENTICATE.getValue(false)) {
                                /** load home page into webview */
                                m_webView.loadUrl(m_homepageURL);

                            } else {
                                // The token goes into the URL only when the authentication
                                // preference is off; for example home + token=abc + &source=CTPBL.
                                String TEMP_URL = m_homepageURL + TOKEN_PARAMETER + TOKEN + SOURCE;
                                /** load home page into webview */
                                m_webView.loadUrl(TEMP_URL);
                            }

                        } else {
                            /** load home page into webview */
                            m_webView.loadUrl(m_homepageURL);
                        }
                    }

                } else {
                    // Without a connection, a non-cancelable dialog offers only the exit button.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BrowserActivity.this);
                    dialogBuilder.setMessage(R.string.network_not_found)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.icon)
                            .setCancelable(false)
                            .setPositiveButton(R.string.exit_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleAppExit();
                                }
                            });

                    dialogBuilder.create().show();
                }
            }
        });

        // The control button only stops playback and does nothing when no track is playing.
        m_controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_trackManager.isPlaying()) {
                    m_trackManager.stopTrack();
                }
            }
        });
    }

    /**
     * Forwards straight to applicationInit; the acceptance key is not read here.
     */
    private void verifyEulaAcceptance() {
        applicationInit();
    }

    /**
     * Rebuilds the map from scratch on every call, and also sets m_homepageURL from the
     * authentication preference.
     */
    private void prepareMenuBookmarks() {
        m_bookmarks = new LinkedHashMap<Integer, BrowserBookmark>();
        String serverUrl = getResources().getString(R.string.server_url);

        if (ListenAppConfig.Preference.METROPCS_AUTHENTICATE.getValue(false)) {
            m_homepageURL = ListenApp.instance().getMetroPCSAuthUrl();
        } else {
            m_homepageURL = ListenApp.instance().getLegacyHtmlUrl(false);
        }

        /** add bookmarks */
        if (MSISDN != null && MSISDN.trim().length() != 0) {
            // Shop, greeting, alerts and help all point at the server URL in either branch.
            m_bookmarks.put(R.id.store, new BrowserBookmark(getResources().getString(R.string.shop_page_title), serverUrl));
            m_bookmarks.put(R.id.greeting, new BrowserBookmark(getResources().getString(R.string.greeting_page_title), serverUrl));
            m_bookmarks.put(R.id.alerts, new BrowserBookmark(getResources().getString(R.string.alerts_page_title), serverUrl));
            m_bookmarks.put(R.id.help, new BrowserBookmark(getResources().getString(R.string.help_page_title), serverUrl));
        } else {
            m_bookmarks.put(R.id.store, new BrowserBookmark(getResources().getString(R.string.shop_page_title), serverUrl));
            m_bookmarks.put(R.id.greeting, new BrowserBookmark(getResources().getString(R.string.greeting_page_title), serverUrl));
            m_bookmarks.put(R.id.alerts, new BrowserBookmark(getResources().getString(R.string.alerts_page_title), serverUrl));
            m_bookmarks.put(R.id.help, new BrowserBookmark(getResources().getString(R.string.help_page_title), serverUrl));
        }
        // Search and exit store marker strings instead of URLs; the redirect logic treats the
        // search marker specially.
        m_bookmarks.put(R.id.search, new BrowserBookmark(getResources().getString(R.string.search_page_title), "onSearchRequested()"));
        m_bookmarks.put(R.id.exit, new BrowserBookmark(getResources().getString(R.string.exit), EXIT_ACTION));
    }

    /**
     * The null check covers calls made before applicationInit binds the overlay and after
     * onDestroy clears it.
     */
    private void showPageLoadingProgress() {
        if (m_progressIndicator != null) {
            m_progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void hidePageLoadingProgress() {
        if (m_progressIndicator != null) {
            m_progressIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "BrowserActivity.onPause()");

        // TrackManager decides whether pausing should release it; otherwise playback continues
        // while the activity is paused.
        if ((m_trackManager != null) && (m_trackManager.shouldCleanUp())) {
            Log.d(LOG_TAG, "TrackManager will cleanup.");
            m_trackManager.cleanup();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "BrowserActivity.onDestroy()");
        if (m_webView != null) {
            // Passing true to clearCache also removes the cached disk files.
            m_webView.clearCache(true);
            m_webView.clearHistory();
            // destroy comes after the other calls, because the WebView cannot be used once it is
            // destroyed.
            m_webView.destroy();
        }

        //release any resources before quitting
        if (m_progressIndicator != null) {
            m_progressIndicator.destroyDrawingCache();
            m_progressIndicator = null;
        }

        if (m_urlHandler != null) {
            m_urlHandler = null;
        }

        // cleanup runs before the reference is dropped, so playback resources are released.
        if (m_trackManager != null) {
            m_trackManager.cleanup();
            m_trackManager = null;
        }

        if (m_playerControls != null) {
            m_playerControls.destroyDrawingCache();
            m_playerControls = null;
        }

        if (m_controlButton != null) {
            m_controlButton.destroyDrawingCache();
            m_controlButton = null;
        }

        if (m_message != null) {
            m_message.destroyDrawingCache();
            m_message = null;
        }

        if (m_progressBar != null) {
            m_progressBar.destroyDrawingCache();
            m_progressBar = null;
        }

        if (m_currentTime != null) {
            m_currentTime.destroyDrawingCache();
            m_currentTime = null;
        }

        if (m_totalTime != null) {
            m_totalTime.destroyDrawingCache();
            m_totalTime = null;
        }

        if (m_oldPlayState != null) {
            m_oldPlayState = null;
        }

        if (m_bookmarks != null) {
            m_bookmarks.clear();
            m_bookmarks = null;
        }

        if (networkInfo != null) {
            networkInfo = null;
        }

        if (tele != null) {
            tele = null;
        }

        if (launchIntent != null) {
            launchIntent = null;
        }
    }

    /**
     * True for 2000 ms after a back press when the page has no history, so a second press within
     * that window closes the app.
     */
    private boolean mBackKeyPressed;

    @Override
    public void onBackPressed() {
        // Closing happens when the exit toast is visible or the window is open; it first closes
        // the preview play count manager and finishes the app.
        if (ToastMsgToCloseListen.getInstance().isShown() || mBackKeyPressed) {
            ToastMsgToCloseListen.getInstance().dismiss();
            ListenApp.instance().getPreviewPlayCountManager().close();
            ListenApp.instance().finish();

            super.onBackPressed();
            return;
        }

        // Page history takes priority over the exit prompt.
        if (m_webView.canGoBack()) {
            m_webView.goBack();

        } else {
            ToastMsgToCloseListen.getInstance().show();
            // Resets the flag after 2000 ms, so a later press only shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBackKeyPressed = false;
                }
            }, 2000);

            mBackKeyPressed = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    /**
     * Also stores the result in networkInfo; null means there is no active network.
     */
    private NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivity.getActiveNetworkInfo();
        return networkInfo;
    }

    /**
     * Returns the delay before the next poll: 100 ms after a change or when no TrackManager
     * exists, otherwise 1000 ms. For example, IDLE to PLAYING calls handlePlaybackStateChanged and
     * returns 100, and the next PLAYING poll returns 1000.
     */
    protected long refreshPlayStatus() {
        long nextRefresh = INTERVAL_WHEN_PLAYING;

        if (m_trackManager == null) {
            m_oldPlayState = TrackManager.PlayState.IDLE;
            return INTERVAL_AFTER_STATECHANGE;
        }

        TrackManager.PlayState state = m_trackManager.getState();

        if (state != m_oldPlayState) {
            handlePlaybackStateChanged(state, m_oldPlayState);
            nextRefresh = INTERVAL_AFTER_STATECHANGE;
        }

        switch (state) {
            case IDLE:
                break;
            case BUFFERING:
                // While buffering, both time fields show 0:00.
                doUpdateTrackTimes(0, 0);
                break;
            case PLAYING:
                doUpdateProgressBar(m_trackManager.getTrackProgress());
                doUpdateTrackTimes(m_trackManager.getCurrentTime(), m_trackManager.getTotalTime());

                // Once playing, the title replaces the buffering text, and doShowTrackTitle sets
                // m_showsTitle so later buffering updates leave the text alone.
                if (!TextUtils.isEmpty(m_trackTitle)) {
                    doShowTrackTitle(m_trackTitle);
                }
                break;
        }

        m_oldPlayState = state;

        return nextRefresh;
    }

    /**
     * Leaving IDLE shows the controls and resets the progress and title flag; then the new state
     * sets the controls, message or button icon, with PAUSING showing the play icon.
     */
    private void handlePlaybackStateChanged(final TrackManager.PlayState newState, final TrackManager.PlayState oldState) {

        if (oldState == TrackManager.PlayState.IDLE) {
            /** if we are moving out of the idle state, show the player controls */
            doShowOrHidePlayerControls(true);
            doUpdateProgressBar(0);

            /** reset some other values */
            m_showsTitle = false;
        }

        switch (newState) {
            case IDLE:
                /** hide playback controls on idle state */
                doShowOrHidePlayerControls(false);
                break;

            case BUFFERING:
                /** display loading message when buffering */
                doShowLoadingText();
                break;

            case PLAYING:
                /** display the stop button when playing */
                doShowPlayOrPauseButton(false);
                break;

            case PAUSING:
                /** display the play button while paused */
                doShowPlayOrPauseButton(true);
                break;
        }
    }

    /**
     * No message is queued in IDLE, so polling stops until a state-change callback queues one
     * again; removing pending refreshes keeps a single refresh in flight.
     */
    private void queueNextRefresh(long delay) {
        if ((m_trackManager != null) && (m_trackManager.getState() != TrackManager.PlayState.IDLE)) {
            Message message = m_refreshHandler.obtainMessage(MSG_REFRESH);
            m_refreshHandler.removeMessages(MSG_REFRESH);
            m_refreshHandler.sendMessageDelayed(message, delay);
        }
    }

    @Override
    public void trackManagerStateChanged(TrackManager.PlayState state) {
        // A zero delay makes the next poll run right away, and that poll detects the new state.
        queueNextRefresh(0);
    }

    @Override
    public void trackManagerBufferingUpdate(int percent) {
        // arg1 carries the percentage; undelivered older buffering messages are dropped so only
        // the latest one is shown.
        Message message = m_refreshHandler.obtainMessage(MSG_BUFFERING, percent, 0);
        m_refreshHandler.removeMessages(MSG_BUFFERING);
        m_refreshHandler.sendMessage(message);
    }

    @Override
    public void trackManagerDidReceiveError(TrackManager.ErrorType error) {
        int errorMessageId;

        // Any error type other than the two listed falls back to the generic message.
        switch (error) {
            case PLAYBACK_ERROR:
                errorMessageId = R.string.playback_error;
                break;
            case AUDIO_FOCUS_ERROR:
                errorMessageId = R.string.audio_focus_error;
                break;
            default:
                errorMessageId = R.string.unknown_error;
                break;
        }

        showErrorMessage(errorMessageId);
    }

    private void showErrorMessage(final int messageId) {
        Context context = BrowserActivity.this;
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("deprecation")
    private void doShowPlayOrPauseButton(boolean show) {
        // true shows the play icon, false shows the stop icon.
        m_controlButton.setImageResource(show ? R.drawable.ctrl_play : R.drawable.ctrl_stop);
    }

    private void doShowLoadingText() {
        m_message.setText(R.string.playstate_loading);
    }

    private void doShowOrHidePlayerControls(boolean show) {
        m_playerControls.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Secondary progress always shows the buffer level; the text shows the percentage only while
     * no title is displayed.
     */
    private void doUpdateBufferingStatus(int percent, boolean includeValueInText) {
        if (includeValueInText) {
            String text = getString(R.string.playstate_buffering, percent);
            m_message.setText(text);
        }

        m_progressBar.setSecondaryProgress(percent);
    }

    private void doUpdateProgressBar(int percent) {
        m_progressBar.setProgress(percent);
    }

    private void doUpdateTrackTimes(int currentTime, int totalTime) {
        m_currentTime.setText(getTrackTimeString(currentTime));
        m_totalTime.setText(getTrackTimeString(totalTime));
    }

    private void doShowTrackTitle(final String title) {
        m_showsTitle = true;
        m_message.setText(title);
    }

    /**
     * Negative times render as --:--; otherwise minutes are unpadded and seconds use two digits,
     * so 125 becomes 2:05 and 3600 becomes 60:00.
     */
    private String getTrackTimeString(final int timeInSeconds) {
        if (timeInSeconds < 0) {
            return "--:--";
        }

        int elapsedMinutes = timeInSeconds / SECONDS_IN_MINUTE;
        int elapsedSeconds = timeInSeconds % SECONDS_IN_MINUTE;

        return String.format("%d:%02d", elapsedMinutes, elapsedSeconds);
    }

    /**
     * Created on the thread that constructs the activity, so messages run on the UI thread; each
     * refresh reschedules itself with the delay refreshPlayStatus returns.
     */
    private Handler m_refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_REFRESH:
                    long next = refreshPlayStatus();
                    queueNextRefresh(next);
                    break;
                case MSG_BUFFERING:
                    boolean updateMessage = !m_showsTitle;
                    doUpdateBufferingStatus(message.arg1, updateMessage);
                    break;
            }
        }
    };

    /**
     * Calls onLowMemory and onDestroy directly, then ends the process.
     */
    private void handleAppExit() {
        super.onLowMemory();
        onDestroy();
        // kill the application
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    /**
     * Type-safe bookmarks (for context menu info)
     */
    private class BrowserBookmark implements ContextMenu.ContextMenuInfo {
        /**
         * url may hold a marker string, either the search call or EXIT_ACTION, instead of a page
         * address.
         */
        public String title;
        public String url;

        public BrowserBookmark(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    /**
     * Custom web view client
     */
    private class RNWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation goes to m_urlHandler; returning true stops the WebView from loading
            // the URL itself.
            Log.d("RNWebViewClient", "shouldOverrideUrlLoading() url = " + url);
            return m_urlHandler.handleUrl(url, BrowserActivity.this);
        }


        @Override
        public void onLoadResource(WebView view, String url) {
            setProgressBarIndeterminateVisibility(true);
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // indexOf > 0 requires the match after the first character, which holds for any full
            // URL; on these pages the page's showImage function is called with apkContactPicker.
            setProgressBarIndeterminateVisibility(false);
            if (url.indexOf("kilaChangeMyProfile.do") > 0 ||
                    url.indexOf("editGroupProfileMember.do") > 0 ||
                    url.indexOf("exceptionDetail.do") > 0) {
                view.loadUrl("javascript:showImage('apkContactPicker')");
            }

            super.onPageFinished(view, url);
        }
    }

    /**
     * Custom web chrome client
     */
    private class RNWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress 100 hides the overlay, 1 to 99 shows it, and 0 leaves it unchanged.
            if (newProgress == MAX_PAGE_LOADING_PROGRESS) {
                hidePageLoadingProgress();

            } else if (newProgress > 0) {
                showPageLoadingProgress();
            }
        }
    }

    /**
     * Handles a clicked deep link: starts recording, upgrade, authentication or
     * the contact picker depending on the action type, otherwise plays the track.
     *
     * @param uri The URI identifying the track to be streamed or downloaded.
     */
    @Override
    public void urlWasClicked(String uri, String title, String action_type) {
        final String value = uri;
        // Action types are compared trimmed and case-insensitively; a null or unknown type falls
        // through to playback.
        Log.i(LOG_TAG, "deep link url was clicked: " + value + ", title: " + title);

        if (action_type != null && action_type.trim().equalsIgnoreCase("record")) {

            // Any earlier intent is replaced by a fresh recorder intent, after onLowMemory is
            // called.
            if (launchIntent == null) {
                launchIntent = new Intent(this, GreeterRecorderActivity3.class);

            } else {
                super.onLowMemory();
                launchIntent = null;
                launchIntent = new Intent(this, GreeterRecorderActivity3.class);
            }

            Bundle extras = new Bundle();
            // The title is passed as INTENT_ITEM_MSISDN; an empty title leaves the bundle empty.
            if (title != null && !"".equals(title)) {
                extras.putString("INTENT_ITEM_MSISDN", title);
            }
            launchIntent.putExtras(extras);

            // UGC_RESULT makes onActivityResult reload the legacy page when the recorder returns.
            startActivityForResult(launchIntent, UGC_RESULT);

        } else if (action_type != null && action_type.trim().equalsIgnoreCase("upgrade")) {
            // The flag records that the upgrade started from this screen before the activity
            // finishes.
            ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.setValue(true);
            ListenApp.instance().authentication().getWebViewtoUpgrade(title, BrowserActivity.this);
            finish();

        } else if (action_type != null && action_type.trim().equalsIgnoreCase("metroPCS_authenticate")) {
            SubscriptionActivity.show(BrowserActivity.this, ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.getValue());
            ListenAppConfig.Preference.METROPCS_AUTHENTICATE_SUCCESS.setValue(true);

            finish();
        } else if (action_type != null && action_type.trim().equalsIgnoreCase("contactpicker")) {
            // The picked contact comes back through CONTACT_PICKER_RESULT.
            launchIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(launchIntent, CONTACT_PICKER_RESULT);

        } else {
            // URIs ending in .wav get a default title when none is given; other URIs keep the
            // title as it is, even when it is null.
            if (value != null && !"".equals(value) && value.endsWith(".wav")) {
                if (title != null && !"".equals(title)) {
                    m_trackTitle = title;
                } else {
                    m_trackTitle = "Personal Greeting";
                }
            } else {
                m_trackTitle = title;
            }

            m_trackManager.playTrack(value);
        }
    }
}
