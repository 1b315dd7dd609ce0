/*
 * Runs the app's main screen: an eight-page ViewPager (people, four status modes, create, drive
 * and store), a bottom icon tab strip, a second strip of status sub-tabs and a slide-in side menu.
 * Every page change, whether it comes from a swipe, a tab, a side-menu row or a header button,
 * goes through setPageIndex(int, boolean). That method records mPageIndex, keeps both tab strips
 * in step, writes navigation preferences and shows or hides header buttons. On each resume, the
 * no-argument setPageIndex() reads one-shot preference flags set elsewhere to choose a page, an
 * observer is re-registered to track the active status, and a timer polls authentication status.
 * The static show helpers start this activity, may stack another activity on top of it, and can
 * pass a phone number that opens a person's detail screen.
 */
package com.valsaro.metrorbt.ui.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.LatestAppVersion;
import com.valsaro.metrorbt.domain.components.authentication.SubscriptionStatus;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.domain.components.status_manager.IActiveStatusObserver;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.currency.CurrencyUtils;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IconPageScrollView;
import com.valsaro.metrorbt.foundation.layout.PageScrollView;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;
import com.valsaro.metrorbt.services.status.ListenStatusService;
import com.valsaro.metrorbt.ui.common.CheckingBuildVersionUtils;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.DialogUpdateApp;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.GestureDetector2;
import com.valsaro.metrorbt.ui.common.ListenViewPager;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.ToastMsgToCloseListen;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.intro.IntroUtils;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.main.create.CreateGreetingCardFragment;
import com.valsaro.metrorbt.ui.main.drive.DriveFragment;
import com.valsaro.metrorbt.ui.main.drive.DriveSettingsActivity;
import com.valsaro.metrorbt.ui.main.people.FragmentPeople2;
import com.valsaro.metrorbt.ui.main.people.PeopleDetailActivity;
import com.valsaro.metrorbt.ui.main.status_calendar.FragmentStatusCalendar;
import com.valsaro.metrorbt.ui.main.status_location.FragmentLocation;
import com.valsaro.metrorbt.ui.main.status_manual.FragmentStatus;
import com.valsaro.metrorbt.ui.main.status_recurring.FragmentRecurring;
import com.valsaro.metrorbt.ui.main.store.StoreFragment;
import com.valsaro.metrorbt.ui.sub.AccountsActivity;
import com.valsaro.metrorbt.ui.sub.AutoHolidayActivity;
import com.valsaro.metrorbt.ui.sub.CreditsHistoryActivity;
import com.valsaro.metrorbt.ui.sub.HelpActivity;
import com.valsaro.metrorbt.ui.sub.MyLibraryActivity;
import com.valsaro.metrorbt.ui.sub.PushUpgradeActivity;
import com.valsaro.metrorbt.ui.sub.RewardCampaignActivity;
import com.valsaro.metrorbt.ui.sub.SearchActivity;
import com.valsaro.metrorbt.ui.sub.SettingsActivity;
import com.valsaro.metrorbt.ui.sub.StatusSettingFragmentActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseFragmentActivity
{
    private static final String TAG = "MainActivity";

    /**
     * Set on the first back press and cleared by a delayed task 2000 ms later. While it is true,
     * the next back press ends the app instead of showing the toast again.
     */
    private boolean mBackKeyPressed;
    /**
     * Receives the touches caught by the overlay view added while the side menu is open. It is
     * built once in onCreate and reused for every opening of the menu.
     */
    private GestureDetector2 mGestureDetector2;

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate found for the package name passed to
     * getPackageInfo. If the package is not found or the algorithm is unavailable, nothing is
     * logged, because both exceptions are caught and ignored.
     */
    public void printHashKey()
    {
        try {
            for (Signature signature : getPackageManager().getPackageInfo("com.example.listen",
                    PackageManager.GET_SIGNATURES).signatures) {
                // A fresh digest is created for each signature, so each logged value covers
                // exactly one certificate and no bytes carry over between them.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                UiUtils.log("facebook hash key", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
    }

    /**
     * Removes the observer that initObserver registered on the last resume, so the status manager
     * stops calling into this activity's button after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ListenApp.instance().statusManager().unregisterActiveStatusObserver(mStatusObserver);
    }

    /**
     * Runs when this activity is already running and receives a new launch intent. The intent is
     * handled directly here because getIntent() keeps returning the original intent unless
     * setIntent is called, so parseIntent in onCreate would never see the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        UiUtils.log(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        // The statusOn extra only sets the MOVE_TO_MUSIC preference here. Nothing else in this
        // method reacts to it.
        if (intent != null && intent.hasExtra("statusOn")) {
            ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_MUSIC.setValue(true);
        }
        showPeopleDetailIfRequest(intent);
    }

    /**
     * Opens the detail screen for the slot whose person matches the phone_number extra. An exact
     * lookup through findSlotIndexByPhoneNumber runs first; the ten-digit comparison is tried only
     * when that returns -1. A missing extra or a failed match does nothing, and any exception from
     * the slot manager is printed and swallowed.
     */
    private void showPeopleDetailIfRequest(Intent intent) {
        try
        {
            String phoneNumber = intent.getStringExtra("phone_number");
            // A missing extra means this intent is not a people-detail request, so the method
            // returns before touching the slot manager.
            if (phoneNumber == null) {
                return;
            }

            ISlotList slotList = ListenApp.instance().slotManager().getSlots();
            int targetSlotIndex = slotList.findSlotIndexByPhoneNumber(phoneNumber);
            if (targetSlotIndex == -1) {
                targetSlotIndex = findSlotForPhoneNumberUsing10DigitCompare(slotList, phoneNumber);
                if (targetSlotIndex == -1) {
                    return;
                }
            }
            PeopleDetailActivity.showDetail(this, targetSlotIndex);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the status button visible only while a status is active. A new observer is built and
     * registered on each resume, replacing the previous one, and mStatusObserver holds the latest one.
     */
    private void initObserver()
    {
    	try
    	{
            // Unregistering the previous observer first leaves only one observer live, even though
            // onResume calls this method every time. Without this step, each resume would add one
            // more observer.
            if (mStatusObserver != null) {
                ListenApp.instance().statusManager().unregisterActiveStatusObserver(mStatusObserver);
            }
            mStatusObserver = new IActiveStatusObserver() {
                @Override
                public void onActiveStatusChanged() {
                    try
                    {
                        if (ListenApp.instance().statusManager().getActiveStatus() == null)
                        {
                            mBtnStatus.setVisibility(View.GONE);
                        }
                        else
                            mBtnStatus.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

    		ListenApp.instance().statusManager().registerActiveStatusObserver(mStatusObserver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

   /**
    * Starts this activity with the store-for-music flag set, so the next resume's setPageIndex()
    * lands on PAGE_STORE, then stacks SearchActivity on top with the region and pid extras. A null
    * context, an empty region or a negative pid starts nothing; a pid of 0 is accepted.
    */
   public static void showSpecificMusicContent(Context context, String region, long pid)
    {
        if (context == null)
            return;

        if (TextUtils.isEmpty(region) || pid < 0)
            return;

        Intent intent = new Intent(context, MainActivity.class);
    	intent.putExtra(INTENT_EXTRA_FIRST_START, true);
        ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_MUSIC.setValue(true);
        context.startActivity(intent);

        Intent intent_ = new Intent(context, SearchActivity.class);
        intent_.putExtra("region", region);
        intent_.putExtra("pid", pid);
        context.startActivity(intent_);
    }

    /**
     * Routes a launch request by key. A null key starts this activity with FLAG_ACTIVITY_NEW_TASK,
     * which Android requires when the context is not an Activity. UpgradeBillingPlan stacks
     * AccountsActivity on top. TopMusic sets the store flag and uses CLEAR_TOP to reuse an
     * existing instance. PushUpgradePlan and ShowUpdatedInfo stack their activity only when the
     * account is Subscribed. Any other value, including those two keys when the account is not
     * Subscribed, reaches the final branch.
     */
    public static void show(Context context, String whereToGo, boolean firstStart)
    {
        // Defaults to Unknown when there is no account or no status, so the Subscribed checks
        // below simply fail instead of dereferencing null.
        SubscriptionStatus status = SubscriptionStatus.Unknown;
        if (ListenApp.instance().getAccount() != null && ListenApp.instance().getAccount().getSubscriptionStatus() != null)
        {
            status = ListenApp.instance().getAccount().getSubscriptionStatus();
        }

        if (whereToGo == null) {
            Intent intent = new Intent(context, MainActivity.class);
            if (firstStart) {
                intent.putExtra(INTENT_EXTRA_FIRST_START, true);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (whereToGo.equals("UpgradeBillingPlan")) {
            Intent intent = new Intent(context, MainActivity.class);
            if (firstStart) {
                intent.putExtra(INTENT_EXTRA_FIRST_START, true);
            }
            context.startActivity(intent);

            Intent intent2 = new Intent(context, AccountsActivity.class);
            context.startActivity(intent2);
        } else if (whereToGo.equals("TopMusic")){
            ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_MUSIC.setValue(true);

            Intent intent = new Intent(context, MainActivity.class);
            if (firstStart) {
                intent.putExtra(INTENT_EXTRA_FIRST_START, true);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (whereToGo.equals("PushUpgradePlan")
                && status.equals(SubscriptionStatus.Subscribed)){

            Intent intent = new Intent(context, MainActivity.class);
            if (firstStart) {
                intent.putExtra(INTENT_EXTRA_FIRST_START, true);
            }
            context.startActivity(intent);

            Intent intent2 = new Intent(context, PushUpgradeActivity.class);
            context.startActivity(intent2);
        } else if (whereToGo.equals("ShowUpdatedInfo")
                && status.equals(SubscriptionStatus.Subscribed)){

            Intent intent = new Intent(context, MainActivity.class);
            if (firstStart) {
                intent.putExtra(INTENT_EXTRA_FIRST_START, true);
            }
            context.startActivity(intent);

            Intent intent2 = new Intent(context, RewardCampaignActivity.class);
            context.startActivity(intent2);
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            if (firstStart) {
                intent.putExtra(INTENT_EXTRA_FIRST_START, true);
            }

            // A non-empty key other than NotNotificationLaunch is passed as the phone_number
            // extra, and parseIntent or onNewIntent then looks for that person. An empty string or
            // NotNotificationLaunch only opens the main screen.
            if (!TextUtils.isEmpty(whereToGo) && !whereToGo.equals("NotNotificationLaunch")) {
                intent.putExtra("phone_number", whereToGo);
            }

            context.startActivity(intent);
        }
    }

    /**
     * If the app is not initialized yet, sends the user to SplashActivity and finishes, because
     * the setup below reads the account and the managers. Otherwise builds the UI in a fixed
     * order. initLayoutAndSetWidth binds mBtnSettings and the shop buttons that the first
     * setPageIndex call in initViewPager uses. The tab strips are built afterwards, and
     * setPageIndex tolerates their absence through null checks. Exceptions anywhere in this
     * sequence are printed and swallowed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            if (!ListenApp.instance().isInitialized()) {
                Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }

            // The menu starts closed. showSideNavMenu sets this to true only when its slide-in
            // animation ends.
            mIsSideNavMenuDisplayed = false;
            setContentView(R.layout.activity_main2);
            initGestureDetector();
            initLayoutAndSetWidth();
            initViewPager();
            initSideNavMenu();
            initPageScrollView();
            initPageScrollStatusView();
            ListenApp.instance().showConfirmDialogIfUnreadMessageIsExist(0);
            reportEventToGA();
            showPopupWnd();
            parseIntent();
            // Enables the default-page choice made on the first onResume by setPageIndex(), which
            // clears this flag again after using it.
            ListenAppConfig.Preference.ON_RESUME_FIRST_TIME.setValue(true);

            // Permissions are requested only when UiUtils.permissionCheck() returns false. The
            // answer arrives in onRequestPermissionsResult.
            boolean checkPermission = UiUtils.permissionCheck();
            if( !checkPermission )
            {
                getPermissions();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the migration consent layout instead of the main content when the account's migration
     * source equals LISTEN (ignoring case) and consent has not been given. Any exception, such as
     * a null account or a null source, falls back to showing the main content. Accepting calls
     * enableMigration with consent true, and the AuthenticationError callback restores the main
     * content whatever the error value. The underlined opt-out text opens the unsubscribe
     * confirmation.
     */
    private void initMigrationEulaLayout()
    {
        mEulaLayout = (ViewGroup)findViewById(R.id.llMigrationEula);
        try {
            final IAccount account = ListenApp.instance().getAccount();
            if(account.getMigrationSource().equalsIgnoreCase("LISTEN") && account.isEulaConsent() == false) {
                mEulaLayout.setVisibility(View.VISIBLE);
                mMainContent.setVisibility(View.GONE);

                updateMigrationEulaLayout();
            } else {
                mEulaLayout.setVisibility(View.GONE);
                mMainContent.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mEulaLayout.setVisibility(View.GONE);
            mMainContent.setVisibility(View.VISIBLE);
        }
        final ViewGroup btnAccept = (ViewGroup)findViewById(R.id.btnMigrationAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean consent = true;
                ListenApp.instance().authentication().enableMigration(consent, new IAuthenticationCallback() {

                   @Override
                    public void onComplete(AuthenticationError error) {

                       mEulaLayout.setVisibility(View.GONE);
                       mMainContent.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete(AuthenticationErrorState authenticationErrorState)
                    {

                    }
                });
            }
        });


        TextView tvNoThanksUnSubscribe = (TextView) findViewById(R.id.tvNoThanksUnSubscribe);

        SpannableString ss = new SpannableString(tvNoThanksUnSubscribe.getText());
        // Underlines the whole existing label, from index 0 to its length, without changing its
        // words.
        ss.setSpan(new UnderlineSpan(), 0, tvNoThanksUnSubscribe.getText().length(), 0);
        tvNoThanksUnSubscribe.setText(ss);

        tvNoThanksUnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnsubConfrimationPopup();
            }
        });
    }

    /**
     * Fills the consent layout. It shows the monthly price formatted with the USD code and trimmed
     * by removeFormattedPrice, a background image chosen by the plan price, and the terms text
     * with tappable links.
     */
    private void updateMigrationEulaLayout()
    {
        TextView tvMigrationAcceptPrice = (TextView)findViewById(R.id.tvMigrationAcceptPrice);
        tvMigrationAcceptPrice.setText(String.format(getString(R.string.common_price_month), removeFormattedPrice(CurrencyUtils.getCurrencySymbolAndFormattedPrice("USD", ListenApp.instance().getAccount().getBillingPlanPrice()))));

        ImageView iv_migration_eula_bg = (ImageView)findViewById(R.id.iv_migration_eula_bg);
        ImageView iv_migration_eula_two_bg = (ImageView)findViewById(R.id.iv_migration_eula_two_bg);
        ImageView iv_migration_eula_five_bg = (ImageView)findViewById(R.id.iv_migration_eula_five_bg);
        // Prices below 5 show the two background and prices of 5 or more show the five background.
        // For example, 4.99 picks two and 5.00 picks five. The generic background is hidden in
        // both cases.
        if (ListenApp.instance().getAccount().getBillingPlanPrice() < 5) {
            iv_migration_eula_bg.setVisibility(View.GONE);
            iv_migration_eula_five_bg.setVisibility(View.GONE);

            iv_migration_eula_two_bg.setVisibility(View.VISIBLE);
        } else {
            iv_migration_eula_bg.setVisibility(View.GONE);
            iv_migration_eula_two_bg.setVisibility(View.GONE);

            iv_migration_eula_five_bg.setVisibility(View.VISIBLE);
        }

        String termsPolicy = getString(R.string.subscription_intro_by_terms_policy);
        TextView tvDial = (TextView) findViewById(R.id.tv_migration_eula_terms);
        // LinkMovementMethod is what delivers taps to the ClickableSpans built by
        // addClickablePartForSubscription. Without it the spans are drawn but ignore taps.
        tvDial.setMovementMethod(LinkMovementMethod.getInstance());
        tvDial.setText(addClickablePartForSubscription(termsPolicy), TextView.BufferType.SPANNABLE);
    }

    /**
     * Wraps str and gives the terms pattern and the privacy pattern each a click span and a white
     * colour span, finding each with indexOf. Each link opens its page through an ACTION_VIEW
     * intent. The two patterns are handled independently, so either one can be linked without the
     * other.
     */
    protected SpannableStringBuilder addClickablePartForSubscription(String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);

        final String pattern1 = getString(R.string.subscription_pattern_terms_and_condition);
        int index1 = str.indexOf(pattern1);
        // A missing pattern (index -1) gets no link.
        // Only the first occurrence is linked and coloured white.
        if (index1 >= 0) {
            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carrier.example/terms-conditions-service"));
                    startActivity(i);
                }
            };
            // A span's end index is exclusive, so index1 + pattern1.length() covers exactly the
            // matched text. The same range is used for the colour span below.
            ssb.setSpan(clickableSpan1, index1, index1 + pattern1.length(), 0);
            ssb.setSpan(new ForegroundColorSpan(Color.WHITE), index1, index1 + pattern1.length(), 0);
        }

        final String pattern2 = getString(R.string.subscription_pattern_privacy_policy);
        int index2 = str.indexOf(pattern2);
        if (index2 >= 0) {
            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carrier.example/terms-conditions/privacy.html"));
                    startActivity(i);
                }
            };
            ssb.setSpan(clickableSpan2, index2, index2 + pattern2.length(), 0);
            ssb.setSpan(new ForegroundColorSpan(Color.WHITE), index2, index2 + pattern2.length(), 0);
        }

        return ssb;
    }

    /**
     * Removes every .00 occurrence from the formatted price. For example, $5.00 becomes $5, while
     * $4.99 is unchanged.
     */
    private String removeFormattedPrice(String source)
    {
        return source.replace(".00", "");
    }

    /**
     * Asks for confirmation before unsubscribing. Only the positive button continues to
     * unsubscribeNow; Cancel just closes the dialog.
     */
    private void showUnsubConfrimationPopup() {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.unsubscription_confirmation);
        builder.setMessage(R.string.listen_account_unsub_msg);
        builder.setPositiveButton(R.string.common_btn_unsubscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                unsubscribeNow();
            }
        });
        builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.show();
    }

    /**
     * Shows a progress dialog and asks the authentication center to unsubscribe. The
     * AuthenticationError callback hides the progress dialog and picks a response by error value:
     * NONE means success and shows the farewell popup, token, suspension and billing errors each
     * get their own dialog or screen, and any other error gets the generic error dialog.
     */
    private void unsubscribeNow() {
        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(MainActivity.this, R.string.common_indicator_please_wait_msg);

        IAuthenticationCenter authenticationCenter = ListenApp.instance().authentication();
        authenticationCenter.unsubscribeNow(new IAuthenticationCallback() {
            @Override
            public void onComplete(AuthenticationError error) {
                if (dialogProgress != null) {
                    dialogProgress.hide();
                }

                // A null error hides the progress dialog and shows nothing else.
                if (error == null) {

                } else if (error == AuthenticationError.NONE) {
                    showAlertByePopup();
                } else if (error == AuthenticationError.INVALID_TOKEN) {
                    DialogTokenExpire.show(MainActivity.this);
                } else if (error == AuthenticationError.SUSPENDED_MSISDN) {
                    ExceptionCasesActivity.suspendedMsisdnException(MainActivity.this);
                } else if (error == AuthenticationError.INVALID_BILLING_TOKEN) {
                    DialogMessage.show(MainActivity.this, R.string.exception_cases_msg_invalid_billing_token_title,
                            R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, true);
                } else {
                    // Falls back to the generic dialog without text when the error's string form
                    // is null; otherwise that string is shown.
                    if (error.toString() == null) {
                        DialogGenericError.show(MainActivity.this);
                    } else {
                        DialogGenericError.show(MainActivity.this, error.toString());
                    }
                }
            }

            @Override
            public void onComplete(AuthenticationErrorState authenticationErrorState)
            {

            }
        });
    }

    /**
     * Farewell dialog that back presses and outside taps cannot dismiss, so OK is the only way
     * out. OK calls ListenApp.instance().finish().
     */
    private void showAlertByePopup() {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(R.string.popup_bye_msg);
        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    ListenApp.instance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setCancelable(false);
        RNAlertDialog dialog = builder.createDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Requests the listed runtime permissions in one call with request code 1125.
     * onRequestPermissionsResult receives that code but does not check it.
     */
    public void getPermissions()
    {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACTIVITY_RECOGNITION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                1125
        );
    }

    /**
     * Whatever the request code or grant results, sends a peopleInitResult broadcast through
     * LocalBroadcastManager. That broadcast reaches only receivers registered in this app's
     * process, telling them the permission prompt has finished.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults );
        UiUtils.log(TAG, "onRequestPermissionsResult = " + requestCode );

        Intent intent = new Intent ("peopleInitResult");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Handles the phone_number extra of the intent that created the activity. Null and empty
     * values are ignored.
     */
    private void parseIntent() {
        UiUtils.log(TAG, "parseIntent()");
        if (getIntent().hasExtra("phone_number")) {
            String phoneNumber = getIntent().getStringExtra("phone_number");
            if (!TextUtils.isEmpty(phoneNumber)) {
                showPeopleDetailRequestForCallPopup(phoneNumber);
            }
        }
    }

    /**
     * Uses the same two-step lookup as showPeopleDetailIfRequest: an exact match through
     * findSlotIndexByPhoneNumber, then the ten-digit comparison. Nothing happens when both return
     * -1, and exceptions are printed and swallowed.
     */
    private void showPeopleDetailRequestForCallPopup(String phoneNumber) {
        if (phoneNumber == null) {
            return;
        }

        try
        {
            ISlotList slotList = ListenApp.instance().slotManager().getSlots();
            int targetSlotIndex = slotList.findSlotIndexByPhoneNumber(phoneNumber);
            if (targetSlotIndex == -1) {
                targetSlotIndex = findSlotForPhoneNumberUsing10DigitCompare(slotList, phoneNumber);
                if (targetSlotIndex == -1) {
                    // Do nothing
                } else {
                    PeopleDetailActivity.showDetail(this, targetSlotIndex);
                }
            } else {
                PeopleDetailActivity.showDetail(this, targetSlotIndex);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scans the slots in order and returns the index of the first slot whose assigned person's
     * number gives the same PhoneUtil.getLast10Digit result as phoneNumber, or -1 if none does.
     * Null slots, empty slots, slots without a person and stored numbers whose digit result is
     * null are skipped. If phoneNumber's own result is null, no non-null stored value equals it,
     * so the scan returns -1.
     */
    private int findSlotForPhoneNumberUsing10DigitCompare(ISlotList slotList, String phoneNumber) {
        if (slotList == null) {
            return -1;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            return -1;
        }

        String last10Digit = PhoneUtil.getLast10Digit(phoneNumber);

        int slotCount = slotList.getSlotCount();
        for (int i = 0; i < slotCount; i++) {
            ISlot currentSlot = slotList.getSlot(i);
            if (currentSlot == null) {
                continue;
            }

            if (currentSlot.isEmpty()) {
                continue;
            }

            IPeople people = currentSlot.getAssignedPeople();
            if (people == null) {
                continue;
            }

            String currentPhoneNumber = people.getPhoneNumber();
            String stored10Digit = PhoneUtil.getLast10Digit(currentPhoneNumber);
            if (stored10Digit == null) {
                continue;
            }

            if (!stored10Digit.equals(last10Digit)) {
                continue;
            }

            return i;
        }

        return -1;
    }

    /**
     * The order matters. The observer is re-registered first so the status button follows changes,
     * then a page is chosen from pending flags, then a new auth-refresh timer is started.
     */
    @Override
    public void onResume()
    {
        UiUtils.log(TAG, "onResume()");
        super.onResume();

        initObserver();

        setPageIndex();

        refreshAuthStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * Chooses the page to show on resume from one-shot preference flags. Each flag is cleared as
     * it is read, and later checks overwrite earlier ones, so the last flag found set wins. A
     * result of -1 means the current page stays.
     */
    private void setPageIndex()
    {
        int pageIdxToMove = -1;

        UiUtils.log(TAG, "setPageIndex() #1 pageIdxToMove = " + pageIdxToMove);

        // MAIN PAGE
        if (ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.getValue(false)) {
            ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.setValue(false);
            pageIdxToMove = ViewPagerAdapter.PAGE_STATUS_LOCATION;
        }

        if (ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_CREATE.getValue(false)) {
            ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_CREATE.setValue(false);
            pageIdxToMove = ViewPagerAdapter.PAGE_CREATE;
        }

        if(ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_MUSIC.getValue(false)) {
            ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_MUSIC.setValue(false);
            ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
            // Both store flags choose PAGE_STORE. They differ only in the value written to
            // STORE_ACTIVITY_STATUS_CACHE: false for music, true for status.
            pageIdxToMove = ViewPagerAdapter.PAGE_STORE; // Music
        }

        if(ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_STATUS.getValue(false)) {
            ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_STATUS.setValue(false);
            ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(true);
            pageIdxToMove = ViewPagerAdapter.PAGE_STORE; // Status
        }

        if (ListenAppConfig.Preference.PURCHASE_MOVE_TO_PEOPLE.getValue(false)) {
            ListenAppConfig.Preference.PURCHASE_MOVE_TO_PEOPLE.setValue(false);
            pageIdxToMove = ViewPagerAdapter.PAGE_PEOPLE;
        }

        // Example: if MOVE_TO_LOCATION and PURCHASE_MOVE_TO_STATUS are both set, pageIdxToMove
        // goes to 4 and then to 1, ends on PAGE_STATUS_MANUAL_PLAY, and both flags are cleared.
        if (ListenAppConfig.Preference.PURCHASE_MOVE_TO_STATUS.getValue(false)) {
            ListenAppConfig.Preference.PURCHASE_MOVE_TO_STATUS.setValue(false);
            pageIdxToMove = ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY;
        }

        UiUtils.log(TAG, "setPageIndex() #2 pageIdxToMove = " + pageIdxToMove);

        // Runs only on the first resume after onCreate and overrides the flags above. With no
        // active status, the saved default side-menu title chooses the page. With an active
        // status, the status service is started and the page for that status type is shown.
        if (ListenAppConfig.Preference.ON_RESUME_FIRST_TIME.getValue()) {
            ListenAppConfig.Preference.ON_RESUME_FIRST_TIME.setValue(false);

            if (ListenApp.instance().statusManager().getActiveStatus() == null) {
                // Titles are compared ignoring case against the same strings the side menu saves.
                // The music title maps to PAGE_PEOPLE, matching side-menu position 0, and any
                // other saved text goes to PAGE_STORE.
                if (ListenAppConfig.Preference.ON_DEFAULT_MAIN_ACTIVITY.getValue().equalsIgnoreCase(getString(R.string.main_side_menu_title_music))) {
                    pageIdxToMove = ViewPagerAdapter.PAGE_PEOPLE;
                } else if (ListenAppConfig.Preference.ON_DEFAULT_MAIN_ACTIVITY.getValue().equalsIgnoreCase(getString(R.string.main_side_menu_title_status))) {
                    pageIdxToMove = ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY;
                } else if (ListenAppConfig.Preference.ON_DEFAULT_MAIN_ACTIVITY.getValue().equalsIgnoreCase(getString(R.string.main_side_menu_title_create))) {
                    pageIdxToMove = ViewPagerAdapter.PAGE_CREATE;
                } else if (ListenAppConfig.Preference.ON_DEFAULT_MAIN_ACTIVITY.getValue().equalsIgnoreCase(getString(R.string.main_side_menu_title_drive))) {
                    pageIdxToMove = ViewPagerAdapter.PAGE_DRIVE;
                } else if (ListenAppConfig.Preference.ON_DEFAULT_MAIN_ACTIVITY.getValue().equalsIgnoreCase(getString(R.string.main_side_menu_title_store))) {
                    ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
                    pageIdxToMove = ViewPagerAdapter.PAGE_STORE;
                } else {
                    pageIdxToMove = ViewPagerAdapter.PAGE_STORE;
                }
            } else {
                ListenStatusService.startListenStatusService(ListenApp.instance().context());
                StatusType activeStatusType = ListenApp.instance().statusManager().getActiveStatus().getStatusType();
                // The status button's click handler uses the same type-to-page mapping. Manual and
                // any other type go to the manual page.
                switch (activeStatusType) {
                    case Calendar:
                        pageIdxToMove = ViewPagerAdapter.PAGE_STATUS_CALENDAR_PLAY;
                        break;

                    case Location:
                        pageIdxToMove = ViewPagerAdapter.PAGE_STATUS_LOCATION;
                        break;

                    case Recurring:
                        pageIdxToMove = ViewPagerAdapter.PAGE_STATUS_RECURRING;
                        break;

                    case Drive:
                        pageIdxToMove = ViewPagerAdapter.PAGE_DRIVE;
                        break;

                    case Manual:
                    default:
                        pageIdxToMove = ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY;
                        break;
                }
            }
        }

        UiUtils.log(TAG, "setPageIndex() #3 pageIdxToMove = " + pageIdxToMove);

        // Widget Move to Specific Page
        if (ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_STATUS.getValue(false) ||
                ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_DRIVE.getValue(false) ||
                ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_PEOPLE.getValue(false)) {

            // Widget requests override every choice above. Only the first widget flag found set is
            // handled and cleared on each resume; if two were set, the other stays true and takes
            // effect on the next resume.
            if (ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_STATUS.getValue(false)) {
                ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_STATUS.setValue(false);
                pageIdxToMove = ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY;
            } else if (ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_DRIVE.getValue(false)) {
                ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_DRIVE.setValue(false);
                pageIdxToMove = ViewPagerAdapter.PAGE_DRIVE;
            } else if (ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_PEOPLE.getValue(false)) {
                ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_PEOPLE.setValue(false);
                pageIdxToMove = ViewPagerAdapter.PAGE_PEOPLE;
            }
        }

        UiUtils.log(TAG, "setPageIndex() #4 pageIdxToMove = " + pageIdxToMove);

        // Move to Page
        if (pageIdxToMove >= 0) {
            // Jumps directly without scrolling through the pages in between. setPageIndex also
            // ignores a request for the page already shown.
            setPageIndexNoAnimation(pageIdxToMove);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        UiUtils.log(TAG, "onStart()");
        // Clears the background marker that onStop may have set.
        if (mIsAppWentToBg) {
            mIsAppWentToBg = false;
        }
        super.onStart();
    }

    /**
     * Whenever the activity leaves the screen, stops any preview playback and closes the preview
     * play count manager. mIsAppWentToBg is set only if the window had already lost focus, as
     * recorded by onWindowFocusChanged.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        SimpleMediaPayer.stop();

        if (!mIsWindowFocused)
            mIsAppWentToBg = true;

        ListenApp.instance().getPreviewPlayCountManager().close();
    }

    /**
     * Listener used only by the overlay view while the side menu is open. Lifting a finger or
     * swiping left closes the menu; the other callbacks only log, and onDown and onScroll return
     * false.
     */
    private void initGestureDetector() {
        mGestureDetector2 = new GestureDetector2(this, new GestureDetector2.SimpleOnGestureListener2() {
            @Override
            public boolean onDown(MotionEvent event) {
                UiUtils.log(TAG, "onDown()");
                return false;
            }

            @Override
            public void onUp(MotionEvent e) {
                UiUtils.log(TAG, "onUp()");
                if (mIsSideNavMenuDisplayed) {
                    hideSideNavMenu();
                }
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onSwipeToRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                UiUtils.log(TAG, "onSwipeToRight()");
            }

            @Override
            public void onSwipeToLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                UiUtils.log(TAG, "onSwipeToLeft()");

                if (mIsSideNavMenuDisplayed) {
                    hideSideNavMenu();
                }
            }
        });
    }

    /**
     * Shows at most one popup per call. The update notice comes first if it is needed and this
     * activity instance has not shown it yet; otherwise the studio feature introduction is shown
     * until its do-not-show flag is saved.
     */
    private void showPopupWnd() {
        UiUtils.log(TAG, "showPopupWnd()");
        if (!mIsShownLatestAppVersionNotice) {
            if (showLatestAppVersionNotice()) {
                UiUtils.log(TAG, "showLatestAppVersionNotice() Shown");
                mIsShownLatestAppVersionNotice = true;
                return;
            }
        }

        if (!ListenAppConfig.Preference.SHOW_STUDIO_FEATURE_POPUP_DONE.getValue(false)) {
            showIntroduceStudioFeaturePopup();
            return;
        }
    }

    /**
     * Returns true when it displays the recommended-update dialog. The Runnable handed to
     * DialogUpdateApp saves the latest build as noticed, after which
     * needToShowLatestAppVersionNotice returns false for that build.
     */
    private boolean showLatestAppVersionNotice() {
        if (needToShowLatestAppVersionNotice()) {
            DialogUpdateApp.recommendedUpdate(this, new Runnable() {
                @Override
                public void run() {
                    saveNoticedLatestAppVersion();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a custom dialog without a title on a transparent background. Tapping the footer
     * toggles the selected state of the checkbox image. Close and Done save
     * SHOW_STUDIO_FEATURE_POPUP_DONE only when the checkbox is selected, which stops showPopupWnd
     * from showing this dialog again. Because the dialog is cancelable, back still closes it, but
     * nothing is saved that way.
     */
    private void showIntroduceStudioFeaturePopup()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_introduce_studio_feature_popup, null);

        final Button btnClose = (Button)dialogView.findViewById(R.id.btnClose);
        final Button btnDone = (Button)dialogView.findViewById(R.id.btnDone);
        final ViewGroup rlFooter = (ViewGroup)dialogView.findViewById(R.id.rlFooter);
        final ImageView ivDoNotShowCheckbox = (ImageView)dialogView.findViewById(R.id.ivDoNotShowCheckbox);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ivDoNotShowCheckbox.isSelected()) {
                    ListenAppConfig.Preference.SHOW_STUDIO_FEATURE_POPUP_DONE.setValue(true);
                }
                dialog.dismiss();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ivDoNotShowCheckbox.isSelected()) {
                    ListenAppConfig.Preference.SHOW_STUDIO_FEATURE_POPUP_DONE.setValue(true);
                }
                dialog.dismiss();
            }
        });

        rlFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivDoNotShowCheckbox.isSelected()) {
                    ivDoNotShowCheckbox.setSelected(false);
                } else {
                    ivDoNotShowCheckbox.setSelected(true);
                }
            }
        });

        dialog.setCancelable(true);
        dialog.setContentView(dialogView);
        dialog.show();

        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Builds a dialog that cannot be cancelled, warning that the free trial is ending. Agree sends
     * consent through setMrcConsented and Cancel only closes the dialog. Without an account,
     * nothing is shown.
     */
    private void showPopupToNotifyFeeTrialExpiration(long expiresInDay)
    {
        IAccount account = ListenApp.instance().getAccount();
        if (account == null) {
            return;
        }

        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
        builder.setTitle(R.string.popup_free_trial_expiration_title);

        String currencySymbol = IntroUtils.getCurrencySymbol(account.getBillingPlanCurrency());
        // The price is the currency symbol for the plan's currency followed by the plan price
        // converted to a string.
        String price = currencySymbol + ListenApp.instance().getAccount().getBillingPlanPrice();

        String daysLeft = String.valueOf(expiresInDay);
        String expireDate;
        // The days string is built like this: 1 gives 1 plus the singular day word, 0 gives the
        // today string, and any other count, such as 5, gives the number plus the plural word.
        if (daysLeft.equals("1")) {
            expireDate = daysLeft + " " + getString(R.string.common_string_day);
        } else if (daysLeft.equals("0")) {
            expireDate = getString(R.string.common_string_today);
        } else {
            expireDate = daysLeft + " " + getString(R.string.common_string_days);
        }

        String message = String.format(getString(R.string.popup_free_trial_expiration_msg), expireDate, price);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.common_btn_agree_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ListenApp.instance().authentication().setMrcConsented(new IAuthenticationCallback() {
                    @Override
                    public void onComplete(AuthenticationError error) {
                        if (error == AuthenticationError.NONE) {
                            // Success
                        }
                    }

                    @Override
                    public void onComplete(AuthenticationErrorState authenticationErrorState)
                    {

                    }
                });
            }
        });

        builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setCancelable(false);
        RNAlertDialog dlg = builder.createDialog();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Notice dialog with a custom view that holds a do-not-show checkbox. Tapping either the
     * checkbox or the message image toggles it. Both buttons save DO_NOT_SHOW_UPGRADE_POPUP when
     * the box is checked and do nothing else in this code.
     */
    private void showUpgradePopupNoti()
    {
        UiUtils.log(TAG, "showUpgradePopupNoti()");
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
        builder.setTitle(R.string.notice_title);

        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.layout_upgrade_popup, null);
        final ImageView ivCheckbox = (ImageView) view.findViewById(R.id.ivCheckbox);

        ivCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ivCheckbox.setSelected(!ivCheckbox.isSelected());
            }
        });

        view.findViewById(R.id.ivMsg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ivCheckbox.setSelected(!ivCheckbox.isSelected());
            }
        });

        builder.setView(view);
        builder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (ivCheckbox.isSelected()) {
                    ListenAppConfig.Preference.DO_NOT_SHOW_UPGRADE_POPUP.setValue(true);
                }
            }
        });

        builder.setNegativeButton(R.string.common_btn_no_thanks_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (ivCheckbox.isSelected()) {
                    ListenAppConfig.Preference.DO_NOT_SHOW_UPGRADE_POPUP.setValue(true);
                }
            }
        });

        builder.show();
    }

    /**
     * Saves the server's latest build number as the last noticed build. Does nothing when the
     * latest version is unknown.
     */
    private void saveNoticedLatestAppVersion() {
        LatestAppVersion latestAppVersion = ListenApp.instance().latestAppVersion();
        if (latestAppVersion == null) {
            return;
        }

        ListenAppConfig.Preference.LAST_NOTICED_LATEST_APP_VERSION.setValue(latestAppVersion.getBuild());
    }

    /**
     * Reads the last noticed build and returns 0 if the preference read throws.
     */
    private int getNoticedLatestAppVersion() {
        int lastNoticedLatestAppVersion = 0;

        try {
            lastNoticedLatestAppVersion = ListenAppConfig.Preference.LAST_NOTICED_LATEST_APP_VERSION.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastNoticedLatestAppVersion;
    }

    /**
     * Returns true only when a latest version is known, its build is above the installed
     * versionCode, and it differs from the last noticed build. Example: installed 120, latest 125,
     * noticed 0 gives true. Once 125 is saved it gives false until the server reports 126.
     */
    private boolean needToShowLatestAppVersionNotice() {
        LatestAppVersion latestAppVersion = ListenApp.instance().latestAppVersion();
        if (latestAppVersion == null) {
            return false;
        }

        if (latestAppVersion.getBuild() <= ListenApp.instance().versionCode()) {
            return false;
        }

        if (latestAppVersion.getBuild() == getNoticedLatestAppVersion()) {
            return false;
        }

        return true;
    }

    /**
     * Binds the header views and their click handlers, and sets mMainContent's layout width to the
     * full display width in pixels.
     */
    private void initLayoutAndSetWidth() {
        mMainContent = (RelativeLayout) findViewById(R.id.main_content);
        mSideNavMenu = (ScrollView) findViewById(R.id.side_nav_menu);

        int width = 0;
        Display display = getWindowManager().getDefaultDisplay();

        // Display.getSize is used when hasHoneycombMR2 reports the API level that added it. Older
        // releases fall back to the deprecated getWidth.
        if (CheckingBuildVersionUtils.hasHoneycombMR2()) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMainContent
                .getLayoutParams();
        layoutParams.width = width;
        mMainContent.setLayoutParams(layoutParams);

        final ImageButton btnMenu = (ImageButton) findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSideNavMenu();
            }
        });

        mBtnAvailableCredits = (ImageButton) findViewById(R.id.btnAvailableCredits);

        mBtnStatus = (ImageButton) findViewById(R.id.btnStatus);
        mBtnSettings = (ImageButton) findViewById(R.id.btnSettings);

        // Show Available Credit Popup
        mBtnAvailableCredits.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showAvailableCreditsDialog();
            }
        });

        // Sets the initial visibility only. Later changes come from the observer registered in
        // initObserver.
        if( ListenApp.instance().statusManager().getActiveStatus() == null)
        {
            mBtnStatus.setVisibility(View.GONE);
        }else
            mBtnStatus.setVisibility(View.VISIBLE);

        mBtnStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reads the active status when tapped; the button is visible only while a status
                // exists. The type selects the page the same way the first-resume logic in
                // setPageIndex() does.
                StatusType activeStatusType = ListenApp.instance().statusManager().getActiveStatus().getStatusType();
                switch (activeStatusType) {
                    case Calendar:
                        setPageIndexNoAnimation(ViewPagerAdapter.PAGE_STATUS_CALENDAR_PLAY);
                        break;

                    case Location:
                        setPageIndexNoAnimation(ViewPagerAdapter.PAGE_STATUS_LOCATION);
                        break;

                    case Recurring:
                        setPageIndexNoAnimation(ViewPagerAdapter.PAGE_STATUS_RECURRING);
                        break;

                    case Drive:
                        setPageIndexNoAnimation(ViewPagerAdapter.PAGE_DRIVE);
                        break;

                    case Manual:
                    default:
                        setPageIndexNoAnimation(ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY);
                        break;
                }
            }
        });
        mBtnSettings.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the settings screen for the current page: tabs 0 to 3 of
                // StatusSettingFragmentActivity for the manual, calendar, recurring and location
                // pages, or drive settings for the drive page. Other pages do nothing here, and
                // setPageIndex hides the button on them.
                switch (mPageIndex) {
                    case ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY:
                        StatusSettingFragmentActivity.showStatusSettingActivity(getBaseContext(), 0);
                        break;
                    case ViewPagerAdapter.PAGE_STATUS_CALENDAR_PLAY:
                        StatusSettingFragmentActivity.showStatusSettingActivity(getBaseContext(), 1);
                        break;
                    case ViewPagerAdapter.PAGE_STATUS_RECURRING:
                        StatusSettingFragmentActivity.showStatusSettingActivity(getBaseContext(), 2);
                        break;
                    case ViewPagerAdapter.PAGE_STATUS_LOCATION:
                        StatusSettingFragmentActivity.showStatusSettingActivity(getBaseContext(), 3);
                        break;
                    case ViewPagerAdapter.PAGE_DRIVE:
                        DriveSettingsActivity.showDriveSettingActivity(getBaseContext());
                        break;
                }
            }
        });

        final ImageButton btnShop = (ImageButton) findViewById(R.id.btnShop);
        btnShop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                setPageIndex(ViewPagerAdapter.PAGE_STORE, true);
            }
        });

        final ImageButton btnShopSearch = (ImageButton) findViewById(R.id.btnShopSearch);
        btnShopSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iSearch = new Intent(MainActivity.this, SearchActivity.class);
                startActivity(iSearch);
            }
        });

        // When isRegionKorea() is true, the shop button is replaced by search from the start.
        // setPageIndex applies the same rule on every page change.
        if (UiUtils.isRegionKorea()) {
            btnShop.setVisibility(View.GONE);
            btnShopSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every toggle sends a Menu Access event before opening or closing, including the delayed
     * toggle that follows a side-menu choice.
     */
    public void toggleSideNavMenu() {
        GAUtils.sendEventToGA(this, "General", "Menu", "Access", null, null);
        if (mIsSideNavMenuDisplayed) {
            hideSideNavMenu();
        } else {
            showSideNavMenu();
        }
    }

    /**
     * Slides the menu in from one menu-width to the left over 300 ms. Requests made while any menu
     * animation runs are dropped, and mIsSideNavMenuDisplayed becomes true only at the end, so a
     * quick second toggle is ignored rather than reversing the slide midway. mSideNavWidth is set
     * in onWindowFocusChanged; before that it is 0 and the slide covers no distance.
     */
    private void showSideNavMenu() {
        if (mIsAnimationRunning) {
            return;
        }

        mIsAnimationRunning = true;

        mSideNavMenu.setVisibility(View.VISIBLE);
        TranslateAnimation ani = new TranslateAnimation(-mSideNavWidth, 0, 0, 0);
        ani.setInterpolator(new DecelerateInterpolator());
        ani.setDuration(ANIM_DURATION_TO_SHOW_SIDE_NAV);
        ani.setFillEnabled(true);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The touch overlay and the dimmed background appear when the slide starts, not
                // when it ends.
                addViewForGestureAndShowObscureView();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsAnimationRunning = false;
                mIsSideNavMenuDisplayed = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mSideNavMenu.startAnimation(ani);
    }

    /**
     * Adds a full-size view on top of the main content that consumes every touch and passes it to
     * mGestureDetector2. While the menu is open the content cannot be used, and a tap or a left
     * swipe closes the menu. The view is reused if it still exists.
     */
    private void addViewForGestureAndShowObscureView() {
        if (mViewForGesture == null) {
            mViewForGesture = new View(this);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            mViewForGesture.setLayoutParams(layoutParams);
        }

        mMainContent.addView(mViewForGesture);
        mViewForGesture.bringToFront();
        mViewForGesture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mGestureDetector2 != null) {
                    mGestureDetector2.onTouchEvent(motionEvent);
                }

                return true;
            }
        });

        // Obscure Background
        View obscureView = findViewById(R.id.background_obscure);
        obscureView.setVisibility(View.VISIBLE);

        // Animation for Obscure Background
        AlphaAnimation ani = new AlphaAnimation(0, 1);
        // The dimmed background fades in over twice the menu duration, 600 ms.
        ani.setInterpolator(new DecelerateInterpolator());
        ani.setDuration(ANIM_DURATION_TO_SHOW_SIDE_NAV * 2);
        ani.setFillEnabled(true);
        obscureView.startAnimation(ani);
    }

    /**
     * Slides the menu back out to the left. The overlay and dimming are removed when the slide
     * starts, so the content responds to touches right away. When it ends, the menu becomes GONE
     * and the displayed flag becomes false. Requests are also dropped while another menu animation
     * runs.
     */
    private void hideSideNavMenu() {
        if (mIsAnimationRunning) {
            return;
        }

        mIsAnimationRunning = true;

        TranslateAnimation ani = new TranslateAnimation(0, -mSideNavWidth, 0, 0);
        ani.setInterpolator(new DecelerateInterpolator());
        ani.setDuration(ANIM_DURATION_TO_SHOW_SIDE_NAV);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                removeViewForGestureAndObscureView();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsAnimationRunning = false;
                mIsSideNavMenuDisplayed = false;
                mSideNavMenu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mSideNavMenu.startAnimation(ani);
    }

    /**
     * A second call finds mViewForGesture null and returns early.
     */
    private void removeViewForGestureAndObscureView() {
        if (mViewForGesture == null) {
            return;
        }

        // Gesture for Right/Left Swipe
        mMainContent.removeView(mViewForGesture);
        // Nulling the field makes the next opening build a fresh overlay view.
        mViewForGesture = null;

        // Obscure Background
        View obscureView = findViewById(R.id.background_obscure);
        obscureView.setVisibility(View.GONE);
    }

    /**
     * Builds a new credits dialog on every tap and keeps it in mAvailableCreditsDialog so the
     * inner listeners can dismiss it. It shows the remaining credit and the account's unsubscribe
     * schedule as the next credit date. Tapping the background, Close or Credit History dismisses
     * it; Credit History first opens the history screen.
     */
    private void showAvailableCreditsDialog()
    {
        mAvailableCreditsDialog = new Dialog(this, R.style.SimplePopupDialog);
        mAvailableCreditsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAvailableCreditsDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        View availableCreditsDialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_available_credits, null);
        mAvailableCreditsDialog.setCancelable(true);
        mAvailableCreditsDialog.setContentView(availableCreditsDialogView);
        mAvailableCreditsDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dlg) {}
        });

        ViewGroup rlBg = (ViewGroup) availableCreditsDialogView.findViewById(R.id.rlBg);
        rlBg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                mAvailableCreditsDialog.dismiss();
            }
        });

        TextView tvAvailableCredit = (TextView) availableCreditsDialogView.findViewById(R.id.tvAvailableCredit);
        TextView tvNextCredit = (TextView) availableCreditsDialogView.findViewById(R.id.tvNextCreditAvailable);

        Date unsubscribeDate = ListenApp.instance().getAccount().getUnsubscribeSchedule();
        // The pattern gives a three-letter month, a two-digit day and a four-digit year in the
        // device's default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
        String unsubscribeDateStr = simpleDateFormat.format(unsubscribeDate);
        tvNextCredit.setText(unsubscribeDateStr);

        tvAvailableCredit.setText(String.valueOf(ListenApp.instance().getAccount().getRemainingCredit()));

        Button btnClose = (Button) availableCreditsDialogView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                mAvailableCreditsDialog.dismiss();
            }
        });

        Button btnCreditHistory = (Button) availableCreditsDialogView.findViewById(R.id.btnCreditHistory);
        btnCreditHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MainActivity.this, CreditsHistoryActivity.class);
                startActivity(intent);
                mAvailableCreditsDialog.dismiss();
            }
        });

        mAvailableCreditsDialog.show();
    }

    /**
     * Builds both side-menu lists. In the first list, positions 0 and 1 map directly to pager
     * pages and later positions add 3, so create (2) goes to page 5, drive (3) to 6 and store (4)
     * to 7. Each list's height is fixed at 50 dp per row, so all rows show inside the scrolling
     * menu.
     */
    private void initSideNavMenu() {
        // Music, Status... Make it default
        ArrayList<SideMenuItem> sideMenuItems = new ArrayList<SideMenuItem>();
        // The item order must match that mapping and the titles that setPageIndex() compares
        // against ON_DEFAULT_MAIN_ACTIVITY.
        sideMenuItems.add(new SideMenuItem(R.drawable.icon_slide_menu_01_new, getString(R.string.main_side_menu_title_music), getString(R.string.main_status_menu_make_it_default)));
        sideMenuItems.add(new SideMenuItem(R.drawable.icon_slide_menu_02_new, getString(R.string.main_side_menu_title_status), getString(R.string.main_status_menu_make_it_default)));
        sideMenuItems.add(new SideMenuItem(R.drawable.icon_slide_menu_03_new, getString(R.string.main_side_menu_title_create), getString(R.string.main_status_menu_make_it_default)));
        sideMenuItems.add(new SideMenuItem(R.drawable.icon_slide_menu_04_new, getString(R.string.main_side_menu_title_drive), getString(R.string.main_status_menu_make_it_default)));
        sideMenuItems.add(new SideMenuItem(R.drawable.icon_slide_menu_05_new, getString(R.string.main_side_menu_title_store), getString(R.string.main_status_menu_make_it_default)));
        mLvSideMenu = (ListView) findViewById(R.id.lvSideMenu);

        SideMenuListAdapter sideMenuListAdapter = new SideMenuListAdapter(sideMenuItems);
        mLvSideMenu.setAdapter(sideMenuListAdapter);
        mLvSideMenu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int clickedViewPosition, long l) {

                SideMenuItem clickedMenuItem = (SideMenuItem) adapterView.getAdapter().getItem(clickedViewPosition);
                if (clickedMenuItem == null) {
                    return;
                }

                // The clicked title becomes the saved default page, which the first-resume logic
                // uses after the next onCreate.
                ListenAppConfig.Preference.ON_DEFAULT_MAIN_ACTIVITY.setValue(clickedMenuItem.mTextTitle);
                clickedMenuItem.mTextDefault = getString(R.string.main_status_menu_default);

                // Position 1 opens the manual status page, and position 4 opens the store page 7.
                // The toggle that closes the menu is then posted through the list view and runs on
                // the UI thread 250 ms after the click.
                if (clickedViewPosition <= 1) {
                    setPageIndexNoAnimation(clickedViewPosition);
                } else {
                    setPageIndexNoAnimation(clickedViewPosition + 3);
                }

                // Close Side Nav Menu with Delay
                mLvSideMenu.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleSideNavMenu();
                    }
                }, ANIM_DELAY_FOR_NEXT);
            }
        });

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLvSideMenu.getLayoutParams();
        // Example: 5 rows give 250 dp, converted to pixels for the device's screen density.
        layoutParams.height = UiUtils.dipsToPixels(this, 50 * sideMenuItems.size());
        mLvSideMenu.setLayoutParams(layoutParams);

        // Search, My Library... Drive Settings
        ArrayList<SideMenuItem2> sideMenu2Items = new ArrayList<SideMenuItem2>();
        sideMenu2Items.add(new SideMenuItem2(R.drawable.icon_slide_menu_04_search, getString(R.string.main_side_menu_title_search)));
        sideMenu2Items.add(new SideMenuItem2(R.drawable.icon_slide_menu_05_my_library, getString(R.string.main_side_menu_title_my_library)));
        sideMenu2Items.add(new SideMenuItem2(R.drawable.icon_slide_menu_06_status_setting, getString(R.string.main_side_menu_title_status_setting)));
        sideMenu2Items.add(new SideMenuItem2(R.drawable.icon_slide_menu_11_drive_setting, getString(R.string.main_side_menu_title_drive_setting)));
        sideMenu2Items.add(new SideMenuItem2(R.drawable.icon_slide_menu_10_auto_holiday, getString(R.string.main_side_menu_title_auto_holiday)));
        sideMenu2Items.add(new SideMenuItem2(R.drawable.icon_slide_menu_07_accounts, getString(R.string.main_side_menu_title_accounts)));
        sideMenu2Items.add(new SideMenuItem2(R.drawable.icon_slide_menu_08_setting, getString(R.string.main_side_menu_title_setting)));
        sideMenu2Items.add(new SideMenuItem2(R.drawable.icon_slide_menu_09_help, getString(R.string.main_side_menu_title_help)));
        ListView lvSideMenu2 = (ListView) findViewById(R.id.lvSideMenu2);
        lvSideMenu2.setAdapter(new SideMenuList2Adapter(sideMenu2Items));
        lvSideMenu2.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int clickedViewPosition, long l) {

                SideMenuItem2 clickedMenuItem = (SideMenuItem2) adapterView.getAdapter().getItem(clickedViewPosition);
                if (clickedMenuItem == null) {
                    return;
                }

                Intent intent = null;
                // Rows are told apart by their icon id, which is unique per row. Only help passes
                // a callback, and every choice closes the menu afterwards.
                switch (clickedMenuItem.mThumbnailId) {
                    case R.drawable.icon_slide_menu_04_search:
                        intent = new Intent(MainActivity.this, SearchActivity.class);
                        break;

                    case R.drawable.icon_slide_menu_05_my_library:
                        intent = new Intent(MainActivity.this, MyLibraryActivity.class);
                        break;

                    case R.drawable.icon_slide_menu_06_status_setting:
                        intent = new Intent(MainActivity.this, StatusSettingFragmentActivity.class);
                        break;

                    case R.drawable.icon_slide_menu_11_drive_setting:
                        intent = new Intent(MainActivity.this, DriveSettingsActivity.class);
                        break;

                    case R.drawable.icon_slide_menu_10_auto_holiday:
                        intent = new Intent(MainActivity.this, AutoHolidayActivity.class);
                        break;

                    case R.drawable.icon_slide_menu_07_accounts:
                        intent = new Intent(MainActivity.this, AccountsActivity.class);
                        break;

                    case R.drawable.icon_slide_menu_08_setting:
                        intent = new Intent(MainActivity.this, SettingsActivity.class);
                        break;

                    case R.drawable.icon_slide_menu_09_help:
                        HelpActivity.viewHelp(MainActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                hideSideNavMenu();
                            }
                        });
                        break;
                }

                if (intent != null) {
                    startActivity(intent);
                }

                hideSideNavMenu();
            }
        });

        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) lvSideMenu2.getLayoutParams();
        // Example: 8 rows give 400 dp.
        layoutParams2.height = UiUtils.dipsToPixels(this, 50 * sideMenu2Items.size());
        lvSideMenu2.setLayoutParams(layoutParams2);
    }

    /**
     * Setting the offscreen limit to PAGE_COUNT keeps all eight pages alive, and swipes are routed
     * into setPageIndex. Programmatic jumps also trigger onPageSelected, but setPageIndex sets
     * mPageIndex before calling setCurrentItem, so that second call hits its same-index check and
     * returns.
     */
    private void initViewPager() {
        final ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager = (ListenViewPager) findViewById(R.id.viewPager);
        mViewPager.setDrawingCacheEnabled(false);
        mViewPager.setAdapter(viewPagerAdapter);
        mViewPager.setOffscreenPageLimit(ViewPagerAdapter.PAGE_COUNT);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                UiUtils.log(TAG, "onPageSelected position = " + i);
                setPageIndex(i, true);
            }
        });

        // Cleared before the first page is shown. Afterwards, setPageIndex() sets it to true only
        // through the store-for-status flag.
        ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
        // mPageIndex starts at -1, so this first call passes the guard and shows the people page.
        setPageIndex(ViewPagerAdapter.PAGE_PEOPLE, true);
    }

    /**
     * Five icon tabs. A tap maps its index to a pager page with the same rule as the side menu, so
     * tab 4 opens page 7 and tab 1 opens the manual status page.
     */
    private void initPageScrollView() {
        pageScrollView = (IconPageScrollView)findViewById(R.id.scrollView);

        pageScrollView.addPage(IconPageScrollView.Page.create(R.string.tab_bar_menu_title_people, R.drawable.selector_btn_tab_bar_menu_01));
        pageScrollView.addPage(IconPageScrollView.Page.create(R.string.tab_bar_menu_title_status, R.drawable.selector_btn_tab_bar_menu_02));
        pageScrollView.addPage(IconPageScrollView.Page.create(R.string.tab_bar_menu_title_create, R.drawable.selector_btn_tab_bar_menu_03));
        pageScrollView.addPage(IconPageScrollView.Page.create(R.string.tab_bar_menu_title_drive, R.drawable.selector_btn_tab_bar_menu_04));
        pageScrollView.addPage(IconPageScrollView.Page.create(R.string.tab_bar_menu_title_store, R.drawable.selector_btn_tab_bar_menu_05));
        pageScrollView.selectPage(0);

        pageScrollView.setOnListener(new IconPageScrollView.onPageScrollViewListener() {
            @Override
            public void onPageChanged(int pageIndex) {
                if (pageIndex <= 1) {
                    setPageIndexNoAnimation(pageIndex);
                } else {
                    setPageIndexNoAnimation(pageIndex + 3);
                }
            }
        });
    }

    /**
     * Four text sub-tabs for the status pages. Sub-tab i opens page i + 1; for example, sub-tab 3
     * opens location page 4. The strip stays collapsed until a status page is selected.
     */
    private void initPageScrollStatusView() {
        pageScrollStatusView = (PageScrollView)findViewById(R.id.scrollStatusView);
        pageScrollStatusView.setLayoutResId(R.layout.layout_page_item_small);

        pageScrollStatusView.addPage(PageScrollView.Page.create(R.string.main_status_menu_manual_plan));
        pageScrollStatusView.addPage(PageScrollView.Page.create(R.string.main_status_menu_calendar_plan));
        pageScrollStatusView.addPage(PageScrollView.Page.create(R.string.main_status_menu_recurring));
        pageScrollStatusView.addPage(PageScrollView.Page.create(R.string.main_status_menu_location));

        pageScrollStatusView.setOnListener(new PageScrollView.onPageScrollViewListener() {
            @Override
            public void onPageChanged(int pageIndex) {
                setPageIndexNoAnimation(pageIndex + 1);
            }
        });

        hidePageScrollStatusView();
    }

    /**
     * Main page switch. Returns early when the pager is missing, the index is outside 0 to 7, or
     * the page is already shown. Otherwise it stops preview playback, moves the pager, writes
     * per-page preferences, updates both tab strips, sends a GAUtils event for people, store and
     * status pages, and sets header button visibility. It uses mBtnSettings and the shop buttons,
     * so initLayoutAndSetWidth must run before the first call.
     */
    private void setPageIndex(int pageIndex, boolean smoothScroll) {
        UiUtils.log(TAG, "setPageIndex() New pageIndex = " + pageIndex + " Prev pageIndex = " + mPageIndex);

        if (mViewPager == null || pageIndex < 0 || pageIndex == mPageIndex || pageIndex >= ViewPagerAdapter.PAGE_COUNT) {
            return;
        }

        SimpleMediaPayer.stop();

        // Set before setCurrentItem so the onPageSelected callback it triggers sees an equal index
        // and returns.
        mPageIndex = pageIndex;
        mViewPager.setPagingEnabled(true);
        mViewPager.setCurrentItem(mPageIndex, smoothScroll);

        switch (pageIndex) {
            // The people, manual and drive pages set their matching MOVE_TO_* preference. Every
            // case except store also resets STORE_ACTIVITY_STATUS_CACHE to false, so the store
            // page keeps whatever cache value was written before reaching it.
            case ViewPagerAdapter.PAGE_PEOPLE:
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_MUSIC.setValue(true);
                ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.setValue(false);
                break;

            case ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY:
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_MANUAL.setValue(true);
                ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.setValue(false);
                break;

            case ViewPagerAdapter.PAGE_STATUS_CALENDAR_PLAY:
            case ViewPagerAdapter.PAGE_STATUS_RECURRING:
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.setValue(false);
                ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
                break;

            case ViewPagerAdapter.PAGE_STATUS_LOCATION:
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.setValue(true);
                ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.setValue(false);
                break;

            case ViewPagerAdapter.PAGE_DRIVE:
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_DRIVE.setValue(true);
                ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.setValue(false);
                break;

            case ViewPagerAdapter.PAGE_STORE:
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.setValue(false);
                break;

            default:
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_MUSIC.setValue(true);
                ListenAppConfig.Preference.STORE_ACTIVITY_STATUS_CACHE.setValue(false);
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_LOCATION.setValue(false);
                break;
        }

        Log.e("setPageIndex", "pageIndex = " + pageIndex);

        // Status pages select tab 1 and sub-tab pageIndex - 1; for example, calendar page 2
        // selects sub-tab 1. Other pages select tab pageIndex for 0 and 1 and pageIndex - 3
        // otherwise (store page 7 selects tab 4), and collapse the sub-tab strip.
        if (pageIndex == ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY ||
                pageIndex == ViewPagerAdapter.PAGE_STATUS_CALENDAR_PLAY ||
                pageIndex == ViewPagerAdapter.PAGE_STATUS_LOCATION ||
                pageIndex == ViewPagerAdapter.PAGE_STATUS_RECURRING) {
            showPageScrollStatusView();

            if (pageScrollView != null) {
                pageScrollView.selectPage(1);
            }

            if (pageScrollStatusView != null) {
                pageScrollStatusView.selectPage(pageIndex - 1);
            }
        } else {
            if (pageScrollView != null) {
                if (pageIndex <= 1) {
                    pageScrollView.selectPage(pageIndex);
                } else {
                    pageScrollView.selectPage(pageIndex - 3);
                }
            }
            hidePageScrollStatusView();
        }

        if (pageIndex == ViewPagerAdapter.PAGE_PEOPLE) {
            GAUtils.sendEventToGA(this, "People", "People", "Access", null, null);
        } else if (pageIndex == ViewPagerAdapter.PAGE_STORE) {
            GAUtils.sendEventToGA(this, "Shop", "Music", "Access", null, null);
        } else if (pageIndex == ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY  ||
                pageIndex == ViewPagerAdapter.PAGE_STATUS_CALENDAR_PLAY ||
                pageIndex == ViewPagerAdapter.PAGE_STATUS_LOCATION ||
                pageIndex == ViewPagerAdapter.PAGE_STATUS_RECURRING) {
            GAUtils.sendEventToGA(this, "Shop", "Status", "Access", null, null);
        }

        ImageButton btnShop = (ImageButton) findViewById(R.id.btnShop);
        ImageButton btnShopSearch = (ImageButton) findViewById(R.id.btnShopSearch);

        // Search shows only on the store page, except that isRegionKorea() keeps it visible on
        // every page. The shop button stays hidden either way.
        btnShop.setVisibility(View.GONE);
        if( mPageIndex == ViewPagerAdapter.PAGE_STORE )
        {
            btnShopSearch.setVisibility(View.VISIBLE);
        } else {
            btnShopSearch.setVisibility(View.GONE);
        }

        if (UiUtils.isRegionKorea()) {
            btnShopSearch.setVisibility(View.VISIBLE);
        }

        // Settings appears only on the pages for which its click handler in initLayoutAndSetWidth
        // opens a screen.
        if (mPageIndex == ViewPagerAdapter.PAGE_STATUS_MANUAL_PLAY ||
                mPageIndex == ViewPagerAdapter.PAGE_STATUS_CALENDAR_PLAY ||
                mPageIndex == ViewPagerAdapter.PAGE_STATUS_RECURRING ||
                mPageIndex == ViewPagerAdapter.PAGE_STATUS_LOCATION ||
                mPageIndex == ViewPagerAdapter.PAGE_DRIVE) {
            mBtnSettings.setVisibility(View.VISIBLE);
        } else {
            mBtnSettings.setVisibility(View.GONE);
        }

    }

    /**
     * Zero height plus INVISIBLE frees the strip's space in the layout; INVISIBLE alone would
     * leave an empty gap.
     */
    private void hidePageScrollStatusView() {
        if (pageScrollStatusView == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParam = pageScrollStatusView.getLayoutParams();
        layoutParam.height = 0;
        pageScrollStatusView.setLayoutParams(layoutParam);
        pageScrollStatusView.setVisibility(View.INVISIBLE);
    }

    private void showPageScrollStatusView() {
        if (pageScrollStatusView == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParam = pageScrollStatusView.getLayoutParams();
        // Restores the strip to 48 dp, converted to pixels.
        layoutParam.height = UiUtils.dipsToPixels(this, 48);
        pageScrollStatusView.setLayoutParams(layoutParam);
        pageScrollStatusView.setVisibility(View.VISIBLE);
    }

    private void setPageIndexNoAnimation(int pageIndex) {
        UiUtils.log(TAG, "setPageIndexNoAnimation() pageIndex = " + pageIndex);
        setPageIndex(pageIndex, false);
    }

    /**
     * Records focus for onStop's background check and reads the menu width here. By the time the
     * window gains focus the views have been laid out, while before layout getWidth returns 0.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mIsWindowFocused = hasFocus;

        if (mSideNavMenu != null) {
            mSideNavWidth = mSideNavMenu.getWidth();
        }

        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Back closes an open menu first. Otherwise the first press shows the close toast and sets
     * mBackKeyPressed for 2000 ms. A second press within that time, or while the toast is still
     * visible, dismisses the toast, closes the preview play count manager, calls
     * ListenApp.instance().finish() and then the default back handling.
     */
    @Override
    public void onBackPressed() {

        if (mIsSideNavMenuDisplayed) {
            toggleSideNavMenu();
        }
        else if (ToastMsgToCloseListen.getInstance().isShown()
                || mBackKeyPressed) {

            ToastMsgToCloseListen.getInstance().dismiss();

            ListenApp.instance().getPreviewPlayCountManager().close();

            ListenApp.instance().finish();
            super.onBackPressed();
        } else {
            ToastMsgToCloseListen.getInstance().show();

            // A new Handler created on the UI thread clears the flag after 2000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mBackKeyPressed = false;
                }
            }, 2000);

            mBackKeyPressed = true;
        }
    }

    /**
     * Row data for the first side-menu list. mTextTitle is also the value saved as the default
     * page.
     */
    private class SideMenuItem {

        int mThumbnailId;
        String mTextTitle;
        String mTextDefault;

        SideMenuItem(int thumbnailId, String titleText, String defaultText) {
            mThumbnailId = thumbnailId;
            mTextTitle = titleText;
            mTextDefault = defaultText;
        }
    }

    /**
     * Adapter for the first list. A row's label shows the default text when the saved default
     * title equals the row title ignoring case. When nothing is saved, the store title is used for
     * that comparison.
     */
    private class SideMenuListAdapter extends BaseAdapter {

        private ArrayList<SideMenuItem> mSideMenuItems;
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public SideMenuListAdapter(ArrayList<SideMenuItem> sideMenuItems) {
            mSideMenuItems = sideMenuItems;
        }

        @Override
        public int getCount() {
            return mSideMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mSideMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.layout_side_menu_list_item, parent, false);
            }

            ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            TextView tvDefaultRbtTitle = (TextView) view.findViewById(R.id.tvDefaultRbtTitle);

            // A null entry leaves the recycled row view unchanged.
            SideMenuItem itemProfile = mSideMenuItems.get(position);
            if (itemProfile == null) {
                return view;
            }

            ivThumbnail.setImageResource(itemProfile.mThumbnailId);
            tvTitle.setText(itemProfile.mTextTitle);

            String defaultTitle = ListenAppConfig.Preference.ON_DEFAULT_MAIN_ACTIVITY.getValue(getString(R.string.main_side_menu_title_store));
            if (defaultTitle.equalsIgnoreCase(itemProfile.mTextTitle)) {
                tvDefaultRbtTitle.setText(getString(R.string.main_status_menu_default));
            } else {
                tvDefaultRbtTitle.setText(R.string.main_status_menu_make_it_default);
            }

            // The click listener reads the position back from this tag, which is reset every time
            // the view is bound to a row.
            view.setTag(Integer.valueOf(position));
            // This row listener repeats the list's item-click work: it saves the default, changes
            // page and posts the delayed toggle. It also calls notifyDataSetChanged so every row
            // redraws its default label from the new preference.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int clickedViewPosition = Integer.parseInt(view.getTag().toString());

                    SideMenuItem clickedMenuItem = mSideMenuItems.get(clickedViewPosition);
                    if (clickedMenuItem == null) {
                        return;
                    }

                    ListenAppConfig.Preference.ON_DEFAULT_MAIN_ACTIVITY.setValue(clickedMenuItem.mTextTitle);
                    notifyDataSetChanged();

                    if (clickedViewPosition <= 1) {
                        setPageIndexNoAnimation(clickedViewPosition);
                    } else {
                        setPageIndexNoAnimation(clickedViewPosition + 3);
                    }

                    // Close Side Nav Menu with Delay
                    mLvSideMenu.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toggleSideNavMenu();
                        }
                    }, ANIM_DELAY_FOR_NEXT);
                }
            });

            return view;
        }
    }

    /**
     * Row data for the second side-menu list. The icon id also decides which screen the row opens.
     */
    private class SideMenuItem2 {

        int mThumbnailId;
        String mTextTitle;

        SideMenuItem2(int thumbnailId, String titleText) {
            mThumbnailId = thumbnailId;
            mTextTitle = titleText;
        }
    }

    /**
     * Adapter for the second list. Rows show an icon and a title, and each row's own click
     * listener repeats the icon-id routing from initSideNavMenu.
     */
    private class SideMenuList2Adapter extends BaseAdapter {

        private ArrayList<SideMenuItem2> mSideMenuItems;
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public SideMenuList2Adapter(ArrayList<SideMenuItem2> sideMenuItems) {
            mSideMenuItems = sideMenuItems;
        }

        @Override
        public int getCount() {
            return mSideMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mSideMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.layout_side_menu2_list_item, parent, false);
            }

            ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);

            SideMenuItem2 item = mSideMenuItems.get(position);
            if (item == null) {
                return view;
            }

            ivThumbnail.setImageResource(item.mThumbnailId);
            tvTitle.setText(item.mTextTitle);

            view.setTag(Integer.valueOf(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int clickedViewPosition = Integer.parseInt(view.getTag().toString());

                    SideMenuItem2 clickedMenuItem = mSideMenuItems.get(clickedViewPosition);
                    if (clickedMenuItem == null) {
                        return;
                    }

                    Intent intent = null;
                    switch (clickedMenuItem.mThumbnailId) {
                        case R.drawable.icon_slide_menu_04_search:
                            intent = new Intent(MainActivity.this, SearchActivity.class);
                            break;

                        case R.drawable.icon_slide_menu_05_my_library:
                            intent = new Intent(MainActivity.this, MyLibraryActivity.class);
                            break;

                        case R.drawable.icon_slide_menu_06_status_setting:
                            intent = new Intent(MainActivity.this, StatusSettingFragmentActivity.class);
                            break;

                        case R.drawable.icon_slide_menu_11_drive_setting:
                            intent = new Intent(MainActivity.this, DriveSettingsActivity.class);
                            break;

                        case R.drawable.icon_slide_menu_10_auto_holiday:
                            intent = new Intent(MainActivity.this, AutoHolidayActivity.class);
                            break;

                        case R.drawable.icon_slide_menu_07_accounts:
                            intent = new Intent(MainActivity.this, AccountsActivity.class);
                            break;

                        case R.drawable.icon_slide_menu_08_setting:
                            intent = new Intent(MainActivity.this, SettingsActivity.class);
                            break;

                        case R.drawable.icon_slide_menu_09_help:
                            HelpActivity.viewHelp(MainActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    hideSideNavMenu();
                                }
                            });
                            break;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    hideSideNavMenu();
                }
            });
            return view;
        }
    }

    /**
     * Returns mIsSideNavMenuDisplayed, which is false while the menu is still sliding in and stays
     * true until the hide animation ends.
     */
    public boolean getIsSideMenuOpen() {
        return mIsSideNavMenuDisplayed;
    }

    /**
     * Sends a Login event tagged ExistingUser or NewUser only when the launch intent carries the
     * first-start extra set to true.
     */
    private void reportEventToGA() {
        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_EXTRA_FIRST_START)) {
            boolean isFirstStart = intent.getBooleanExtra(INTENT_EXTRA_FIRST_START, false);
            if (isFirstStart) {
                if (ListenApp.instance().authentication().isExistingUser()) {
                    GAUtils.sendEventToGA(this, "General", "Listen", "Login", "ExistingUser", null);
                } else {
                    GAUtils.sendEventToGA(this, "General", "Listen", "Login", "NewUser", null);
                }
            }
        }
    }

    /**
     * Polls authentication status every 10 s, starting after 10 s, on the Timer's background
     * thread. Each tick first calls isNeededToRefreshAuthStatus and cancels its timer when that
     * returns false. mRefreshCountAuthStatus is shared by the timers each onResume starts, and
     * they stop once it reaches six.
     */
    private void refreshAuthStatus() {
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isNeededToRefreshAuthStatus()) {
                    timer.cancel();
                    return;
                }

                // The count is incremented before the null check, so a tick without an
                // authentication center still uses up one of the six.
                mRefreshCountAuthStatus++;

                IAuthenticationCenter authenticationCenter = ListenApp.instance().authentication();
                if (authenticationCenter == null) {
                    return;
                }

                authenticationCenter.refreshAuthStatus(new IAuthenticationCallback() {
                    @Override
                    public void onComplete(AuthenticationError error) {
                        ;
                    }

                    @Override
                    public void onComplete(AuthenticationErrorState authenticationErrorState)
                    {

                    }
                });
            }
        }, 10000, 10000);
    }

    /**
     * Polling continues only while fewer than six refreshes have run and the account's status is
     * Suspended or WaitingSubscription. Every other status, a missing account or a null status
     * stops it. Example: Suspended with a count of 5 gives true; with a count of 6 it gives false.
     */
    private boolean isNeededToRefreshAuthStatus() {
        int maxCount = 6;

        if (mRefreshCountAuthStatus >= maxCount) {
            return false;
        }

        IAccount account = ListenApp.instance().getAccount();
        if (account == null) {
            return false;
        }

        SubscriptionStatus subScriptionStatus = account.getSubscriptionStatus();
        if (subScriptionStatus == null) {
            return false;
        }

        switch (subScriptionStatus) {
            case Subscribed:
            case WaitingUnsubscription:
            case Unsubscribed:
            case Unknown:
                return false;

            case Suspended:
            case WaitingSubscription:
                return true;

            default:
                return false;
        }
    }

    /**
     * Creates the fragment for each of the eight page positions and keeps track of the attached
     * ones. Every navigation path in the activity uses these position constants, so their order
     * must match the side-menu and tab mapping rules.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page order: people, four status pages, create, drive, store. PAGE_COUNT is one past the
         * last index.
         */
        public static final int PAGE_PEOPLE = 0;
        public static final int PAGE_STATUS_MANUAL_PLAY = 1;
        public static final int PAGE_STATUS_CALENDAR_PLAY = 2;
        public static final int PAGE_STATUS_RECURRING = 3;
        public static final int PAGE_STATUS_LOCATION = 4;
        public static final int PAGE_CREATE = 5;
        public static final int PAGE_DRIVE = 6;
        public static final int PAGE_STORE = 7;
        public static final int PAGE_COUNT = 8;

        private static final int INITIAL_PAGE = PAGE_PEOPLE;

        /**
         * Maps each position to its currently attached fragment. Entries are added in
         * instantiateItem and removed in destroyItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for a position. The
         * people fragment receives mViewPager, which initViewPager assigns before setAdapter.
         * Unknown positions also get a people fragment.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_PEOPLE: {
                    FragmentPeople2 fragPeople = new FragmentPeople2();
                    fragPeople.setListenViewPager(mViewPager);
                    return fragPeople;
                }
                case PAGE_STATUS_MANUAL_PLAY:
                    return new FragmentStatus();
                case PAGE_STATUS_CALENDAR_PLAY:
                    return new FragmentStatusCalendar();
                case PAGE_STATUS_RECURRING:
                    return new FragmentRecurring();
                case PAGE_STATUS_LOCATION:
                    return new FragmentLocation();
                case PAGE_CREATE:
                    return new CreateGreetingCardFragment();
                case PAGE_DRIVE:
                    return new DriveFragment();
                case PAGE_STORE:
                    return new StoreFragment();

                default: {
                    FragmentPeople2 fragPeople = new FragmentPeople2();
                    fragPeople.setListenViewPager(mViewPager);
                    return fragPeople;
                }
            }
        }

        /**
         * Records the fragment the superclass returns, whether newly created or reattached, under
         * its position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removed before the superclass detaches it, so the map holds only attached fragments.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    /**
     * True only from the end of the show animation until the end of the hide animation.
     */
    private boolean mIsSideNavMenuDisplayed;
    private ScrollView mSideNavMenu;
    private ListView mLvSideMenu;
    private ImageButton mBtnAvailableCredits;
    /**
     * Menu width in pixels, read in onWindowFocusChanged and used as the slide distance.
     */
    private int mSideNavWidth;

    private ListenViewPager mViewPager;
    private ImageButton mBtnStatus;
    private ImageButton mBtnSettings;
    private IconPageScrollView pageScrollView;
    private PageScrollView pageScrollStatusView;
    /**
     * The current pager page, or -1 until initViewPager makes the first setPageIndex call.
     */
    private int mPageIndex = -1;
    /**
     * The most recent credits dialog, replaced each time the dialog is opened.
     */
    private Dialog mAvailableCreditsDialog;
    /**
     * Ensures the update notice is shown at most once per activity instance.
     */
    private boolean mIsShownLatestAppVersionNotice;
    /**
     * Shared by show and hide so that only one menu animation runs at a time.
     */
    private boolean mIsAnimationRunning;
    /**
     * Content container sized to the display width; the touch overlay is added to it.
     */
    private RelativeLayout mMainContent;
    private boolean mIsShownDefaultRbtSelectionActivity;
    private boolean mIsShownFreeTrialExpiration;
    /**
     * Touch overlay that exists only while the menu is open; null otherwise.
     */
    private View mViewForGesture;
    /**
     * Set in onStop when the window had no focus, and cleared in onStart.
     */
    private boolean mIsAppWentToBg = false;
    /**
     * Updated in onWindowFocusChanged and read in onStop.
     */
    private boolean mIsWindowFocused = false;
    /**
     * The latest observer created by initObserver, unregistered in onDestroy.
     */
    private IActiveStatusObserver mStatusObserver;
    /**
     * Menu slide duration in ms; the dimming fade takes twice as long.
     */
    private static final int ANIM_DURATION_TO_SHOW_SIDE_NAV = 300;
    /**
     * Delay in ms before a first-list choice toggles the menu closed.
     */
    private static final int ANIM_DELAY_FOR_NEXT = 250;
    /**
     * Extra key set by show and showSpecificMusicContent and read by reportEventToGA.
     */
    private static final String INTENT_EXTRA_FIRST_START = "intent_first_start";
    /**
     * Consent layout that initMigrationEulaLayout shows in place of mMainContent.
     */
    private ViewGroup mEulaLayout;

    /**
     * Number of auth refresh calls made by this instance; polling stops at six.
     */
    private int mRefreshCountAuthStatus;
}
