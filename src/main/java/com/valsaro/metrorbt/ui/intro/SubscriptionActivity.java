/*
 * Runs the subscription onboarding screen. One content view holds several panels, and the mLayout
 * value decides which one updateLayouts shows; mLayout is chosen from the authentication state
 * tag, the user type and stored preferences. The static show methods put the phone number, flags,
 * and the carrier and billing plans as JSON text into the launching Intent. onCreate first wires
 * each panel's listeners, then picks and renders the starting panel, and in the web-view flow
 * replaces that choice using a stored auth type. Click handlers move between panels by setting
 * mLayout and calling updateLayouts, or hand off to inherited steps such as handleJoin,
 * requestPinCode and verifyPin. Shared state lives in inherited fields (mLayout, mCarrier,
 * mCarrierList, mCarrierId, mBillingPlan, mPhoneNumber) and in ListenAppConfig preferences.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.domain.components.authentication.impl.CarrierList;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;
import com.valsaro.metrorbt.foundation.currency.CurrencyUtils;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.RnEditText;
import com.valsaro.metrorbt.foundation.persistent.json.IndexedStorageJSON;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.IntroAniViewPager;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.tmo_legacy.BrowserActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends the abstract subscription screen. It supplies the panel rendering the flow calls
 * (updateLayouts and updateCarrierSpinner), the messages built from plan data, and the back-key
 * steps between panels.
 */
public class SubscriptionActivity extends AbstractSubscriptionActivity {
    private static final String TAG = "SubscriptionActivity";

    /**
     * Values compared with the stored LEGACY_CT_SUBSCRIPTION_AUTH_TYPE in onCreate. The first two
     * lead to the confirm panel with upgrade wording; NONE_USER leads to PIN entry.
     */
    private static final String DATA_NETWORK_USER = "data_network_user";
    private static final String NO_DATA_NETWORK_USER = "no_data_network_user";
    private static final String NONE_USER = "none_user";

    /**
     * Created only when checkMetroPCSSubscribe starts polling. The polling Runnable reposts itself
     * through this handler.
     */
    private Handler mHandler;
    /**
     * Poll counter that grows by 2 per poll; polling gives up once it reaches 10. From 0, the
     * check runs five times (at 0, 2, 4, 6 and 8), and the sixth run, about 12 seconds after the
     * start, reports failure. Nothing here resets it, so a second polling run in the same instance
     * starts where the first one stopped.
     */
    private int mMetroPCSSubscribeCheckCount = 0;

    /**
     * Static, so once setShowDisable runs, every later call to either show method in the process
     * returns without launching. Nothing here sets it back to false.
     */
    private static boolean isShowDisabled = false;

    public SubscriptionActivity() {
    }

    /**
     * Turns off both show methods for the rest of the process.
     */
    public static void setShowDisable() {
        isShowDisabled = true;
    }

    /**
     * Launches the screen with the data it needs to pick a panel. It returns silently if showing
     * is disabled, if context, carrier or billingPlanList is null, or if phoneNumber is empty.
     * Otherwise it stores the number in LEGACY_CT_SUBSCRIPTION_MSISDN before it builds the Intent.
     */
    public static void show(Context context, String phoneNumber, boolean isRbtSubscriber, boolean upgradable,
                             ICarrier carrier, IBillingPlanList billingPlanList, Date unsubscriptionDate, String subscriptionAuthKey) {
        if(isShowDisabled) {
            return;
        }
        UiUtils.log(TAG, "show() isRbtSubscriber =  " + isRbtSubscriber + " upgradable = " + upgradable + "phoneNumber = " + phoneNumber);
        if(context == null || carrier == null || billingPlanList == null)
            return;
        if(TextUtils.isEmpty(phoneNumber))
            return;

        ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_MSISDN.setValue(phoneNumber);

        Intent intent = new Intent(context, SubscriptionActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("is_rbt_subscriber", isRbtSubscriber);
        intent.putExtra("upgradable", upgradable);
        intent.putExtra("subscriptionAuthKey", subscriptionAuthKey);
        // The date goes in as epoch milliseconds, and the extra is left out when the date is null.
        // A reader must treat a missing key as no date.
        if(unsubscriptionDate != null) {
            intent.putExtra("unscription_date", unsubscriptionDate.getTime());
        }
        // The plan list and the carrier are each written to JSON text with the app serializer. If
        // writing throws, the stack trace is printed, that one extra is absent, and the activity
        // still starts.
        try{
            IndexedStorageJSON storage = new IndexedStorageJSON();
            ListenApp.instance().serializer().writeBillingPlanList(billingPlanList, storage);
            intent.putExtra("billing_plans", storage.toString());
        }catch(Exception ex){
            ex.printStackTrace();
        }
        try{
            StructuredStorageJSON storage = new StructuredStorageJSON();
            ListenApp.instance().serializer().writeCarrier(carrier, storage);
            intent.putExtra("carrier", storage.toString());
        }catch(Exception ex){
            ex.printStackTrace();
        }
        context.startActivity(intent);
    }

    /**
     * Lighter entry point. Only the disable flag and a null context stop it, and an empty phone
     * number just leaves the extra off. No carrier, plan list or MSISDN preference is written.
     */
    public static void show(Context context, String phoneNumber) {
        if(isShowDisabled) {
            return;
        }
        if (context == null)
            return;

        UiUtils.log(TAG, "show()");
        Intent intent = new Intent(context, SubscriptionActivity.class);
        if(!TextUtils.isEmpty(phoneNumber))
            intent.putExtra("phone_number", phoneNumber);
        context.startActivity(intent);
    }

    /**
     * Order matters here. Every init method registers its listeners, and initSubscriptionLayout
     * sets mLayout before the first updateLayouts renders it. initPinLayout runs before
     * initSubscriptionLayout: setting the phone field's text there fires updatePinLayout, which
     * turns the PIN status flag on, and initSubscriptionLayout then resets it to false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription_common);

        initIntroLayout();
        initIntroConfirmLayout();
        initPinLayout();
        initConfirmLayout();
        initIntroAnimationLayout();
        initD2CUserLayout();
        initLegacyCTUpgradeLayout();
        initLegacyCTUpgradeConfirmLayout();
        initSubscriptionLayout();
        // -------------Migration Start --------------
        initMigrationEulaLayout();
        // -------------Migration End ----------------
        updateLayouts();
        // These two run after the first render, so that render sees whatever mBillingPlan and
        // mCarrierList held before them. getSubConfirmMsgForPinLayout and the carrier check in
        // initPinLayout both accept null.
        getStandardOrCampaignBillingPlan();
        initCarrierList();

        // In the web-view flow, the stored auth type replaces the panel chosen by
        // initSubscriptionLayout. Both network user types go to CONFIRM with bReplaceCarrier true,
        // which switches it to upgrade wording and sets D2C_LISTEN_IS_UPGRADING. NONE_USER goes to
        // the PIN panel, and any other stored value keeps the earlier choice.
        if(ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.getValue()){
            switch (ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_AUTH_TYPE.getValue()){
                case DATA_NETWORK_USER: {
                    ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_NEW_DATA.setValue(true);
                    mLayout = LAYOUT.CONFIRM;
                    updateLayouts(true);
                    break;
                }
                case NO_DATA_NETWORK_USER: {
                    ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_NEW_DATA.setValue(true);
                    mLayout = LAYOUT.CONFIRM;
                    updateLayouts(true);
                    break;
                }
                case NONE_USER: {
                    ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_NEW_DATA.setValue(false);
                    mLayout = LAYOUT.VERIFY_USER;
                    updateLayouts();
                    break;
                }
            }

        }
    }
    /**
     * Chooses between PIN entry and polling. With no stored subscribe number it shows VERIFY_USER
     * at once; otherwise it shows a progress dialog and polls every 2 seconds. The dialog stays up
     * until a poll finds METROPCS_SUBSCRIBE_IS_SUCCESS true or the limit is reached; the only
     * write to that flag in this method is false, on failure.
     */
    private void checkMetroPCSSubscribe(){
        UiUtils.log("dana","number Subscribe = " + ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.getValue());

        if(TextUtils.isEmpty(ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.getValue())){
            mLayout = LAYOUT.VERIFY_USER;
            updateLayouts();
        }else{
            final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
            mHandler = new Handler();
            final IAuthenticationCenter authenticator = ListenApp.instance().authentication();

            // Poll the authentication state every 2 seconds until it succeeds or the count limit is reached
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UiUtils.log("dana","handler = " + mMetroPCSSubscribeCheckCount);
                    // Success ends polling by not reposting. The dialog is hidden and the current
                    // layout is left as it is.
                    if(ListenAppConfig.Preference.METROPCS_SUBSCRIBE_IS_SUCCESS.getValue(false)){
                        if(dialogProgress != null)
                            dialogProgress.hide();

                        return;
                    }

                    // The limit check comes before the next authentication call. The last call
                    // therefore happens at count 8, and the run that sees 10 only reports failure:
                    // it stores false and opens the failure screen.
                    if(mMetroPCSSubscribeCheckCount >=10){
                        if(dialogProgress != null)
                            dialogProgress.hide();

                        ListenAppConfig.Preference.METROPCS_SUBSCRIBE_IS_SUCCESS.setValue(false);

                        ExceptionCasesActivity.metroPCSSubscribeFailureException(SubscriptionActivity.this);
                        return;
                    }

                    // Each poll asks the authentication center to check again, advances the
                    // counter and reposts itself with the same 2 second delay.
                    authenticator.checkMetroPCSAuthentication(SubscriptionActivity.this);
                    mMetroPCSSubscribeCheckCount= mMetroPCSSubscribeCheckCount + 2;
                    UiUtils.log("dana","handler = " + mMetroPCSSubscribeCheckCount);
                    mHandler.postDelayed(this, 2000);
                }
            }, 2000);
        }
    }

    // init intro confirm layout
    private void initIntroConfirmLayout() {
        // The intro confirm button goes straight to handleJoin with no flag set first. The legacy
        // upgrade and confirm-number buttons each set a preference before handleJoin.
        final ViewGroup btnIntroConfirm = (ViewGroup) findViewById(R.id.btnIntroConfirm);
        btnIntroConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleJoin();
            }
        });
    }

    // init legacy ct upgrade confirm layout
    private void initLegacyCTUpgradeConfirmLayout() {
        final ViewGroup btnLegacyUpgradeConfirm = (ViewGroup) findViewById(R.id.btnLegacyUpgradeConfirm);
        btnLegacyUpgradeConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upgrade flag is set before handleJoin, so handleJoin runs with it on. Any
                // later updatePinLayout call sets it back to false.
                ListenAppConfig.Preference.D2C_LISTEN_IS_UPGRADING.setValue(true);
                handleJoin();
            }
        });
    }

    /**
     * Chooses the starting panel from the authentication state tag and the user type. The 3G and
     * non-3G branches map user types the same way; only a state other than
     * WAITING_SUBSCRIPTION_STATE sends the user to VERIFY_USER. Example: in the waiting state,
     * NON_RBT_USER gets INTRO and D2C_LISTEN_USER gets SHOW_UH_OH.
     */
    private void initSubscriptionLayout() {
        final IAuthenticationCenter authenticator= ListenApp.instance().authentication();
        // The flag is cleared first, so the intro and legacy upgrade buttons take the direct
        // CONFIRM path until the PIN panel is shown again.
        ListenAppConfig.Preference.SUBSCRIPTION_VERIFY_PIN_STATUS_ON.setValue(false);
        if(is3GNetwork()&& authenticator.getStateTag().equals("WAITING_SUBSCRIPTION_STATE")){

            USER mUserType = getSubscriptionUserType();
            switch (mUserType){
                case NON_RBT_USER:
                {
                    mLayout = LAYOUT.INTRO;
                    break;
                }
                case D2C_LISTEN_USER:
                {
                    mLayout = LAYOUT.SHOW_UH_OH;
                    break;
                }
                case LEGACY_CT_USER:
                {
                    // A legacy user who ticked 'do not show', and who did not come from the web
                    // view, is sent to the browser screen. The number is first stored in
                    // LEGACY_CT_SUBSCRIPTION_MSISDN when known. finish() does not end this method,
                    // so mLayout is still set to LEGACY_UPGRADE and onCreate goes on rendering.
                    if(ListenAppConfig.Preference.DO_NOT_SHOW_LEGACY_CT_SUBSCRIPTION.getValue(false) && !ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.getValue()) {
                        if (!TextUtils.isEmpty(mPhoneNumber)) {
                            ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_MSISDN.setValue(mPhoneNumber);
                        }
                        startActivity(new Intent(SubscriptionActivity.this, BrowserActivity.class));
                        finish();
                    }
                    mLayout = LAYOUT.LEGACY_UPGRADE;
                    break;
                }
                default:
                {
                    mLayout = LAYOUT.INTRO;
                    break;
                }
            }
        }else if(authenticator.getStateTag().equals("WAITING_SUBSCRIPTION_STATE")){
            USER mUserType = getSubscriptionUserType();
            switch (mUserType){
                case NON_RBT_USER:
                {
                    mLayout = LAYOUT.INTRO;
                    break;
                }
                case D2C_LISTEN_USER:
                {
                    mLayout = LAYOUT.SHOW_UH_OH;
                    break;
                }
                case LEGACY_CT_USER:
                {
                    // Same browser redirect as in the 3G branch, under the same two preference
                    // checks.
                    if(ListenAppConfig.Preference.DO_NOT_SHOW_LEGACY_CT_SUBSCRIPTION.getValue(false) && !ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.getValue()) {
                        if (!TextUtils.isEmpty(mPhoneNumber)) {
                            ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_MSISDN.setValue(mPhoneNumber);
                        }
                        startActivity(new Intent(SubscriptionActivity.this, BrowserActivity.class));
                        finish();
                    }
                    mLayout = LAYOUT.LEGACY_UPGRADE;
                    break;
                }
                default:
                {
                    mLayout = LAYOUT.INTRO;
                    break;
                }
            }

        } else {
            // Any other authentication state skips the intro panels and asks for a carrier and a
            // PIN.
            mLayout = LAYOUT.VERIFY_USER;
        }
    }

    /**
     * The OK button on the SHOW_UH_OH panel calls the application's finish rather than this
     * activity's. The panel offers no other way forward.
     */
    private void initD2CUserLayout() {
        final ViewGroup btnOk = (ViewGroup) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListenApp.instance().finish();
            }
        });
    }

    // init migration eula layout
    private void initMigrationEulaLayout(){
        // Accepting calls enableMigration(true). When the AuthenticationError callback arrives,
        // the screen moves to the intro animation whatever error it carries. The
        // AuthenticationErrorState overload does nothing, so a result delivered only through it
        // leaves the panel unchanged.
        ViewGroup btnMigrationAccept = (ViewGroup)findViewById(R.id.btnMigrationAccept);
        btnMigrationAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Boolean status = true;
                ListenApp.instance().authentication().enableMigration(status, new IAuthenticationCallback() {
                    @Override
                    public void onComplete(AuthenticationError error) {
                        mLayout = LAYOUT.SHOW_INTRO_ANIMATION;
                        updateLayouts();
                    }

                    @Override
                    public void onComplete(AuthenticationErrorState errorState) {

                    }
                });
            }
        });
        // The underline spans from 0 to the label's full length, so the whole label is underlined.
        // Tapping it asks for unsubscribe confirmation.
        TextView tvNoThanksUnSubscribe = (TextView) findViewById(R.id.tvNoThanksUnSubscribe);
        SpannableString content = new SpannableString(tvNoThanksUnSubscribe.getText());
        content.setSpan(new UnderlineSpan(), 0, tvNoThanksUnSubscribe.getText().length(), 0);
        tvNoThanksUnSubscribe.setText(content);
        tvNoThanksUnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnsubConfrimationPopup();
            }
        });


    }
    // Asks the user to confirm before unsubscribing
    private void showUnsubConfrimationPopup() {
        // Only the positive button acts; cancel just closes the dialog.
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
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
            }
        });
        builder.show();
    }
    /**
     * Shows a progress dialog and asks the authentication center to unsubscribe, then maps the
     * AuthenticationError result to a follow-up. NONE shows the goodbye popup, INVALID_TOKEN the
     * token-expired dialog, SUSPENDED_MSISDN the exceptions screen, INVALID_BILLING_TOKEN a
     * message, and any other code the generic error.
     */
    private void unsubscribeNow() {
        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        final IAuthenticationCenter center = ListenApp.instance().authentication();
        center.unsubscribeNow(new IAuthenticationCallback() {
            @Override
            public void onComplete(AuthenticationError errorCode) {
                if(dialogProgress != null) {
                    dialogProgress.hide();
                }
                // A null result only hides the progress dialog; no message is shown.
                if(errorCode==null){
                    return;
                }
                if (errorCode == AuthenticationError.NONE) {
                    showAlertByePopup();
                } else if (errorCode == AuthenticationError.INVALID_TOKEN) {
                    DialogTokenExpire.show(SubscriptionActivity.this);
                } else if (errorCode == AuthenticationError.SUSPENDED_MSISDN){
                    ExceptionCasesActivity.suspendedMsisdnException(SubscriptionActivity.this);
                    return;
                } else if(errorCode == AuthenticationError.INVALID_BILLING_TOKEN){
                    // The billing-token message only offers OK, which dismisses it. The screen
                    // stays on its current panel.
                    DialogMessage.show(SubscriptionActivity.this, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },true);
                    return;
                }else {
                    // If the code's text is available it goes into the generic error dialog;
                    // otherwise the dialog's default form is used.
                    if (errorCode.toString() == null) {
                        DialogGenericError.show(SubscriptionActivity.this);

                    } else {
                        DialogGenericError.show(SubscriptionActivity.this, errorCode.toString());
                    }
                }
            }

            // The error-state overload is ignored here, as in the migration callback.
            @Override
            public void onComplete(AuthenticationErrorState errorCode) {

            }
        });
    }
    /**
     * Cannot be closed by the back key or an outside touch, so OK is the only way out. OK calls
     * the application's finish, and any exception thrown there is only printed.
     */
    private void showAlertByePopup() {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(SubscriptionActivity.this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(R.string.popup_bye_msg);
        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    ListenApp.instance().finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        builder.setCancelable(false);
        RNAlertDialog byedialog = builder.createDialog();
        byedialog.setCanceledOnTouchOutside(false);
        byedialog.show();
    }
    // end unsubscription

    private void initLegacyCTUpgradeLayout() {
        // Makes the same decision as the intro button. With no authenticator or no carrier, the
        // user goes to PIN entry. In the waiting state, before the PIN panel has been shown, the
        // user goes to CONFIRM; otherwise to LEGACY_UPGRADE_CONFIRM.
        ViewGroup btnLegacyUpgrade = (ViewGroup) findViewById(R.id.btnLegacyUpgrade);
        btnLegacyUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final IAuthenticationCenter authenticator = ListenApp.instance().authentication();
                if (authenticator == null || mCarrier == null) {
                    mLayout = LAYOUT.VERIFY_USER;
                    updateLayouts();
                    return;
                }

                // Both branches act the same whether or not the network is 3G. Coming from
                // LEGACY_UPGRADE passes bReplaceCarrier true, so the confirm panel shows upgrade
                // wording and sets D2C_LISTEN_IS_UPGRADING. From any other panel it passes false.
                if (is3GNetwork() && authenticator.getStateTag().equals("WAITING_SUBSCRIPTION_STATE") && !ListenAppConfig.Preference.SUBSCRIPTION_VERIFY_PIN_STATUS_ON.getValue()) {
                    if (mLayout == LAYOUT.LEGACY_UPGRADE) {
                        mLayout = LAYOUT.CONFIRM;
                        updateLayouts(true);
                    } else {
                        mLayout = LAYOUT.CONFIRM;
                        updateLayouts(false);
                    }
                } else if (authenticator.getStateTag().equals("WAITING_SUBSCRIPTION_STATE") && !ListenAppConfig.Preference.SUBSCRIPTION_VERIFY_PIN_STATUS_ON.getValue()) {
                    if (mLayout == LAYOUT.LEGACY_UPGRADE) {
                        mLayout = LAYOUT.CONFIRM;
                        updateLayouts(true);
                    } else {
                        mLayout = LAYOUT.CONFIRM;
                        updateLayouts(false);
                    }
                } else {
                    mLayout = LAYOUT.LEGACY_UPGRADE_CONFIRM;
                    updateLayouts();
                }
            }
        });

        // The checkbox image and the row around it both toggle the same selected state. That state
        // holds the 'do not show' choice until No thanks reads it.
        final ImageView ivDoNotShowLegacyCTSubscriptionCheckbox = (ImageView) findViewById(R.id.ivDoNotShowLegacyCTSubscriptionCheckbox);
        ivDoNotShowLegacyCTSubscriptionCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivDoNotShowLegacyCTSubscriptionCheckbox.setSelected(!ivDoNotShowLegacyCTSubscriptionCheckbox.isSelected());
            }
        });

        ViewGroup llDoNotShowLegacyUserSubscription = (ViewGroup) findViewById(R.id.llDoNotShowLegacyUserSubscription);
        llDoNotShowLegacyUserSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivDoNotShowLegacyCTSubscriptionCheckbox.setSelected(!ivDoNotShowLegacyCTSubscriptionCheckbox.isSelected());
            }
        });

        TextView tvNoThanks = (TextView) findViewById(R.id.tvNoThanks);
        SpannableString content = new SpannableString(tvNoThanks.getText());
        content.setSpan(new UnderlineSpan(), 0, tvNoThanks.getText().length(), 0);
        tvNoThanks.setText(content);
        tvNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is saved only when ticked; leaving it unticked never clears an
                // earlier true. Once it is true, initSubscriptionLayout sends legacy users outside
                // the web-view flow straight to the browser screen on later launches.
                if (ivDoNotShowLegacyCTSubscriptionCheckbox.isSelected()) {
                    ListenAppConfig.Preference.DO_NOT_SHOW_LEGACY_CT_SUBSCRIPTION.setValue(true);
                }

                if (!TextUtils.isEmpty(mPhoneNumber)) {
                    ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_MSISDN.setValue(mPhoneNumber);
                }

                startActivity(new Intent(SubscriptionActivity.this, BrowserActivity.class));
                finish();
            }
        });
    }

    /**
     * The get-your-free button sets METROPCS_AUTHENTICATE and logs the tap before deciding where
     * to go. With no authenticator or carrier it falls back to PIN entry. Example: mCarrier set,
     * state WAITING_SUBSCRIPTION_STATE, PIN flag false, current panel INTRO leads to CONFIRM with
     * bReplaceCarrier false. With the PIN flag true it leads to INTRO_CONFIRM instead.
     */
    private void initIntroLayout() {
        final ViewGroup llIntroLayout = (ViewGroup) findViewById(R.id.btnGetYourFree);
        llIntroLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListenAppConfig.Preference.METROPCS_AUTHENTICATE.setValue(true);
                GAUtils.sendEventToGA(SubscriptionActivity.this, mGaCategory, "Click", "GetSongs", null, null);

                final IAuthenticationCenter authenticator = ListenApp.instance().authentication();
                if (authenticator == null || mCarrier == null) {
                    mLayout = LAYOUT.VERIFY_USER;
                    updateLayouts();
                    return;
                }

                if (is3GNetwork() && authenticator.getStateTag().equals("WAITING_SUBSCRIPTION_STATE") && !ListenAppConfig.Preference.SUBSCRIPTION_VERIFY_PIN_STATUS_ON.getValue()) {
                    if (mLayout == LAYOUT.LEGACY_UPGRADE) {
                        mLayout = LAYOUT.CONFIRM;
                        updateLayouts(true);
                    } else {
                        mLayout = LAYOUT.CONFIRM;
                        updateLayouts(false);
                    }
                } else if (authenticator.getStateTag().equals("WAITING_SUBSCRIPTION_STATE") && !ListenAppConfig.Preference.SUBSCRIPTION_VERIFY_PIN_STATUS_ON.getValue()) {
                    if (mLayout == LAYOUT.LEGACY_UPGRADE) {
                        mLayout = LAYOUT.CONFIRM;
                        updateLayouts(true);
                    } else {
                        mLayout = LAYOUT.CONFIRM;
                        updateLayouts(false);
                    }
                } else {
                    mLayout = LAYOUT.INTRO_CONFIRM;
                    updateLayouts();
                }
            }
        });
    }

    /**
     * Wires the PIN panel: the carrier spinner, the phone number field and PIN-request button, the
     * email waiting-list input for unsupported carriers, and the PIN field with its verify button.
     * Text watchers on the inputs call updatePinLayout, so each button's enabled state follows
     * what is typed.
     */
    private void initPinLayout() {
        final Spinner spCarriers = (Spinner) findViewById(R.id.spCarriers);
        final List<String> carrierNameList = new ArrayList<String>();

        // Spinner position 0 is always this prompt, so carrier i sits at position i + 1, and each
        // handler subtracts 1. updateCarrierSpinner later replaces this one-item adapter with the
        // full list.
        carrierNameList.add(getString(R.string.subscription_select_carrier));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_spinner_item, carrierNameList);
        adapter.setDropDownViewResource(R.layout.layout_spinner_subscription_item_text);
        spCarriers.setAdapter(adapter);
        spCarriers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clears the selected flag that the touch listener set when the spinner was
                // opened.
                spCarriers.setSelected(false);
                // Picking the prompt at position 0 changes nothing.
                if (position < 1)
                    return;

                // An in-service carrier keeps PIN entry and records its id. A null or
                // out-of-service carrier switches to UNSUPPORTED_CARRIER, which shows the email
                // input. Only updatePinLayout runs, because both states share the PIN panel.
                // Example: with carriers [A in service, B not], picking position 2 reads carrier
                // 1, which is B, and shows the email input.
                if(mCarrierList.getCarrier(position - 1)!=null && mCarrierList.getCarrier(position - 1).isInService()){
                    mLayout = LAYOUT.VERIFY_USER;
                    mCarrierId = mCarrierList.getCarrier(position - 1).getId();
                }else{
                    mLayout = LAYOUT.UNSUPPORTED_CARRIER;
                }
                updatePinLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spCarriers.setSelected(false);
            }
        });

        // Preselects the carrier whose id matches mCarrier, and enables the spinner only when the
        // list has entries. With no list, the spinner stays disabled and shows only the prompt.
        if (mCarrierList != null && mCarrierList.getCarrierCount() > 0) {
            int carrierIndex = -1;

            for (int i = 0; i < mCarrierList.getCarrierCount(); i++) {
                // Carriers are matched by id, and the first match wins.
                if (mCarrierList.getCarrier(i).getId().equals(mCarrier.getId())) {
                    carrierIndex = i;
                    break;
                }
            }

            // Preselection happens for any match. -1 is the value left when nothing matches, and
            // then the prompt stays selected. A match at index 2 selects position 3.
            if (carrierIndex >= 0 && carrierIndex < mCarrierList.getCarrierCount()) {
                spCarriers.setSelection(carrierIndex + 1);
            }

            spCarriers.setEnabled(true);
        } else {
            spCarriers.setEnabled(false);
        }

        // Opening the spinner hides the keyboard and marks the spinner selected. Returning false
        // lets the spinner handle the touch as usual.
        spCarriers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent arg1) {
                UiUtils.hideKeyboard(SubscriptionActivity.this);
                spCarriers.setSelected(true);
                return false;
            }
        });

        // The phone field is not focusable until it is touched, so it does not take focus or raise
        // the keyboard on its own. A back key press while the keyboard is up makes it
        // non-focusable again.
        final RnEditText etPhoneNumber = (RnEditText) findViewById(R.id.etPhoneNumber);
        etPhoneNumber.setFocusable(false);
        etPhoneNumber.setFocusableInTouchMode(false);
        etPhoneNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent arg1) {
                etPhoneNumber.setFocusable(true);
                etPhoneNumber.setFocusableInTouchMode(true);
                return false;
            }
        });
        etPhoneNumber.setSoftkeyboardKeyPreImeListener(new RnEditText.SoftkeyboardKeyPreImeListener() {
            @Override
            public void onBackKeyPressed() {
                etPhoneNumber.setFocusable(false);
                etPhoneNumber.setFocusableInTouchMode(false);
            }
        });
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePinLayout();
            }
        });
        // The number from the intent or the phone is formatted for display. Setting it fires the
        // watcher above, so updatePinLayout already runs during init.
        etPhoneNumber.setText(UiUtils.getPhoneNumberFormatted(readPhoneNumberFromIntentOrPhoneInfo(getIntent())));

        final Button btnGetPinCode = (Button) findViewById(R.id.btnGetPinCode);
        btnGetPinCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This null check only guards getText. An empty number would still reach
                // requestPinCode, but updatePinLayout keeps the button disabled while the field is
                // empty.
                if (etPhoneNumber.getText() != null) {
                    GAUtils.sendEventToGA(SubscriptionActivity.this, mGaCategory, "Click", "Verify", null, null);
                    final String phoneNumber = etPhoneNumber.getText().toString();
                    // A null carrier list shows the network error popup instead of requesting a
                    // PIN.
                    if(mCarrierList==null){
                        NetworkErrorPopup.show(SubscriptionActivity.this);
                        return;
                    }
                    // The PIN is asked for the carrier picked in the spinner, or the first carrier
                    // while the prompt (position 0) shows.
                    final ICarrier carrier = mCarrierList.getCarrier(Math.max(spCarriers.getSelectedItemPosition() - 1, 0));
                    requestPinCode(phoneNumber, carrier);
                }
            }
        });

        // The email field uses the same touch-to-focus and back-to-unfocus handling as the phone
        // field. Its watcher keeps the Go button's enabled state current.
        final RnEditText etEmail = (RnEditText) findViewById(R.id.etEmail);
        etEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent arg1) {
                etEmail.setFocusable(true);
                etEmail.setFocusableInTouchMode(true);
                return false;
            }
        });
        etEmail.setSoftkeyboardKeyPreImeListener(new RnEditText.SoftkeyboardKeyPreImeListener() {
            @Override
            public void onBackKeyPressed() {
                etEmail.setFocusable(false);
                etEmail.setFocusableInTouchMode(false);
            }
        });
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePinLayout();
            }
        });

        // UNSUPPORTED_CARRIER is only set by a spinner pick at position 1 or more, so the email
        // input and this button appear only after a carrier has been chosen. An empty email
        // returns before any carrier is read.
        final Button btnGo = (Button) findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etEmail.getText()))
                    return;

                final String email = etEmail.getText().toString();
                if(mCarrierList==null){
                    NetworkErrorPopup.show(SubscriptionActivity.this);
                    return;
                }
                // The waiting list is for the carrier picked in the spinner (position 0 is the prompt).
                final ICarrier carrier = mCarrierList.getCarrier(spCarriers.getSelectedItemPosition() - 1);
                registerAwaiter(email, carrier);
            }
        });

        final RnEditText etVerifyPin = (RnEditText) findViewById(R.id.etVerifyPin);
        etVerifyPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text size switches between hint size when the field is empty and a large
                // size once anything is entered. updatePinLayout then re-evaluates the verify
                // button.
                if(s != null) {
                    if(s.length() == 0) {
                        etVerifyPin.setTextSize(18f); // Restore hint font size
                    } else {
                        etVerifyPin.setTextSize(50f); // Large font for the entered PIN
                    }
                }
                updatePinLayout();
            }
        });
        // When the PIN field gains focus on the PIN panel, the keyboard is raised after a 1 second
        // delay. On other panels, focus does nothing.
        etVerifyPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (mLayout == LAYOUT.VERIFY_USER) {
                        etVerifyPin.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UiUtils.showKeyboard(SubscriptionActivity.this, etVerifyPin);
                            }
                        }, 1000);
                    }
                }
            }
        });
        // The PIN field starts disabled with no input type. updatePinLayout restores this same
        // state whenever bReplaceCarrier clears the fields.
        etVerifyPin.setEnabled(false);
        etVerifyPin.setInputType(InputType.TYPE_NULL);   // To prevent all keyboard input and focus on the EditText

        final Button btnVerify = (Button) findViewById(R.id.btnVerify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap and passes the PIN text. updatePinLayout keeps the button disabled
                // until the text is four characters or longer.
                if (etVerifyPin.getText() != null) {
                    GAUtils.sendEventToGA(SubscriptionActivity.this, mGaCategory, "Click", "VerifyPin", null, null);
                    final String pin = etVerifyPin.getText().toString();

                    verifyPin(pin, false);
                }
            }
        });

        // The button wording depends on whether the inherited plan check reports freemium.
        // updatePinLayout repeats this choice on every refresh.
        if (isFreemiumBillingPlan())
            btnVerify.setText(R.string.subscription_btn_verify);
        else
            btnVerify.setText(R.string.subscription_btn_text_verify_your_number_v4);
    }

    private void initConfirmLayout() {
        // 'Not yours' restarts authentication and returns to PIN entry with bReplaceCarrier true,
        // which clears the carrier, phone, email and PIN fields. It then clears the new-data flag
        // that the web-view flow sets.
        final TextView tvNotYours = (TextView) findViewById(R.id.tvNotYours);
        tvNotYours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final IAuthenticationCenter authenticationCenter = ListenApp.instance().authentication();
                if (authenticationCenter != null) {
                    authenticationCenter.restart(true);
                }

                mLayout = LAYOUT.VERIFY_USER;
                updateLayouts(true);

                ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_NEW_DATA.setValue(false);
            }
        });

        final ViewGroup btnConfirmNow = (ViewGroup) findViewById(R.id.btnConfirmNow);
        btnConfirmNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets METROPCS_AUTHENTICATE and logs the tap before handleJoin, the same first
                // steps as the intro button.
                ListenAppConfig.Preference.METROPCS_AUTHENTICATE.setValue(true);
                GAUtils.sendEventToGA(SubscriptionActivity.this, mGaCategory, "Click", "Confirm", null, null);

                handleJoin();
            }
        });
    }

    private void initIntroAnimationLayout() {
        ViewGroup llIntroAnimation = (ViewGroup) findViewById(R.id.llIntroAnimation);
        // The listener reports page -1 when the animation ends. Only then is the done flag stored
        // and finishActivityAndAuthProcess called; other page numbers are ignored.
        new IntroAniViewPager(this, llIntroAnimation, new IntroAniViewPager.IntroAniViewPageListener() {
            @Override
            public void onPageChanged(int currPage) {
                switch (currPage) {
                    case -1: // animation finished
                        ListenAppConfig.Preference.SHOW_INTRO_ANIMATION_DONE.setValue(true);
                        finishActivityAndAuthProcess();

                        break;
                }
            }
        });
    }
    /**
     * Shows the panel for mLayout, hides the others, then runs that panel's update method.
     * VERIFY_USER and UNSUPPORTED_CARRIER share the PIN panel and differ only inside
     * updatePinLayout. Only the PIN and CONFIRM panels use bReplaceCarrier. Any LAYOUT value
     * without a case of its own takes the INTRO branch through default.
     */
    @Override
    protected void updateLayouts(boolean bReplaceCarrier) {
        final ViewGroup llRoot = (ViewGroup) findViewById(R.id.llRoot);
        final ViewGroup llGetYourFreeSong = (ViewGroup) findViewById(R.id.llGetYourFreeSong);
        final ViewGroup llConfirmYourNumber = (ViewGroup) findViewById(R.id.llConfirmYourNumber);
        final ViewGroup llPinCode = (ViewGroup) findViewById(R.id.llPinCode);
        final ViewGroup llIntroAnimation = (ViewGroup) findViewById(R.id.llIntroAnimation);
        final ViewGroup llD2CListenLayout = (ViewGroup) findViewById(R.id.llD2CListenLayout);
        final ViewGroup llLegacyCTLayout = (ViewGroup) findViewById(R.id.llLegacyCTLayout);
        final ViewGroup llIntroConfirm = (ViewGroup) findViewById(R.id.llIntroConfirm);
        final ViewGroup llLegacyUpgradeConfirm = (ViewGroup) findViewById(R.id.llLegacyUpgradeConfirm);
        // -------------Migration Start --------------
        final ViewGroup llMigrationEula = (ViewGroup) findViewById(R.id.llMigrationEula);


        switch (mLayout) {
            case INTRO:
            default: {
                llGetYourFreeSong.setVisibility(View.VISIBLE);
                llPinCode.setVisibility(View.GONE);
                llConfirmYourNumber.setVisibility(View.GONE);
                llIntroAnimation.setVisibility(View.GONE);
                llD2CListenLayout.setVisibility(View.GONE);
                llIntroConfirm.setVisibility(View.GONE);
                llLegacyUpgradeConfirm.setVisibility(View.GONE);
                llMigrationEula.setVisibility(View.GONE);
                updateIntroLayout();
                break;
            }
            case INTRO_CONFIRM: {
                llGetYourFreeSong.setVisibility(View.GONE);
                llPinCode.setVisibility(View.GONE);
                llConfirmYourNumber.setVisibility(View.GONE);
                llIntroAnimation.setVisibility(View.GONE);
                llD2CListenLayout.setVisibility(View.GONE);
                llIntroConfirm.setVisibility(View.VISIBLE);
                llLegacyUpgradeConfirm.setVisibility(View.GONE);
                llMigrationEula.setVisibility(View.GONE);
                updateIntroConfirmLayout();
                break;
            }
            case VERIFY_USER:
            case UNSUPPORTED_CARRIER: {
                llGetYourFreeSong.setVisibility(View.GONE);
                llPinCode.setVisibility(View.VISIBLE);
                llConfirmYourNumber.setVisibility(View.GONE);
                llIntroAnimation.setVisibility(View.GONE);
                llD2CListenLayout.setVisibility(View.GONE);
                llLegacyCTLayout.setVisibility(View.GONE);
                llIntroConfirm.setVisibility(View.GONE);
                llLegacyUpgradeConfirm.setVisibility(View.GONE);
                llMigrationEula.setVisibility(View.GONE);
                updatePinLayout(bReplaceCarrier);

                break;
            }
            case CONFIRM: {
                llGetYourFreeSong.setVisibility(View.GONE);
                llPinCode.setVisibility(View.GONE);
                llConfirmYourNumber.setVisibility(View.VISIBLE);
                llIntroAnimation.setVisibility(View.GONE);
                llD2CListenLayout.setVisibility(View.GONE);
                llLegacyCTLayout.setVisibility(View.GONE);
                llIntroConfirm.setVisibility(View.GONE);
                llLegacyUpgradeConfirm.setVisibility(View.GONE);
                llMigrationEula.setVisibility(View.GONE);
                updateConfirmLayout(bReplaceCarrier);
                break;
            }
            case LEGACY_UPGRADE: {
                llGetYourFreeSong.setVisibility(View.GONE);
                llPinCode.setVisibility(View.GONE);
                llConfirmYourNumber.setVisibility(View.GONE);
                llIntroAnimation.setVisibility(View.GONE);
                llD2CListenLayout.setVisibility(View.GONE);
                llLegacyCTLayout.setVisibility(View.VISIBLE);
                llIntroConfirm.setVisibility(View.GONE);
                llLegacyUpgradeConfirm.setVisibility(View.GONE);
                llMigrationEula.setVisibility(View.GONE);
                updateLegacyCTLayout();
                break;
            }
            case LEGACY_UPGRADE_CONFIRM: {
                llGetYourFreeSong.setVisibility(View.GONE);
                llPinCode.setVisibility(View.GONE);
                llConfirmYourNumber.setVisibility(View.GONE);
                llIntroAnimation.setVisibility(View.GONE);
                llD2CListenLayout.setVisibility(View.GONE);
                llLegacyCTLayout.setVisibility(View.GONE);
                llIntroConfirm.setVisibility(View.GONE);
                llLegacyUpgradeConfirm.setVisibility(View.VISIBLE);
                llMigrationEula.setVisibility(View.GONE);
                updateLegacyUpgradeConfirmLayout();
                break;
            }
            // No update step runs for the animation and uh-oh panels; only their visibility
            // changes.
            case SHOW_INTRO_ANIMATION: {
                llGetYourFreeSong.setVisibility(View.GONE);
                llPinCode.setVisibility(View.GONE);
                llConfirmYourNumber.setVisibility(View.GONE);
                llIntroAnimation.setVisibility(View.VISIBLE);
                llD2CListenLayout.setVisibility(View.GONE);
                llLegacyCTLayout.setVisibility(View.GONE);
                llIntroConfirm.setVisibility(View.GONE);
                llLegacyUpgradeConfirm.setVisibility(View.GONE);
                llMigrationEula.setVisibility(View.GONE);
                break;
            }
            case SHOW_UH_OH: {
                llGetYourFreeSong.setVisibility(View.GONE);
                llPinCode.setVisibility(View.GONE);
                llConfirmYourNumber.setVisibility(View.GONE);
                llIntroAnimation.setVisibility(View.GONE);
                llLegacyCTLayout.setVisibility(View.GONE);
                llD2CListenLayout.setVisibility(View.VISIBLE);
                llIntroConfirm.setVisibility(View.GONE);
                llLegacyUpgradeConfirm.setVisibility(View.GONE);
                llMigrationEula.setVisibility(View.GONE);
                break;
            }
            // -------------Migration Start --------------
            case MIGRATION_EULA: {
                llGetYourFreeSong.setVisibility(View.GONE);
                llPinCode.setVisibility(View.GONE);
                llConfirmYourNumber.setVisibility(View.GONE);
                llIntroAnimation.setVisibility(View.GONE);
                llD2CListenLayout.setVisibility(View.GONE);
                llIntroConfirm.setVisibility(View.GONE);
                llLegacyUpgradeConfirm.setVisibility(View.GONE);
                llMigrationEula.setVisibility(View.VISIBLE);
                updateMigrationEulaLayout();
                break;
            }
            // -------------Migration End ----------------
        }

        // Screen-view analytics go out only for VERIFY_USER, CONFIRM and INTRO. They are sent on
        // every updateLayouts call, so refreshing the same panel logs it again.
        switch (mLayout) {
            case VERIFY_USER:
                GAUtils.sendEventToGA(this, mGaCategory, "View", "Verify", null, null);
                break;

            case CONFIRM:
                GAUtils.sendEventToGA(this, mGaCategory, "View", "Confirm", null, null);
                break;

            case INTRO:
                GAUtils.sendEventToGA(this, mGaCategory, "View", "Intro", null, null);
                break;
        }

        llRoot.invalidate();
    }

    /**
     * Rebuilds the spinner items from mCarrierList: the prompt first, then every carrier in list
     * order, so position i + 1 still maps to getCarrier(i). Out-of-service carriers stay in the
     * list with a note, UK wording or the other wording depending on region. Picking one of them
     * leads to UNSUPPORTED_CARRIER.
     */
    @Override
    protected void updateCarrierSpinner() {
        Spinner spCarriers = (Spinner) findViewById(R.id.spCarriers);
        // A missing list is replaced by an empty one, so mCarrierList is non-null after this call.
        // The button handlers' null checks then no longer show the network popup; an empty list
        // just leaves the spinner disabled.
        if(mCarrierList == null)
            mCarrierList = new CarrierList();
        List<String> carrierNameList = new ArrayList<String>();
        carrierNameList.add(getString(R.string.subscription_select_carrier));

        for (ICarrier carrier : mCarrierList) {
            UiUtils.log("SUB", "carrierId = " + carrier.getId());
            if(carrier.isInService()){
                carrierNameList.add(carrier.getName());
            }else{
                if(UiUtils.isRegionUK()){
                    carrierNameList.add(String.format(getString(R.string.membership_auth_coming_soon_carrier), carrier.getName()));
                }else{
                    carrierNameList.add(String.format(getString(R.string.membership_auth_stay_tuned_carrier), carrier.getName()));
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.layout_spinner_item, carrierNameList);
        adapter.setDropDownViewResource(R.layout.layout_spinner_subscription_item_text);
        // Disable the spinner when no carrier is available
        if (mCarrierList.getCarrierCount() > 0) {
            spCarriers.setEnabled(true);
        } else {
            spCarriers.setEnabled(false);
        }

        spCarriers.setAdapter(adapter);
        spCarriers.invalidate();
    }

    @Override
    protected void updateLayouts() {
        updateLayouts(false);
    }
    /**
     * Moves focus to the phone field after the PIN panel fields have been cleared.
     */
    private void requestEditTextPhoneNumber() {
        final EditText editText = (EditText) findViewById(R.id.etPhoneNumber);
        editText.requestFocus();
    }

    /**
     * Refreshes the PIN panel. It runs on every keystroke through the text watchers as well as
     * from updateLayouts. Each call turns SUBSCRIPTION_VERIFY_PIN_STATUS_ON on and
     * D2C_LISTEN_IS_UPGRADING off, so once this panel has shown, the intro button, the upgrade
     * button and the back key behave differently.
     */
    private void updatePinLayout(boolean bReplaceCarrier) {

        // When clearing, the carrier id is set to a fixed value instead of keeping an earlier
        // pick.
        if(bReplaceCarrier)
            mCarrierId = "ouk";
        ListenAppConfig.Preference.D2C_LISTEN_IS_UPGRADING.setValue(false);
            ListenAppConfig.Preference.SUBSCRIPTION_VERIFY_PIN_STATUS_ON.setValue(true);
        Spinner spCarriers = (Spinner) findViewById(R.id.spCarriers);
        EditText etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);

        ViewGroup llValidCarrier = (ViewGroup) findViewById(R.id.llValidCarrier);
        ViewGroup llEmailInput = (ViewGroup) findViewById(R.id.llEmailInput);
        EditText etEmail = (EditText) findViewById(R.id.etEmail);
        Button btnGo = (Button) findViewById(R.id.btnGo);

        Button btnGetPinCode = (Button) findViewById(R.id.btnGetPinCode);


        // Switches between the carrier-input panel and the email waiting-list panel inside the
        // shared PIN layout. Every state other than UNSUPPORTED_CARRIER shows the carrier input.
        switch (mLayout) {
            case UNSUPPORTED_CARRIER:
                llEmailInput.setVisibility(View.VISIBLE);
                llValidCarrier.setVisibility(View.GONE);
                break;

            case VERIFY_USER:
            default:
                llEmailInput.setVisibility(View.GONE);
                llValidCarrier.setVisibility(View.VISIBLE);
                break;
        }

        // Clearing resets the spinner to its prompt and empties the inputs. Each setText fires
        // that field's watcher, which calls updatePinLayout(false) inside this call; that nested
        // pass clears nothing.
        if(bReplaceCarrier){
            spCarriers.setSelection(0);
            etPhoneNumber.setText("");
            etEmail.setText("");
            requestEditTextPhoneNumber();
        }


        // Go is enabled only when there is email text, and Get PIN only when there is phone text.
        Editable e = etEmail.getText();
        if (e == null || e.length() == 0) {
            btnGo.setEnabled(false);
        } else {
            btnGo.setEnabled(true);
        }

        if (etPhoneNumber.getText() == null || etPhoneNumber.getText().length() == 0) {
            btnGetPinCode.setEnabled(false);
        } else {
            btnGetPinCode.setEnabled(true);
        }

        EditText etVerifyPin = (EditText) findViewById(R.id.etVerifyPin);
        // Clearing also empties the PIN field and returns it to disabled with no input type, the
        // state initPinLayout starts it in.
        if(bReplaceCarrier){
            etVerifyPin.setText("");
            etVerifyPin.setEnabled(false);
            etVerifyPin.setInputType(InputType.TYPE_NULL);   // To prevent all keyboard input and focus on the EditText

        }
        Button btnVerify = (Button) findViewById(R.id.btnVerify);

        // Verify needs more than 3 characters: '123' keeps it disabled and '1234' enables it.
        if (etVerifyPin.getText() == null || TextUtils.isEmpty(etVerifyPin.getText()) || (etVerifyPin.getText() != null && etVerifyPin.getText().length() <= 3)) {
            btnVerify.setEnabled(false);
        } else {
            btnVerify.setEnabled(true);
        }

        final TextView tvFreeSongs = (TextView) findViewById(R.id.tvFreeSongs2Pin);
        // The plan message is HTML with bold tags from getSubConfirmMsgForPinLayout, which also
        // handles a null mBillingPlan.
        tvFreeSongs.setText(Html.fromHtml(getSubConfirmMsgForPinLayout(mBillingPlan)));

        final ViewGroup llLegalInfo = (ViewGroup) findViewById(R.id.llLegalInfo);
        // Both plan kinds hide the legal info here; only the button text differs.
        if (isFreemiumBillingPlan()) {
            btnVerify.setText(R.string.subscription_btn_verify);
            llLegalInfo.setVisibility(View.GONE);
        } else {
            btnVerify.setText(R.string.subscription_btn_text_verify_your_number_v4);
            llLegalInfo.setVisibility(View.GONE);
        }
    }
    /**
     * Refresh without clearing, used by the text watchers and the spinner selection.
     */
    private void updatePinLayout() {
        updatePinLayout(false);
    }

    /**
     * Fills the intro confirm panel. The price lines are set only when a plan is loaded, with
     * '.00' removed, so '$5.00' shows as '$5'. The terms text goes through
     * addClickablePartForSubscription, and LinkMovementMethod is set so its clickable parts
     * respond to taps.
     */
    private void updateIntroConfirmLayout(){
        if(mBillingPlan != null){
            final TextView tvIntroConfirmPrice = (TextView) findViewById(R.id.tvIntroConfirmPrice);
            tvIntroConfirmPrice.setText(String.format(getString(R.string.common_new_price_month), removeFormattedPrice(mBillingPlan.getCurrencySymbolAndFormattedPrice())));

            final TextView tvIntroConfirmMsg = (TextView)findViewById(R.id.tv_intro_confirm_msg);
            tvIntroConfirmMsg.setText(String.format(getString(R.string.subscription_intro_confirm_msg1), removeFormattedPrice(mBillingPlan.getCurrencySymbolAndFormattedPrice())));
        }

        final String tvTerms = getString(R.string.subscription_intro_by_terms_policy);
        final TextView tvIntroConfirmTerms = (TextView) findViewById(R.id.tv_intro_confirm_terms);
        tvIntroConfirmTerms.setMovementMethod(LinkMovementMethod.getInstance());
        tvIntroConfirmTerms.setText(addClickablePartForSubscription(tvTerms), TextView.BufferType.SPANNABLE);
    }

    /**
     * Fills the legacy upgrade confirm views the same way as the intro confirm panel, with the
     * same price and terms strings.
     */
    private void updateLegacyUpgradeConfirmLayout(){
        if(mBillingPlan != null){
            final TextView tvLegacyUpgradePrice = (TextView)findViewById(R.id.tvLegacyUpgradeConfirmPrice);
            tvLegacyUpgradePrice.setText(String.format(getString(R.string.common_new_price_month), removeFormattedPrice(mBillingPlan.getCurrencySymbolAndFormattedPrice())));

            final TextView tvLegacyUpgradeMsg = (TextView)findViewById(R.id.tv_legacy_upgrade_confirm_msg);
            tvLegacyUpgradeMsg.setText(String.format(getString(R.string.subscription_intro_confirm_msg1), removeFormattedPrice(mBillingPlan.getCurrencySymbolAndFormattedPrice())));
        }

        final String tvTerms = getString(R.string.subscription_intro_by_terms_policy);
        final TextView tvIntroConfirmTerms = (TextView) findViewById(R.id.tv_legacy_upgrade_confirm_terms);
        tvIntroConfirmTerms.setMovementMethod(LinkMovementMethod.getInstance());
        tvIntroConfirmTerms.setText(addClickablePartForSubscription(tvTerms), TextView.BufferType.SPANNABLE);

    }

    // -------------Migration Start --------------
    private void updateMigrationEulaLayout() {
        // Prices the migration offer from the account's plan price, formatted as USD, not from
        // mBillingPlan. Prices under 5.00 show the 'two' background, and prices at or above 5.00
        // show the 'five' one; the plain background is hidden in both cases. Example: 4.99 shows
        // the 'two' image and 5.00 the 'five' one.
        final TextView tvMigrationAcceptPrice = (TextView) findViewById(R.id.tvMigrationAcceptPrice);
        String mPriceValue = CurrencyUtils.getCurrencySymbolAndFormattedPrice("USD", ListenApp.instance().getAccount().getBillingPlanPrice());
        tvMigrationAcceptPrice.setText(String.format(getString(R.string.common_price_month), removeFormattedPrice(mPriceValue)));
        ImageView iv_migration_eula_bg =  (ImageView) findViewById(R.id.iv_migration_eula_bg);
        ImageView iv_migration_eula_two_bg =  (ImageView) findViewById(R.id.iv_migration_eula_two_bg);
        ImageView iv_migration_eula_five_bg =  (ImageView) findViewById(R.id.iv_migration_eula_five_bg);
        double plan_price  = ListenApp.instance().getAccount().getBillingPlanPrice();
        if(plan_price < 5.00) {
            iv_migration_eula_bg.setVisibility(View.GONE);
            iv_migration_eula_five_bg.setVisibility(View.GONE);
            iv_migration_eula_two_bg.setVisibility(View.VISIBLE);
        } else {
            iv_migration_eula_bg.setVisibility(View.GONE);
            iv_migration_eula_two_bg.setVisibility(View.GONE);
            iv_migration_eula_five_bg.setVisibility(View.VISIBLE);
        }
        final String tvTerms = getString(R.string.subscription_intro_by_terms_policy);
        final TextView tvMigrationEulaTerms = (TextView) findViewById(R.id.tv_migration_eula_terms);
        tvMigrationEulaTerms.setMovementMethod(LinkMovementMethod.getInstance());
        tvMigrationEulaTerms.setText(addClickablePartForSubscription(tvTerms), TextView.BufferType.SPANNABLE);

    }
    // -------------Migration End ----------------

    private void updateIntroLayout(){
        // Entering the intro panel clears the selected carrier id. The price button is filled only
        // when a plan is loaded, and the legal info is hidden.
        mCarrierId = "";
        if(mBillingPlan != null){
            final TextView tvIntroPrice = (TextView) findViewById(R.id.tvIntroPriceButton);
            tvIntroPrice.setText(String.format(getString(R.string.common_new_price_month), removeFormattedPrice(mBillingPlan.getCurrencySymbolAndFormattedPrice())));
        }

        final ViewGroup llLegalInfo = (ViewGroup) findViewById(R.id.llLegalInfo);
        llLegalInfo.setVisibility(View.GONE);

        final String tvTerms = getString(R.string.subscription_by_terms_policy_2);

    }
    /**
     * Builds a bold HTML sign-up line from the plan's trial days, free songs and credits. Free
     * credits are credit / 2 with integer division, so 5 credits give 2 and 1 credit gives 0. No
     * plan, or a plan with nothing free, gets the default sign-up text.
     */
    private String getSubStartUpMsg(IBillingPlan bp) {
        StringBuilder sb = new StringBuilder();
        if(bp == null){
            sb.append("<b>").append(getString(R.string.subscription_info_sign_up_now_and_except)).append(getString(R.string.subscription_info_free_songs3)).append("</b>");
            return sb.toString();
        }
        int freeCreditCount = bp.getCredit() / 2;
        int freeTrialDays = bp.getTrialDays();
        // A missing free product list counts as empty, so the product count is 0.
        IRbtProductList freeRbtProductList = bp.getFreeProductList() != null ? bp.getFreeProductList() : new RbtProductList();
        int freeRbtProductCount = freeRbtProductList.getRbtProductCount();
        // The zero test covers all three sources together. Example: a plan with 1 credit and
        // nothing else has freeCreditCount 0, so it also gets the default text.
        if(freeCreditCount == 0 && freeRbtProductList.getRbtProductCount() == 0 && freeTrialDays == 0){
            sb.append("<b>").append(getString(R.string.subscription_info_sign_up_now_and_except)).append(getString(R.string.subscription_info_free_songs3)).append("</b>");
        }else{
            sb.append(getString(R.string.subscription_info_sign_up_now));
            // campaign version
            if (freeTrialDays > 0) { // has Free trial.
                // With a trial, the trial clause comes first, singular for 1 day. A song or credit
                // clause may follow after the joining string. Example: 7 trial days, 1 free song
                // and 4 credits give the 7-day clause, the joining string, then one free song and
                // 2 more hits.
                sb.append("<b>");
                if(freeTrialDays > 1){
                    sb.append(String.format(getString(R.string.subscription_info_free_trial_days), freeTrialDays));
                }else{
                    sb.append(String.format(getString(R.string.subscription_info_free_trial_day), freeTrialDays));
                }
                // The empty branch leaves a plan with only a trial at the trial clause alone.
                if(freeCreditCount == 0 && freeRbtProductCount == 0){
                }else if (freeCreditCount >= 0 && freeRbtProductCount > 0) {
                    sb.append(getString(R.string.subscription_info_plus_or_empty));
                    if (freeRbtProductCount == 1 && freeCreditCount < 1) {
                        sb.append(getString(R.string.subscription_info_get_one_free_song));
                    } else if (freeRbtProductCount == 1 && freeCreditCount == 1) {
                        sb.append(getString(R.string.subscription_info_get_one_free_song_and_one_more_hit));
                    } else if (freeRbtProductCount == 1 && freeCreditCount >= 2) {
                        sb.append(String.format(getString(R.string.subscription_info_get_one_free_song_and_z_more_hits), freeCreditCount));
                    } else if (freeRbtProductCount >= 2 && freeCreditCount < 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_free_songs_long), freeRbtProductCount));
                    } else if (freeRbtProductCount >= 2 && freeCreditCount == 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_free_songs_and_one_more_hit), freeRbtProductCount));
                    } else if (freeRbtProductCount >= 2 && freeCreditCount >= 2) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_free_songs_and_z_more_hits), freeRbtProductCount, freeCreditCount));
                    }
                } else if (freeCreditCount >= 0 && freeRbtProductCount == 0) {
                    sb.append(getString(R.string.subscription_info_plus_or_empty));
                    if (freeCreditCount == 1) {
                        sb.append(getString(R.string.subscription_info_more_hit));
                    } else {
                        sb.append(String.format(getString(R.string.subscription_info_more_hits), freeCreditCount));
                    }
                }
                sb.append("</b>");
            }else{
                // Without a trial, the product and credit counts pick one clause. Each earlier
                // test handles a count of exactly 1, so the later '>= 1' tests only match 2 or
                // more. Example: 3 songs and 0 credits give the x-free-songs text with 3.
                sb.append("<b>");
                if (freeRbtProductCount == 1 && freeCreditCount < 1) {
                    sb.append(getString(R.string.subscription_info_get_this_free_song));
                } else if (freeRbtProductCount == 1 && freeCreditCount == 1) {
                    sb.append(getString(R.string.subscription_info_get_this_free_song));
                    sb.append(getString(R.string.subscription_info_plus_or_empty));
                    sb.append(getString(R.string.subscription_info_more_hit));
                } else if (freeRbtProductCount == 1 && freeCreditCount >= 2) {
                    sb.append(getString(R.string.subscription_info_get_this_free_song));
                    sb.append(getString(R.string.subscription_info_plus_or_empty));
                    sb.append(String.format(getString(R.string.subscription_info_more_hits), freeCreditCount));
                } else if (freeRbtProductCount >= 1 && freeCreditCount < 1) {
                    sb.append(String.format(getString(R.string.subscription_info_get_x_free_songs), freeRbtProductCount));
                } else if (freeRbtProductCount >= 1 && freeCreditCount == 1) {
                    sb.append(String.format(getString(R.string.subscription_info_get_x_free_songs), freeRbtProductCount));
                    sb.append(getString(R.string.subscription_info_plus_or_empty));
                    sb.append(getString(R.string.subscription_info_more_hit));
                } else if (freeRbtProductCount >= 2 && freeCreditCount >= 2) {
                    sb.append(String.format(getString(R.string.subscription_info_get_x_free_songs), freeRbtProductCount));
                    sb.append(getString(R.string.subscription_info_plus_or_empty));
                    sb.append(String.format(getString(R.string.subscription_info_more_hits), freeCreditCount));
                } else if (freeRbtProductCount < 1 && freeCreditCount == 1) {
                    sb.append(getString(R.string.subscription_info_get_song));
                } else if (freeRbtProductCount < 1 && freeCreditCount >= 2) {
                    sb.append(String.format(getString(R.string.subscription_info_get_songs), freeCreditCount));
                }
                sb.append("</b>");
            }
        }
        return sb.toString();
    }

    /**
     * The confirm-panel version of the same message, with 'by confirming now' wording. With a
     * trial, one free song and no credits get the single-song text, and every other song case gets
     * the plural text formatted with the trial days. Without a trial, the singular form is used
     * when exactly one item is free (1 song and no credits, or no songs and 1 credit).
     */
    private String getSubConfirmMsg(IBillingPlan bp) {
        StringBuilder sb = new StringBuilder();
        if(bp == null){
            sb.append("<b>").append(getString(R.string.subscription_info_sign_up_now_and_except)).append(getString(R.string.subscription_info_free_songs3)).append("</b>");
            return sb.toString();
        }
        // Credits are halved here, as in getSubStartUpMsg.
        int freeCreditCount = bp.getCredit() / 2;
        int freeTrialDays = bp.getTrialDays();
        IRbtProductList freeRbtProductList = bp.getFreeProductList() != null ? bp.getFreeProductList() : new RbtProductList();
        int freeRbtProductCount = freeRbtProductList.getRbtProductCount();
        if(freeCreditCount == 0 && freeRbtProductList.getRbtProductCount() == 0 && freeTrialDays == 0){
            sb.append("<b>").append(getString(R.string.subscription_info_sign_up_now_and_except)).append(getString(R.string.subscription_info_free_songs3)).append("</b>");
        }else {
            // Free trial days version
            if (freeTrialDays > 0) {
                sb.append("<b>");
                if (freeCreditCount >= 0 && freeRbtProductCount > 0) {
                    if(freeRbtProductCount == 1 && freeCreditCount < 1){
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_one_free_song_by_confirming_now), freeTrialDays));
                    }else if (freeRbtProductCount == 1 && freeCreditCount == 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    } else if (freeRbtProductCount == 1 && freeCreditCount >= 2) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    } else if (freeRbtProductCount >= 2 && freeCreditCount < 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    } else if (freeRbtProductCount >= 2 && freeCreditCount == 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    } else if (freeRbtProductCount >= 2 && freeCreditCount >= 2) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    }
                } else if (freeCreditCount >= 0 && freeRbtProductCount == 0) {
                    // A trial with no songs: under 1 credit gives the plain trial text, exactly 1
                    // the single-song text, and more the plural text. The last two are formatted
                    // with the trial days.
                    if (freeCreditCount < 1) {
                        sb.append(getString(R.string.subscription_info_get_x_days_free_trial_by_confirming_now));
                    } else if (freeCreditCount == 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_your_free_song_by_confirming_now), freeTrialDays));
                    } else{
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    }
                }else {
                    //campaign text version
                    if(freeTrialDays > 1){
                        // This branch is reached only when a count is negative, since the two
                        // branches above cover both counts at zero or more.
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_by_confirming_now), freeTrialDays));
                    }else{
                        sb.append(getString(R.string.subscription_info_get_x_day_free_trial_by_confirming_now));
                    }
                }
                sb.append("</b>");
            } else {
                sb.append("<b>");
                if (freeRbtProductCount == 1 && freeCreditCount < 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_song_by_confirming_now));
                } else if (freeRbtProductCount == 1 && freeCreditCount == 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount == 1 && freeCreditCount >= 2) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount >= 1 && freeCreditCount < 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount >= 1 && freeCreditCount == 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount >= 2 && freeCreditCount >= 2) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount < 1 && freeCreditCount == 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_song_by_confirming_now));
                } else if (freeRbtProductCount < 1 && freeCreditCount >= 2) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                }
                sb.append("</b>");
            }
        }
        return sb.toString();
    }

    /**
     * Same logic as getSubConfirmMsg, except that a freemium plan without a trial gets
     * phone-number-verification wording. That wording is singular for exactly one free song with
     * no credits and plural otherwise. This is the version the PIN panel shows.
     */
    private String getSubConfirmMsgForPinLayout(IBillingPlan bp) {
        StringBuilder sb = new StringBuilder();
        if(bp == null){
            sb.append("<b>").append(getString(R.string.subscription_info_sign_up_now_and_except)).append(getString(R.string.subscription_info_free_songs3)).append("</b>");
            return sb.toString();
        }
        int freeCreditCount = bp.getCredit() / 2;
        int freeTrialDays = bp.getTrialDays();
        IRbtProductList freeRbtProductList = bp.getFreeProductList() != null ? bp.getFreeProductList() : new RbtProductList();
        int freeRbtProductCount = freeRbtProductList.getRbtProductCount();
        if(freeCreditCount == 0 && freeRbtProductList.getRbtProductCount() == 0 && freeTrialDays == 0){
            sb.append("<b>").append(getString(R.string.subscription_info_sign_up_now_and_except)).append(getString(R.string.subscription_info_free_songs3)).append("</b>");
        }else {
            // Free trial days version
            if (freeTrialDays > 0) {
                sb.append("<b>");
                if (freeCreditCount >= 0 && freeRbtProductCount > 0) {
                    if(freeRbtProductCount == 1 && freeCreditCount < 1){
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_one_free_song_by_confirming_now), freeTrialDays));
                    }else if (freeRbtProductCount == 1 && freeCreditCount == 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    } else if (freeRbtProductCount == 1 && freeCreditCount >= 2) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    } else if (freeRbtProductCount >= 2 && freeCreditCount < 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    } else if (freeRbtProductCount >= 2 && freeCreditCount == 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    } else if (freeRbtProductCount >= 2 && freeCreditCount >= 2) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    }
                } else if (freeCreditCount >= 0 && freeRbtProductCount == 0) {
                    if (freeCreditCount < 1) {
                        sb.append(getString(R.string.subscription_info_get_x_days_free_trial_by_confirming_now));
                    } else if (freeCreditCount == 1) {
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_your_free_song_by_confirming_now), freeTrialDays));
                    } else{
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_free_songs_by_confirming_now), freeTrialDays));
                    }
                }else {
                    //campaign text version
                    if(freeTrialDays > 1){
                        sb.append(String.format(getString(R.string.subscription_info_get_x_days_free_trial_by_confirming_now), freeTrialDays));
                    }else{
                        sb.append(getString(R.string.subscription_info_get_x_day_free_trial_by_confirming_now));
                    }
                }
                sb.append("</b>");
            } else {
                sb.append("<b>");
                // Freemium plans use phone number verification wording
                if(bp.getType() == BillingPlanType.FREEMIUM) {
                    if (freeRbtProductCount == 1 && freeCreditCount < 1) {
                        sb.append(getString(R.string.subscription_info_get_your_free_song_by_phone_number_verification));
                    } else {
                        sb.append(getString(R.string.subscription_info_get_your_free_songs_by_phone_number_verification));
                    }
                }
                else{
                // Non-freemium plans without a trial use the same singular and plural choice as
                // getSubConfirmMsg.
                if (freeRbtProductCount == 1 && freeCreditCount < 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_song_by_confirming_now));
                } else if (freeRbtProductCount == 1 && freeCreditCount == 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount == 1 && freeCreditCount >= 2) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount >= 1 && freeCreditCount < 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount >= 1 && freeCreditCount == 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount >= 2 && freeCreditCount >= 2) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                } else if (freeRbtProductCount < 1 && freeCreditCount == 1) {
                    sb.append(getString(R.string.subscription_info_get_your_free_song_by_confirming_now));
                } else if (freeRbtProductCount < 1 && freeCreditCount >= 2) {
                    sb.append(getString(R.string.subscription_info_get_your_free_songs_by_confirming_now));
                }
                }
                sb.append("</b>");
            }
        }
        return sb.toString();
    }

    /**
     * Fills the confirm panel: the operator label, the number, the terms and the price lines.
     * Without carrier billing support, the operator line shows a fixed string resource instead of
     * the carrier name. The confirmed carrier also becomes the selected carrier id.
     */
    private void updateConfirmLayout(boolean bReplaceCarrier) {
        TextView tvMobileOperator = (TextView) findViewById(R.id.tvMobileOperator);
        if (mCarrier != null) {
            if(!ListenApp.instance().authentication().isCarrierBillingSupported()){
                tvMobileOperator.setText(R.string.carrier_metro_pcs_user);
            }else {
                tvMobileOperator.setText(mCarrier.getName());
            }
            mCarrierId = mCarrier.getId();
        }

        // Upgrade wording and the upgrading flag are applied only when bReplaceCarrier is true. A
        // later plain refresh does not undo them.
        if (bReplaceCarrier) {
            TextView tvConfirmNow = (TextView) findViewById(R.id.tvConfirmNow);
            tvConfirmNow.setText(R.string.subscription_btn_text_confirm_upgrade_v4);
            TextView tvConfirmYourTitle = (TextView) findViewById(R.id.tvConfirmYourTitle);
            tvConfirmYourTitle.setText(R.string.subscription_confirm_your_upgrade);

            ListenAppConfig.Preference.D2C_LISTEN_IS_UPGRADING.setValue(true);
        }

        // The number is read the first time this panel needs it and is then kept in mPhoneNumber.
        if (TextUtils.isEmpty(mPhoneNumber)) {
            mPhoneNumber = readPhoneNumberFromIntentOrPhoneInfo(getIntent());
        }

        TextView tvPhoneNumber = (TextView) findViewById(R.id.phoneNumber);
        // In the web-view flow, the number shown is the stored MSISDN preference, not
        // mPhoneNumber.
        if(ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.getValue()){
            tvPhoneNumber.setText(UiUtils.getPhoneNumberFormatted(ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_MSISDN.getValue()));
        }else {
            tvPhoneNumber.setText(UiUtils.getPhoneNumberFormatted(mPhoneNumber));
        }

        final ViewGroup llLegalInfo = (ViewGroup) findViewById(R.id.llLegalInfo);
        llLegalInfo.setVisibility(View.VISIBLE);

        // The confirm terms use a different string from the intro confirm panels and go through
        // the same clickable-part helper.
        final String tvTerms = getString(R.string.subscription_by_terms_policy_2);
        final TextView tvConfirmTerms = (TextView) findViewById(R.id.tvTerms);
        tvConfirmTerms.setMovementMethod(LinkMovementMethod.getInstance());
        tvConfirmTerms.setText(addClickablePartForSubscription(tvTerms), TextView.BufferType.SPANNABLE);

        // Unlike the price lines on the other panels, these read mBillingPlan directly, so CONFIRM
        // needs a loaded plan when it is shown.
        final TextView tvBtnBottomInfo = (TextView) findViewById(R.id.tvSubscriptionBtnInfo);
        tvBtnBottomInfo.setText(String.format(getString(R.string.common_price_month), removeFormattedPrice(mBillingPlan.getCurrencySymbolAndFormattedPrice())));

        final TextView tvBottomMsg = (TextView)findViewById(R.id.tvBottomMsg);
        tvBottomMsg.setText(String.format(getString(R.string.subscription_intro_confirm_msg1), removeFormattedPrice(mBillingPlan.getCurrencySymbolAndFormattedPrice())));
    }

    /**
     * Only the price is refreshed, and only when a plan is loaded. The checkbox and buttons keep
     * their state.
     */
    private void updateLegacyCTLayout() {
        if(mBillingPlan != null) {
            TextView tvSubscriptionBtnInfo = (TextView) findViewById(R.id.tvLegacyUpgradePrice);
            tvSubscriptionBtnInfo.setText(String.format(getString(R.string.common_new_price_month), removeFormattedPrice(mBillingPlan.getCurrencySymbolAndFormattedPrice())));
        }
    }

    /**
     * Builds button text: empty for no plan, and a fixed free-use text for freemium. Other plans
     * get an optional after-trial prefix with the day count, then the price and a per-month
     * suffix; a non-freemium plan with an empty id gives an empty string. The price comes from
     * mBillingPlan, not from bp, so both must be the same plan for the text to match.
     */
    protected String getSubscriptionBtnText(IBillingPlan bp) {
        StringBuilder sb = new StringBuilder();
        if (bp == null) {
            return sb.toString();
        }
        if (bp.getType() == BillingPlanType.FREEMIUM) {
            sb.append(getString(R.string.subscription_btn_free_use_no_monthly_free));
        } else if (!TextUtils.isEmpty(bp.getId())) {
            if (bp.getTrialDays() > 0) {
                sb.append(String.format(getString(R.string.subscription_btn_after_trial), bp.getTrialDays()));
            }
            sb.append(removeFormattedPrice(mBillingPlan.getCurrencySymbolAndFormattedPrice()));
            sb.append(getString(R.string.subscription_btn_month));
        }
        return sb.toString();
    }

    /**
     * Picks the bottom legal text by country code, compared case-insensitively. UK and DE have
     * their own strings, and any other code uses the US ones. A null plan or an empty code returns
     * an empty string.
     */
    protected String getSubscriptionBottomText(IBillingPlan bp, String countryCode) {
        StringBuilder sb = new StringBuilder();
        if (bp == null || TextUtils.isEmpty(countryCode)) {
            return sb.toString();
        }
        if (countryCode.equalsIgnoreCase("UK")) {
            if (bp.getType() == BillingPlanType.FREEMIUM) {
                sb.append(getString(R.string.subscription_bot_msg_freemium_uk));
            } else {
                if (bp.getTrialDays() > 0) {
                    sb.append(String.format(getString(R.string.subscription_bot_msg_campaign_uk_with_trial_days), removeFormattedPrice(bp.getCurrencySymbolAndFormattedPrice())));
                } else {
                    sb.append(String.format(getString(R.string.subscription_bot_msg_campaign_uk), removeFormattedPrice(bp.getCurrencySymbolAndFormattedPrice())));
                }
            }
        } else if (countryCode.equalsIgnoreCase("DE")) {
            // For DE, only STANDARD and PREMIUM plans get text besides freemium; any other type
            // leaves the string empty. The DE strings take no price argument.
            if (bp.getType() == BillingPlanType.FREEMIUM) {
                sb.append(getString(R.string.subscription_bot_msg_freemium_de));
            } else {
                if (bp.getType() == BillingPlanType.STANDARD) {
                    if (bp.getTrialDays() > 0) {
                        sb.append(getString(R.string.subscription_bot_msg_campaign_de_with_trial_days_standard));
                    } else {
                        sb.append(getString(R.string.subscription_bot_msg_campaign_de_standard));
                    }
                } else if (bp.getType() == BillingPlanType.PREMIUM) {
                    if (bp.getTrialDays() > 0) {
                        sb.append(getString(R.string.subscription_bot_msg_campaign_de_with_trial_days_premium));
                    } else {
                        sb.append(getString(R.string.subscription_bot_msg_campaign_de_premium));
                    }
                }
            }
        } else {
            // Outside UK and DE, the wording also depends on carrier billing support, which
            // chooses between the plain and the _iap string variants. The price is inserted with
            // '.00' removed.
            final boolean isCarrierBillingSupported = ListenApp.instance().authentication().isCarrierBillingSupported();
            if (bp.getType() == BillingPlanType.FREEMIUM) {
                if(isCarrierBillingSupported){
                    sb.append(getString(R.string.subscription_bot_msg_freemium_us));
                }else{
                    sb.append(getString(R.string.subscription_bot_msg_freemium_us_iap));
                }
            } else {
                if (bp.getTrialDays() > 0) {
                    if(isCarrierBillingSupported) {
                        sb.append(String.format(getString(R.string.subscription_bot_msg_campaign_us_with_trial_days), removeFormattedPrice(bp.getCurrencySymbolAndFormattedPrice())));
                    }else{
                        sb.append(String.format(getString(R.string.subscription_bot_msg_campaign_us_with_trial_days_iap), removeFormattedPrice(bp.getCurrencySymbolAndFormattedPrice())));
                    }
                } else {
                    if (isCarrierBillingSupported) {
                        sb.append(String.format(getString(R.string.subscription_bot_msg_campaign_us), removeFormattedPrice(bp.getCurrencySymbolAndFormattedPrice())));
                    }else{
                        sb.append(String.format(getString(R.string.subscription_bot_msg_campaign_us_iap), removeFormattedPrice(bp.getCurrencySymbolAndFormattedPrice())));
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Removes every '.00' from the text so whole prices read shorter: '$5.00' becomes '$5', and
     * '$4.99' is unchanged. The argument must not be null.
     */
    private String removeFormattedPrice(final String formattedPrice) {
        return formattedPrice.replace(".00", "");
    }

    /**
     * Back steps one panel toward the start. On INTRO and LEGACY_UPGRADE it returns to PIN entry
     * once the PIN panel has been shown; otherwise it calls pressBackToFinish and re-renders the
     * same panel. Confirm panels step back to their intro or upgrade panel.
     */
    @Override
    public void onBackPressed() {
        switch (mLayout) {
            case INTRO:
                if(ListenAppConfig.Preference.SUBSCRIPTION_VERIFY_PIN_STATUS_ON.getValue()) {
                    mLayout = LAYOUT.VERIFY_USER;
                    updateLayouts();
                }else {
                    // pressBackToFinish is followed by a re-render of the same panel, so if that
                    // call does not end the activity, the screen stays as it was.
                    pressBackToFinish();
                    mLayout = LAYOUT.INTRO;
                    updateLayouts();
                }
                break;
            // The two confirm-style panels step back without checking any flag.
            case INTRO_CONFIRM:
                mLayout = LAYOUT.INTRO;
                updateLayouts();
                break;
            case LEGACY_UPGRADE:
                if(ListenAppConfig.Preference.SUBSCRIPTION_VERIFY_PIN_STATUS_ON.getValue()) {
                    mLayout = LAYOUT.VERIFY_USER;
                    updateLayouts();
                }else {
                    pressBackToFinish();
                    mLayout = LAYOUT.LEGACY_UPGRADE;
                    updateLayouts();
                }
                break;
            case LEGACY_UPGRADE_CONFIRM:
                mLayout = LAYOUT.LEGACY_UPGRADE;
                updateLayouts();
                break;
            case CONFIRM: {
                // In the web-view flow, CONFIRM has no earlier panel here, so back goes to
                // pressBackToFinish.
                if(ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW.getValue()){
                    pressBackToFinish();
                    break;
                }

                // The previous panel follows the user type. For any other type, mLayout stays
                // CONFIRM and the panel is only re-rendered.
                if(getSubscriptionUserType() == USER.NON_RBT_USER) {
                    mLayout = LAYOUT.INTRO;
                }else if(getSubscriptionUserType() == USER.LEGACY_CT_USER){
                    mLayout = LAYOUT.LEGACY_UPGRADE;
                }

                updateLayouts();
            }
            break;
            // Every panel without a case above ends here, including VERIFY_USER,
            // UNSUPPORTED_CARRIER, SHOW_INTRO_ANIMATION, SHOW_UH_OH and MIGRATION_EULA.
            default: {
                pressBackToFinish();
                break;
            }
        }
    }
}
