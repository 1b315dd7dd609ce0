/*
 * Runs the intro subscription screens. It reads subscriber flags, carrier and billing plans from
 * the launching intent, then takes the user through requesting an SMS PIN, verifying it, and
 * subscribing to a billing plan, through carrier billing or an in-app purchase. Each server call
 * shows the shared progress dialog and disables its button; its callback picks the next screen by
 * setting mLayout and calling the subclass's updateLayouts. The expected order is requestPinCode
 * (stores mPhoneNumber and mCarrier), then verifyPin (needs both), then handleJoin or subscribe
 * (need mBillingPlan). An SMS receiver, registered only between onResume and onPause, copies an
 * incoming PIN into the verify field.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.ICarrierList;
import com.valsaro.metrorbt.domain.components.authentication.ICarrierListCallback;
import com.valsaro.metrorbt.domain.components.authentication.IPhone;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.RnEditText;
import com.valsaro.metrorbt.foundation.persistent.json.IndexedStorageJSON;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogUpdateApp;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.GoogleInAppSubscription;
import com.valsaro.metrorbt.ui.common.ToastMsgToCloseListen;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.sub.PrivacyPolicyActivity;
import com.valsaro.metrorbt.ui.sub.TermsAndConditionsActivity;
import com.valsaro.metrorbt.ui.tmo_legacy.BrowserActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base activity for the intro subscription process.
 */
public abstract class AbstractSubscriptionActivity extends
        BaseFragmentActivity {

    /**
     * Intent extra keys read by handleIntent; each reader resets its field to a default first, so
     * a relaunch without the extra clears the old value.
     */
    protected static final String PARAM_IS_RBT_SUBSCRIBER = "is_rbt_subscriber";

    protected static final String PARAM_UPGRADABLE = "upgradable";

    /**
     * Holds a string; getSubscriptionUserType compares it with the literal "null", ignoring case,
     * to pick the D2C user type.
     */
    protected static final String PARAM_SUBSCRIPTION_AUTH_KEY = "subscriptionAuthKey";

    protected static final String PARAM_PHONE_NUMBER = "phone_number";

    /**
     * Holds a JSON object string that the app serializer turns into an ICarrier.
     */
    protected static final String PARAM_CARRIER = "carrier";

    /**
     * Holds a JSON array string of billing plans; only the first STANDARD plan in it is kept.
     */
    protected static final String PARAM_BILLINGPLANS = "billing_plans";

    /**
     * Holds a long of epoch milliseconds; 0 or a missing extra leaves mUnsubscriptionDate null.
     */
    protected static final String PARAM_UNSCRIPTION_DATE = "unscription_date";

    private static final String TAG = "AbstractSubscriptionActivity";

    /**
     * True from the moment a verify or subscribe request is sent until its callback arrives.
     */
    private boolean mServerRequestProgress;

    protected ICarrierList mCarrierList;

    /**
     * Set by the first back press and cleared 2 seconds later by a posted runnable; a second press
     * inside that window exits the app.
     */
    private boolean mBackKeyPressed;

    protected boolean mIsRbtSubscriber;

    protected boolean mIsUpgradable;

    /**
     * A non-null date is the only signal isSubscribedUser checks.
     */
    protected Date mUnsubscriptionDate;

    /**
     * Reset to an empty string on every intent, so without the extra it can never equal "null".
     */
    protected String mSubscriptionAuthKey;

    protected String mCarrierId;

    /**
     * Shared by every request; each request hides the previous dialog and usually creates a new
     * one, so only the latest one is tracked.
     */
    protected DialogProgress mProgressDialog;

    /**
     * The plan that subscribe and the paid flow act on; it can come from the intent, the standard
     * plan request or the campaign plan request, and a later source replaces an earlier one.
     */
    protected IBillingPlan mBillingPlan;

    /**
     * Screens the subclass draws in updateLayouts; callbacks set mLayout to one of these and then
     * ask for a redraw.
     */
    protected enum LAYOUT {
        INTRO,
        VERIFY_USER,
        UNSUPPORTED_CARRIER,
        CONFIRM,
        SHOW_INTRO_ANIMATION,
        SHOW_UH_OH, LEGACY_UPGRADE,
        INTRO_CONFIRM,

        LEGACY_UPGRADE_CONFIRM,
        MIGRATION_EULA
    }

    /**
     * Created only by the subscribe poll, which reposts its runnable on this handler.
     */
    private Handler mHandler;

    /**
     * Request code passed to the in-app subscription launch so the purchase result can be matched
     * to this screen.
     */
    protected static final int RC_REQUEST = 10001;

    protected LAYOUT mLayout = LAYOUT.INTRO;

    /**
     * Kind of user computed by getSubscriptionUserType from the intent flags; it stays CTPBL_USER
     * until that method runs.
     */
    protected enum USER {
    	CTPBL_USER,
    	NON_RBT_USER,
    	LEGACY_CT_USER,
    	D2C_LISTEN_USER
	}
    
	protected USER mUserType = USER.CTPBL_USER; 

    protected boolean mIsCompanyPhoneNumber;

	/**
	 * Result of the last PIN verification, stored before any screen change.
	 */
	private AuthenticationError mAuthenticationError;

	/**
	 * Carrier used for PIN verification and for the terms link; set from the intent or by a
	 * successful PIN request.
	 */
	protected ICarrier mCarrier;

	/**
	 * Number sent to verifyPIN; a successful PIN request sets it, and a non-empty phone field
	 * replaces it during verification.
	 */
	protected String mPhoneNumber;

	/**
	 * Advances by 2 for each 2 second poll, so it tracks elapsed seconds; the poll gives up once
	 * it reaches 10.
	 */
	private int mMetroPCSSubscribeCheckCount = 0;

    protected SmsReceiverForVerification mSmsReceiver;

    /**
     * Payload returned by the store before an in-app purchase; empty until that request completes.
     */
    protected String mPayload = "";

    /**
     * Analytics category attached to every event sent here; chosen once per activity instance in
     * onCreate.
     */
    protected String mGaCategory;

    /**
     * Order matters: the analytics category must exist before any event is sent, and the SMS
     * receiver must exist before onResume registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setGACategory();
        
        // A default dialog so later calls that only show or hide it have something to act on
        // before any request has run.
        mProgressDialog = DialogProgress.createDialogWithMessage(this,
                R.string.common_indicator_please_wait_msg);
        
        initSmsReceiver(); 
        
        handleIntent(getIntent());
    }
    
    /**
     * Region Korea takes priority over a linked MAT install; every other install is reported as
     * organic.
     */
    private void setGACategory() {
        if (UiUtils.isRegionKorea()) {
            mGaCategory = "Subscription_SKT";
        } else if (IntroUtils.isMATLinked(this)) {
        	mGaCategory = "Subscription_MAT";
        } else {
        	mGaCategory = "Subscription_Organic"; 
        }
    }

    /**
     * Subclasses render the screen that mLayout names; every callback here ends by calling one of
     * these overloads.
     */
    protected abstract void updateLayouts();

    protected abstract void updateLayouts(boolean useAnimation);

    /**
     * Called when the carrier list arrives so the subclass can refill its carrier picker from
     * mCarrierList.
     */
    protected abstract void updateCarrierSpinner();

    /**
     * Runs from onCreate and again from onNewIntent, so every value from a new intent replaces the
     * old one; the carrier is the exception and is kept when the new intent lacks it.
     */
    private void handleIntent(Intent intent) {
        UiUtils.log(TAG, "handleIntent()");

        readRbtSubscriberStatusFromIntent(intent);
        readUpgradableFromIntent(intent);
        readSubscriptionAuthKeyFromIntent(intent);
        readCarrierFromIntent(intent);
		readBillingPlansAndUnsubscriptionDateFromIntent(intent);
    }

	/**
	 * The intent extra wins; the device number from the app's phone info is used only when the
	 * extra is missing or empty, and an empty string is returned when neither has a value.
	 */
	protected String readPhoneNumberFromIntentOrPhoneInfo(Intent intent) {

		String phoneNumber = "";
		if (intent != null && intent.hasExtra(PARAM_PHONE_NUMBER)) {
			phoneNumber = intent.getStringExtra(PARAM_PHONE_NUMBER);
		}

		if (TextUtils.isEmpty(phoneNumber)) {
			if (ListenApp.instance().phone() != null) {
				IPhone phone = ListenApp.instance().phone();
				String number = phone.getNumber();

				if (!TextUtils.isEmpty(number)) {
					phoneNumber = number;
				}
			}
		}
		
		return phoneNumber;
	}

    protected void readRbtSubscriberStatusFromIntent(Intent intent) {
        mIsRbtSubscriber = false;
        if (intent == null) return;
        if (intent.hasExtra(PARAM_IS_RBT_SUBSCRIBER))
            mIsRbtSubscriber = intent.getBooleanExtra(PARAM_IS_RBT_SUBSCRIBER, false);
    }

    protected void readUpgradableFromIntent(Intent intent) {
        mIsUpgradable = false;
        if (intent == null) return;
        if (intent.hasExtra(PARAM_UPGRADABLE)) mIsUpgradable = intent.getBooleanExtra(PARAM_UPGRADABLE,
                false);
    }

    protected void readSubscriptionAuthKeyFromIntent(Intent intent) {
        mSubscriptionAuthKey = "";
        if (intent == null) return;
        if (intent.hasExtra(PARAM_SUBSCRIPTION_AUTH_KEY)) mSubscriptionAuthKey = intent
                .getStringExtra(PARAM_SUBSCRIPTION_AUTH_KEY);
    }

    /**
     * Unlike the other readers, this one does not clear mCarrier first, so an intent without a
     * carrier keeps the one already held.
     */
    protected void readCarrierFromIntent(Intent intent) {
        if (intent == null) return;
        
        if (!intent.hasExtra(PARAM_CARRIER)) {
        	return;
    	}
        
        String carrierJson = intent.getStringExtra(PARAM_CARRIER);
        if (carrierJson != null && carrierJson.length() > 0) {
        	StructuredStorageJSON json = StructuredStorageJSON.createFromString(carrierJson);
            mCarrier = ListenApp.instance().serializer().readCarrier(json);
        }
    }

    /**
     * Also picks mBillingPlan: the first STANDARD plan in list order, for example the second entry
     * of a list holding a FREEMIUM plan and then a STANDARD plan. If no STANDARD plan is present,
     * any earlier mBillingPlan is kept.
     */
    protected void readBillingPlansAndUnsubscriptionDateFromIntent(Intent intent) {
		IBillingPlanList billingPlans = null;
		// Cleared up front so a relaunch without a date makes isSubscribedUser false again.
		mUnsubscriptionDate = null;

		if (intent == null)
			return;

		if (intent.hasExtra(PARAM_BILLINGPLANS)) {
			IndexedStorageJSON json = IndexedStorageJSON
					.createFromString(intent.getStringExtra(PARAM_BILLINGPLANS));
			billingPlans = ListenApp.instance().serializer()
					.readBillingPlanList(json);
		}

		// 0 means no date, so a genuine epoch-zero timestamp would also be read as not subscribed.
		long time = 0;
		if (intent.hasExtra(PARAM_UNSCRIPTION_DATE)) {
			time = intent.getLongExtra(PARAM_UNSCRIPTION_DATE, 0);
		}
		if (time != 0) {
			mUnsubscriptionDate = new Date(time);
		}

		if (billingPlans != null) {
			for (IBillingPlan billingPlan : billingPlans) {
				if (billingPlan.getType() == BillingPlanType.STANDARD) {
					// set first standard billing plan
					mBillingPlan = billingPlan;
					break;
				}
			}
		}
	}
    
    /**
     * A known unsubscription date is treated as an existing subscription; subscribe then skips the
     * default RBT selection at startup.
     */
    protected boolean isSubscribedUser() {
    	return mUnsubscriptionDate != null;
    }
    
    private boolean isFirstLoading() {
    	return true;
    }

    /**
     * The receiver is only created here; onResume registers it and onPause unregisters it.
     */
    private void initSmsReceiver() {
        mSmsReceiver = new SmsReceiverForVerification();
        mSmsReceiver.setOnSmsReceiver(new SmsReceiverForVerification.OnPinCodeListener() {
            @Override
            public void onPinCodeReceived(String pinCode) {
                // PINs longer than 4 characters are ignored, and etVerifyPin must exist in the
                // current layout when an SMS arrives.
                if (!TextUtils.isEmpty(pinCode) && pinCode.length() <= 4) {
                    EditText etVerifyPin = (EditText) findViewById(R.id.etVerifyPin);
                    etVerifyPin.setText(pinCode);
                    // Moves the cursor to the end of the filled PIN so further typing appends to
                    // it.
                    etVerifyPin.setSelection(pinCode.length());
                }
            }
        });
    }

    /**
     * Does nothing without a phone number and a carrier that has an id. On success, or when the
     * server reports NOT_ALREADY_SUBSCRIBER, it stores the number and carrier that verifyPin later
     * requires and unlocks the PIN field.
     */
    protected void requestPinCode(final String phoneNumber, final ICarrier carrier) {
        if (TextUtils.isEmpty(phoneNumber) || carrier == null
                || TextUtils.isEmpty(carrier.getId())) {
            return;
        }
        
		GAUtils.sendEventToGA(this, mGaCategory,
				"API", "RequestPIN", null, null);

		// Hides the current dialog before replacing the reference, so the old one is not left on
		// screen with nothing pointing at it.
		if (mProgressDialog != null)
			mProgressDialog.hide();
        mProgressDialog = DialogProgress.createDialogWithMessage(this,
                R.string.common_indicator_please_wait_msg);
        mProgressDialog.show();

        // Disabled for the duration of the request and re-enabled once it completes.
        final Button btnGetPinCode = (Button) findViewById(R.id.btnGetPinCode); // Get It button
        btnGetPinCode.setEnabled(false);
        
        final EditText etVerifyPin = (EditText) findViewById(R.id.etVerifyPin);
        
        IAuthenticationCenter authenticator = ListenApp.instance().authentication();

        authenticator.requestPIN(phoneNumber, carrier,
                new IAuthenticationCallback() {

            @Override
            public void onComplete(AuthenticationErrorState error) {
            	
            }
            
                    @Override
                    public void onComplete(AuthenticationError error) {
                    	
						// Runs for every result, so the progress dialog and the Get It button are
						// always restored before the outcome is handled.
						if (mProgressDialog != null) {
							mProgressDialog.hide();
						}
						btnGetPinCode.setEnabled(true);
                        
						// The first switch only reports success or failure to analytics; the
						// second decides what the user sees.
						switch (error) {
							case NONE:
								GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
					                    "API", "RequestPIN_Rst", "Succeeded", null);
								break;

							default:
								GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
					                    "API", "RequestPIN_Rst", "Failed", null);
								break;
						}

                        switch (error) {
                            case NONE:
                            	// fall through
                            case NOT_ALREADY_SUBSCRIBER:
                                Toast.makeText(AbstractSubscriptionActivity.this,
                                        R.string.membership_auth_phone_number_btn_click_toast_msg,
                                        Toast.LENGTH_SHORT).show();

                                // Saved only after the server accepts the request, because
                                // verifyPin returns early until both are set.
                                mPhoneNumber = phoneNumber;
                                mCarrier = carrier;
                                
								etVerifyPin.setEnabled(true);
								
								// Numeric input brings up a number keypad for the PIN.
								int inputType = InputType.TYPE_CLASS_NUMBER;
								etVerifyPin.setInputType(inputType);
								
								// Request focus to show keyboard
								etVerifyPin.requestFocus();

                                // Redraws without animation, keeping the current mLayout so the
                                // screen can show the now-enabled PIN field.
                                updateLayouts(false);
                                break;
                            case CAN_NOT_CONNECT_TO_SERVER:
                                NetworkErrorPopup.show(AbstractSubscriptionActivity.this);
                                break;
                            case INVALID_APP_VERSION:
                                DialogUpdateApp.forceUpdate(AbstractSubscriptionActivity.this);
                                break;
                            // These results show nothing here and leave the layout unchanged.
                            case NOT_SUPPORTED_USER_TYPE:
                                break;
                            case UNSUPPORTED_CARRIER:
                            	break;

                            case PAYMENT_NOT_SUPPORTED:
                            case ACCOUNT_IS_SUSPENDED:
                            case AUTH_NOT_SUPPORTED_USER_ERROR:
                                break;

                            default:
                                // Any other result is treated as an invalid number: region Korea
                                // gets a dialog with an empty OK handler, other regions get a
                                // short toast.
                                if (UiUtils.isRegionKorea()) {
                                    DialogMessage.show(AbstractSubscriptionActivity.this,
                                            R.string.popup_title_empty,
                                            R.string.membership_auth_err_msg_invalid_msisdn,
                                            R.string.common_btn_confirm_title,
                                            new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                } else {
                                    Toast.makeText(AbstractSubscriptionActivity.this,
                                            R.string.membership_auth_err_msg_invalid_msisdn,
                                            Toast.LENGTH_SHORT).show();
                                }
                                btnGetPinCode.setEnabled(true);
                                break;
                        }
                    }
                });
    }

    /**
     * Plain verification with no auth key, no campaign confirmation and no payment payload.
     */
    protected void verifyPin(String pin, boolean isLegacyUpgrade) {
        verifyPin(pin, isLegacyUpgrade, null, false, null);
    }
    
    /**
     * Needs mPhoneNumber and mCarrier from a successful requestPinCode, or from the subclass, plus
     * a non-empty PIN; otherwise it returns before sending anything. The callback runs three
     * switches in turn: analytics, user messages by error name, then the next screen by ordinal,
     * so one result can both show a message and change the screen.
     */
    protected void verifyPin(String pin, boolean isLegacyUpgrade, String subscriptionAuthKey, boolean confirmCampaign, String paymentPayload) {
        if (TextUtils.isEmpty(mPhoneNumber) || mCarrier == null || TextUtils.isEmpty(pin)) {
            return;
        }
        
		GAUtils.sendEventToGA(this, mGaCategory,
				"API", "VerifyPin", null, null);
        
        final EditText etVerifyPin = (EditText) findViewById(R.id.etVerifyPin);
        final Button btnVerify = (Button) findViewById(R.id.btnVerify);

		// Region Korea shows a registering message; other regions show the generic wait message.
		if (UiUtils.isRegionKorea()) {

			if (mProgressDialog != null)
				mProgressDialog.hide();
			mProgressDialog = DialogProgress
					.createDialogWithMessage(this,
							R.string.common_indicator_registering_msg);
			mProgressDialog.show();
		} else {

			if (mProgressDialog != null)
				mProgressDialog.hide();
			mProgressDialog = DialogProgress
					.createDialogWithMessage(this,
							R.string.common_indicator_please_wait_msg);
			mProgressDialog.show();
		}
        
        // Keeps the verify button disabled until a screen change or a re-enable, so the PIN is not
        // sent twice.
        btnVerify.setEnabled(false);
        
        UiUtils.hideKeyboard(AbstractSubscriptionActivity.this);
        
		mServerRequestProgress = true;
		
		// What is typed in the phone field takes priority over the number saved by requestPinCode;
		// an empty field keeps the saved number.
		RnEditText tvPhoneNumber = (RnEditText) findViewById(R.id.etPhoneNumber);
		if(!TextUtils.isEmpty(tvPhoneNumber.getText().toString())) {
			mPhoneNumber = tvPhoneNumber.getText().toString();
		}
		
		ListenApp.instance().authentication()
				.verifyPIN(mPhoneNumber, mCarrier, pin, subscriptionAuthKey, confirmCampaign, paymentPayload, new IAuthenticationCallback() {

            @Override
            public void onComplete(AuthenticationError error) {
				
				// Hidden first because several branches below open dialogs or new screens.
				mProgressDialog.hide();
				mAuthenticationError = error;
				mServerRequestProgress = false;
				
				// Server-confirmed subscribers and newly verified users are reported separately;
				// every other result counts as Failed.
				switch (error) {
					case NONE:
						GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
			                    "API", "VerifyPIN_Rst", "SubscribedUser", null);
						break;

					case NOT_ALREADY_SUBSCRIBER:
						GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
			                    "API", "VerifyPIN_Rst", "Succeeded", null);
						break;

					default:
						GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
			                    "API", "VerifyPIN_Rst", "Failed", null);
						break;
				}
				
                // The results listed first get no message here; their screen is chosen by the
                // ordinal switch that follows.
                switch (error) {
                    case NONE:
                    case NOT_ALREADY_SUBSCRIBER:
                    case NOT_SUPPORTED_USER_TYPE:
                    case INVALID_APP_VERSION:
                    case UNSUPPORTED_CARRIER:
                        
                    case PAYMENT_NOT_SUPPORTED:
                    case ACCOUNT_IS_SUSPENDED:
                    case AUTH_NOT_SUPPORTED_USER_ERROR:

                    case D2C_LISTEN_SUBSCRIBER:
                    case LEGACY_CALLER_TUNES_SUBSCRIBER:
                        // handled elsewhere...
                        break;

					case CAN_NOT_CONNECT_TO_SERVER:
						NetworkErrorPopup.show(AbstractSubscriptionActivity.this);
						break;

					case INVALID_MSISDN:
						IntroUtils.showSubscribeFailure(AbstractSubscriptionActivity.this);
						break;

                    case INVALID_PIN:
                        Toast.makeText(AbstractSubscriptionActivity.this,
                                R.string.membership_auth_err_msg_invalid_pin, Toast.LENGTH_SHORT)
                                .show();
                        break;

                    case PIN_EXPIRED:
                        Toast.makeText(AbstractSubscriptionActivity.this,
                                R.string.membership_auth_err_msg_expired_pin, Toast.LENGTH_SHORT)
                                .show();
                        break;

					case PIN_REQUEST_LOCKED:
						DialogMessage.show(AbstractSubscriptionActivity.this,
								R.string.error_pin_request_locked_title,
								R.string.error_pin_request_locked_msg,
								R.string.common_btn_ok_title,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						break;

					case PIN_VERIFICATION_LOCKED:
						DialogMessage.show(AbstractSubscriptionActivity.this,
								R.string.error_pin_verification_locked_title,
								R.string.error_pin_verification_locked_msg,
								R.string.common_btn_ok_title,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						break;

					case USER_AUTHENTICATION_FAILED:
						IntroUtils.showSubscribeFailure(AbstractSubscriptionActivity.this);
						break;

					case INVALID_BILLING_TOKEN:
						IntroUtils.showSubscribeFailure(AbstractSubscriptionActivity.this);
						break;
						
					case SUSPENDED_MSISDN:
						ExceptionCasesActivity.suspendedMsisdnException(AbstractSubscriptionActivity.this);
						break;

                    default:
						IntroUtils.showSubscribeFailure(AbstractSubscriptionActivity.this);
                        break;
                }

                // Cases below are AuthenticationError ordinals.
                switch (error.ordinal()) {
                    // Ordinal 0 is the first constant in AuthenticationError, which NONE matches
                    // above. An account migrated from LISTEN without EULA consent goes to the EULA
                    // screen; any other account goes to the intro animation.
                    case 0:
                        try {
                        	IAccount account = ListenApp.instance().getAccount(); 
                        	
                        	// Any exception in this check, such as a missing account or migration
                        	// source, is caught below and leads to the intro animation, so a
                        	// verified user is never stuck on this screen.
                        	if (account.getMigrationSource().equalsIgnoreCase("LISTEN") && account.isEulaConsent() == false) {
                        		mLayout = LAYOUT.MIGRATION_EULA;
                        		updateLayouts();
                        	} else {
	            				mLayout = LAYOUT.SHOW_INTRO_ANIMATION;
	                            updateLayouts();
						}
                        }
                        catch(Exception e) {
                        	e.printStackTrace();
                        	
            				mLayout = LAYOUT.SHOW_INTRO_ANIMATION;
                            updateLayouts();
                        }
						break;

					// The verified number is saved to a preference before returning to the intro
					// layout; the subscribe poll reads this preference to decide whether to wait
					// for a result.
					case 13:
                        ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.setValue(mPhoneNumber);

                        mLayout = LAYOUT.INTRO;
                        updateLayouts();
						break;

					case 15:
						mLayout = LAYOUT.SHOW_UH_OH;
						updateLayouts();
						break;

					// When the legacy subscription page is enabled and did not come from the web
					// view, the number is saved and the browser screen is started. The layout
					// choice that follows still runs after finish(), and picks CONFIRM with
					// animation or LEGACY_UPGRADE depending on the web view flag.
					case 14:
						if (ListenAppConfig.Preference.DO_NOT_SHOW_LEGACY_CT_SUBSCRIPTION
								.getValue(false)
								&& !ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW
										.getValue()) {
							if (!TextUtils.isEmpty(mPhoneNumber)) {
								ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_MSISDN
										.setValue(mPhoneNumber);
							}
							
							Intent intent = new Intent(AbstractSubscriptionActivity.this, BrowserActivity.class);
							startActivity(intent);
							finish();
						}

						if (ListenAppConfig.Preference.LEGACY_CT_SUBSCRIPTION_FROM_WEBVIEW
								.getValue()) {
							mLayout = LAYOUT.CONFIRM;
							updateLayouts(true);
						} else {
							mLayout = LAYOUT.LEGACY_UPGRADE;
							updateLayouts();
						}
						
						break;

                    // PIN retry cases: the field is cleared and focused, and the verify button
                    // stays disabled until the subclass enables it again.
                    case 10:
                    case 21:
                    case 22:
                        etVerifyPin.setText("");
                        // Request focus to show keypad
                        etVerifyPin.requestFocus();
                        btnVerify.setEnabled(false);

						// The keyboard is shown after 1000 ms so the view can settle after the
						// messages shown above.
						etVerifyPin.postDelayed(new Runnable() {
							@Override
							public void run() {
								UiUtils.showKeyboard(AbstractSubscriptionActivity.this, etVerifyPin);
							}
						}, 1000);
                        break;

					case 11:
                        mLayout = LAYOUT.VERIFY_USER;
                        updateLayouts();
                        break;

                    // Every ordinal not listed returns the user to VERIFY_USER, the same screen
                    // ordinal 11 picks.
                    default:
                        mLayout = LAYOUT.VERIFY_USER;
                        updateLayouts();
                        break;
                }
            }

            @Override
            public void onComplete(AuthenticationErrorState error) {
            }
            
                });
    }

	/**
	 * With no saved subscribe number it goes straight to VERIFY_USER. Otherwise it polls every 2
	 * seconds until the success preference is true or the counter reaches 10. Trace: checks run at
	 * 2, 4, 6, 8 and 10 seconds, with the counter then 0, 2, 4, 6, 8; at 12 seconds it reads 10,
	 * so the dialog closes, the success flag is cleared and the failure screen opens.
	 */
	private void checkMetroPCSSubscribe() {
		
		UiUtils.log("rowan", "AbstractSubscriptionActivity number Subscribe = " + ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.getValue());

		if (TextUtils.isEmpty(ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.getValue())) {

			mLayout = LAYOUT.VERIFY_USER;
			updateLayouts();
		} else {
			final DialogProgress dialogProgress = DialogProgress
					.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

			mHandler = new Handler();
			
			final IAuthenticationCenter authenticator = ListenApp.instance()
					.authentication();

			// The same runnable reposts itself with postDelayed(this, 2000); nothing reposts it
			// once the success or give-up branch runs, which ends the loop.
			mHandler.postDelayed(new Runnable() {
				public void run() {

					UiUtils.log("rowan", "handler = " + mMetroPCSSubscribeCheckCount);
					// On success the dialog is only hidden; no layout is chosen here.
					if (ListenAppConfig.Preference.METROPCS_SUBSCRIBE_IS_SUCCESS.getValue(false)) {
						if (dialogProgress != null) {
							dialogProgress.hide();
						}

					} else if (mMetroPCSSubscribeCheckCount >= 10) {

						if (dialogProgress != null) {
							dialogProgress.hide();
						}

						ListenAppConfig.Preference.METROPCS_SUBSCRIBE_IS_SUCCESS.setValue(false);
						ExceptionCasesActivity
								.metroPCSSubscribeFailureException(AbstractSubscriptionActivity.this);

					} else {

						// Each poll asks the authentication center to check again; the result
						// arrives only through the success preference read on the next poll.
						authenticator.checkMetroPCSAuthentication(AbstractSubscriptionActivity.this);

						// The counter is not reset anywhere here, so a second call in the same
						// activity continues from the old count.
						mMetroPCSSubscribeCheckCount += 2;
						UiUtils.log("rowan", "AbstractSubscriptionActivity handler = " + mMetroPCSSubscribeCheckCount);
						mHandler.postDelayed(this, 2000);

					}
				}
			}, 2000);

		}
	}

    /**
     * Confirming exits the authentication session, if there is one, before closing the screen, the
     * same steps as finishActivityAndAuthProcess.
     */
    protected void showSubscriberPopup() {
    	DialogMessage.show(this,
				getString(R.string.subscription_popup_subscriber_title),
				getString(R.string.subscription_popup_subscriber_message),
				getString(R.string.common_btn_ok_title),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ListenApp.instance().authentication() != null) {
							ListenApp.instance().authentication().exit();
						}
						finish();
					}
				});
    }
    
	/**
	 * RBT subscribers and carrier-billed users subscribe directly. Only when carrier billing is
	 * unsupported does it first fetch a payload and go through the in-app purchase, which needs
	 * mBillingPlan; without it the tap does nothing.
	 */
	protected void handleJoin() {
		if (mIsRbtSubscriber) {
			subscribe();

		} else if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
			if (mBillingPlan == null) {
				return;
			}

			IStore store = ListenApp.instance().store();
			EditText etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);

			// Shows the existing dialog object rather than creating a new one; the payload
			// callback hides it again.
			if (mProgressDialog != null)
				mProgressDialog.show();
			GAUtils.sendEventToGA(this, mGaCategory,
					"API", "RequestPayload", null, null);
			// The payload request sends the raw text of the phone field, not mPhoneNumber.
			store.requestPayload(PayloadType.GOOGLE_IAS,
					String.valueOf(etPhoneNumber.getText()),
					new IStoreResultCallback<String>() {

						@Override
						public void onComplete(StoreRequest request,
								StoreError error, String result) {
							if (mProgressDialog != null)
								mProgressDialog.hide();
							
							if (error == StoreError.NONE) {
								GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
										"API", "RequestPayload_Result", "Succeeded", null);
							} else {
								GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
										"API", "RequestPayload_Result", "Failed", null);
							}
							
							// The purchase flow continues even when error is not NONE, using
							// whatever result the store returned.
							mPayload = result;
							googleInAppSubscription();
						}
					});
		} else {
			subscribe();
		}
	}

	/**
	 * Needs a non-null mBillingPlan. Plans priced 0 or less go straight to subscribe(); a paid
	 * plan goes through the Google subscription flow, and its purchase on to subscribe(), which
	 * sends the purchase token.
	 */
	protected void googleInAppSubscription() {
		// Price is compared against 0, so a free plan (price 0) skips the purchase screen
		// completely.
		if (mBillingPlan.getPrice() > 0) {
			GAUtils.sendEventToGA(this, mGaCategory,
					"API", "GooglePurchaseFlow", null, null);
			// The anonymous subclass ties a completed purchase back to subscribe(); mPayload is
			// passed both to the subscription object and to the launch call.
			GoogleInAppSubscription.launch(this, mBillingPlan.getGiabProductId(), RC_REQUEST,
					new GoogleInAppSubscription(this, mPayload, mBillingPlan) {
						@Override
						protected void onPurchased() {
							subscribe();
						}
					}, mPayload);
		} else {
			subscribe();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ListenApp.instance().getGIAHelper() == null) {
			return;
		}
	}

    /**
     * mCarrier must be set because its name fills the confirmation message. Join reports value 1
     * and subscribes; Cancel reports value 0 and does nothing else.
     */
    protected void confirmGracePeriodAndJoin() {
		DialogMessage.show(this,
				getString(R.string.confirmation),
				String.format(
						getString(R.string.subscription_grace_period_confirm_msg),
						mCarrier.getName()),
						getString(R.string.join),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
				                "SubPage", "CarrierRBTGrace", null,
				                (long) 1);
						
						subscribe();
					}
				},
						getString(R.string.common_btn_cancel_title),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				
						GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
				                "SubPage", "CarrierRBTGrace", null,
				                (long) 0);
					}
				});
    }
    
    /**
     * Returns silently without a billing plan. Sets startup preferences, disables the confirm
     * buttons, then sends the plan id and the optional music search product id. In the callback,
     * one switch on AuthenticationError ordinals reports analytics and a second picks the next
     * step; both sit inside a try so an exception is only printed.
     */
    protected void subscribe() {
        if (mBillingPlan == null) return;
        
        GAUtils.sendEventToGA(this, mGaCategory,
				"API", "Subscribe", null, null);

        final ViewGroup btnConfirmNow = (ViewGroup) findViewById(R.id.btnConfirmNow);
        final Button btnVerify = (Button) findViewById(R.id.btnVerify);
        
        // Users with a known unsubscription date keep their setup; new users get a default RBT
        // chosen at startup.
        if (isSubscribedUser()) {
        	ListenAppConfig.Preference.NEED_TO_SELECT_DEFAULT_RBT_AT_STARTUP.setValue(false);
		} else {
			// Automatically Setup "default RBT"
			ListenAppConfig.Preference.NEED_TO_SELECT_DEFAULT_RBT_AT_STARTUP.setValue(true);
		}
        
        // These preferences are written before the request is sent, so they stay set even if
        // subscribing fails.
        ListenAppConfig.Preference.IS_PEOPLE_RECOMMENDED.setValue(false);
        ListenAppConfig.Preference.IS_PUSH_NOTIFICATION.setValue(true);
        ListenAppConfig.Preference.IS_ALLOWED_TO_SHOW_RBT_INFO.setValue(true);
        
        if (btnConfirmNow != null) {
        	btnConfirmNow.setEnabled(false);
        }

        // The verify button is locked only in region Korea, where the subscribe step can be
        // triggered from the verify screen.
        if (btnVerify != null && UiUtils.isRegionKorea()) {
			btnVerify.setEnabled(false);
        }
        
		// Stays empty unless the plan has a music search product with a non-empty id, so an empty
		// string is sent when none exists.
		String musicSearchId = "";
        if (mBillingPlan.getMusicSearchProduct() != null
				&& !TextUtils.isEmpty(mBillingPlan
						.getMusicSearchProduct().getId())) {
        	musicSearchId = mBillingPlan.getMusicSearchProduct().getId();
		}
        
        // Unlike requestPinCode and verifyPin, the previous dialog is not hidden before the
        // reference is replaced.
        mProgressDialog = DialogProgress.createDialogWithMessage(this,
                R.string.common_indicator_please_wait_msg);
        mProgressDialog.show();
        
		mServerRequestProgress = true;
		IAuthenticationCenter authenticator = ListenApp.instance()
				.authentication();
        authenticator.subscribe(mBillingPlan.getId(), musicSearchId,
                new IAuthenticationCallback() {

            @Override
            public void onComplete(AuthenticationErrorState error) {
            	
            }
            
                    @Override
                    public void onComplete(AuthenticationError error) {
                        // Every result first restores the dialog and buttons, so a failed attempt
                        // can be retried.
                        if (mProgressDialog != null) mProgressDialog.hide();
                        mServerRequestProgress = false;
                        
						if (btnConfirmNow != null) {
							btnConfirmNow.setEnabled(true);
						}
						
						if (btnVerify != null && UiUtils.isRegionKorea()) {
					        	btnVerify.setEnabled(true);
					    }
						
						try {
							// Cases below are AuthenticationError ordinals.
							switch (error.ordinal()) {
								// Success is reported together with the plan type, for example
								// Success_STANDARD for a standard plan.
								case 0:
									GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
						                    "API", "Subscribe_Rst",
						                    "Success_"
						                    + mBillingPlan.getType()
						                            .toString(), null);
									break;

								case 17:
									GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
						                    "API", "Subscribe_Rst",
						                    "NotSupportedType", null);
									break;

								case 29:
									GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
						                    "API", "Subscribe_Rst",
						                                "BlockContent", null);
									break;

								// Three separate ordinals share one BillingFail event.
								case 32:
								case 33:
								case 34:
									GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
						                    "API", "Subscribe_Rst",
						                    "BillingFail", null);
									break;
									
								case 35:
									GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
											"API", "Subscribe_Rst",
											"CarrierRBTUser", null);
									break;

								default:
									GAUtils.sendEventToGA(AbstractSubscriptionActivity.this, mGaCategory,
						                    "API", "Subscribe_Rst",
						                    "Failed", null);
									break;
							}
							
							// Ordinal 17 gets an analytics event in the switch above but no
							// user-facing action here.
							switch (error.ordinal()) {
								// After a successful subscribe, the EULA check matches
								// verifyPin's. When the SHOW_INTRO_ANIMATION_DONE preference is
								// true, the intro animation screen is shown; when it is false, the
								// screen and the authentication session are closed.
								case 0:
									try {
										IAccount account = ListenApp.instance().getAccount(); 
										
										if (account.getMigrationSource().equalsIgnoreCase("LISTEN") && account.isEulaConsent() == false) {
											mLayout = LAYOUT.MIGRATION_EULA;
											updateLayouts();
										} else {
											if (ListenAppConfig.Preference.SHOW_INTRO_ANIMATION_DONE
													.getValue()) {
												mLayout = LAYOUT.SHOW_INTRO_ANIMATION;
												updateLayouts();
											} else {
												finishActivityAndAuthProcess();
											}
										}
									} catch (Exception e) {
										// If the account check throws, the EULA screen is skipped
										// and only the animation preference decides between the
										// animation and finishing.
										e.printStackTrace();

										if (ListenAppConfig.Preference.SHOW_INTRO_ANIMATION_DONE
												.getValue()) {
											mLayout = LAYOUT.SHOW_INTRO_ANIMATION;
											updateLayouts();
										} else {
											finishActivityAndAuthProcess();
										}
									}
									break;

								case 43:
									ExceptionCasesActivity.noLongerAvailableServiceException(AbstractSubscriptionActivity.this);
									break;

								// This ordinal ends the flow silently, leaving the screen as it
								// is.
								case 41:
									break;

								case 2:
									NetworkErrorPopup.show(AbstractSubscriptionActivity.this);
									break;

								// These ordinals show nothing to the user.
								case 17:
								case 18:
								case 20:
								case 23:
								case 24:
								case 44:
									break;

								// Region Korea gets a specific dialog with the reason; other
								// regions get the generic subscribe failure.
								case 25:
									if (UiUtils.isRegionKorea()) {
										DialogMessage.show(AbstractSubscriptionActivity.this,
												R.string.error_invalid_msisdn_failed_title,
												R.string.error_invalid_msisdn_failed_msg,
												R.string.common_btn_ok_title,
												new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
										
									} else {
										IntroUtils.showSubscribeFailure(AbstractSubscriptionActivity.this);

									}
									break;

								case 37:
									if (UiUtils.isRegionKorea()) {
										DialogMessage
												.show(AbstractSubscriptionActivity.this,
														R.string.error_user_authentication_failed_title,
														R.string.error_user_authentication_failed_msg,
														R.string.common_btn_ok_title,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														});
										
									} else {
										IntroUtils.showSubscribeFailure(AbstractSubscriptionActivity.this);
									}
									break;
									
								// Region Korea opens the billing token exception screen; other
								// regions get the generic failure.
								case 39:
									if (UiUtils.isRegionKorea()) {
										ExceptionCasesActivity.invalidBillingTokenException(AbstractSubscriptionActivity.this);
									} else {
										IntroUtils.showSubscribeFailure(AbstractSubscriptionActivity.this);

									}
									break;

								case 38:
									ExceptionCasesActivity.suspendedMsisdnException(AbstractSubscriptionActivity.this);
									break;

								// Any ordinal not handled above gets the generic failure.
								default:
									IntroUtils.showSubscribeFailure(AbstractSubscriptionActivity.this);
									break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
                    }
                });
    }
    
    /**
     * Exits the authentication session, when one exists, before finishing so no session stays open
     * after the screen closes.
     */
    protected void finishActivityAndAuthProcess() {
    	if (ListenApp.instance().authentication() != null) {
			ListenApp.instance().authentication().exit();
		}
		finish();
    }
    
    /**
     * Only the first occurrence of each pattern is linked, including one found at index 0.
     */
    protected SpannableStringBuilder addClickablePart(String text) {
        // Spans are attached to a copy of the text, and each span ends at start plus the pattern
        // length. For example, a pattern found at index 12 with length 5 covers characters 12 to
        // 16.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        String pattern = getString(R.string.subscription_pattern_terms_and_condition);
        int start = text.indexOf(pattern);
        if (start >= 0) {
            ClickableSpan span = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                	// The carrier id is read when tapped, not when the span is built, so a carrier
                	// chosen later is used; with no carrier an empty id is passed.
                	String carrierId = (mCarrier != null) ? mCarrier.getId() : "";
                	TermsAndConditionsActivity.showActivity(AbstractSubscriptionActivity.this, carrierId);
                }
            };

            // Flag 0 means the span uses the default behavior for text typed at its edges.
            builder.setSpan(span, start, start + pattern.length(), 0);
        }

        pattern = getString(R.string.subscription_pattern_privacy_policy);
        start = text.indexOf(pattern);
        if (start >= 0) {
            ClickableSpan span = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(AbstractSubscriptionActivity.this,
                            PrivacyPolicyActivity.class);
                    startActivity(intent);
                }
            };

            builder.setSpan(span, start, start + pattern.length(), 0);
        }

        return builder;
    }
    
    /**
     * Links the first occurrence of each pattern, including one found at index 0. Each linked part is
     * also colored white and opens in an external viewer through ACTION_VIEW.
     */
    protected SpannableStringBuilder addClickablePartForSubscription(String text) {
        // Unlike addClickablePart, which opens in-app screens, these links hand a fixed address to
        // whichever app handles ACTION_VIEW.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        String pattern = getString(R.string.subscription_pattern_terms_and_condition);
        int start = text.indexOf(pattern);
        if (start >= 0) {
            ClickableSpan span = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                	if (mCarrierId == null) {
                		mCarrierId = "";
                	}
                    String targetUrl = "https://www.brand-mobile.example/terms-conditions-service";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                }
            };

            builder.setSpan(span, start, start + pattern.length(), 0);
            
            // The white color span is set over the exact range of the clickable span.
            ForegroundColorSpan colorChanger = new ForegroundColorSpan(Color.WHITE);
            builder.setSpan(colorChanger, start, start + pattern.length(), 0);
        }

        pattern = getString(R.string.subscription_pattern_privacy_policy);
        start = text.indexOf(pattern);
        if (start >= 0) {
            ClickableSpan span = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    String targetUrl = "https://www.brand-mobile.example/terms-conditions/privacy.html";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                }
            };

            builder.setSpan(span, start, start + pattern.length(), 0);
            
            ForegroundColorSpan colorChanger = new ForegroundColorSpan(Color.WHITE);
            builder.setSpan(colorChanger, start, start + pattern.length(), 0);
        }
        
        // The privacy center and do-not-sell links are only added when their patterns appear in
        // the text, so text without them gets just the first two links.
        pattern = getString(R.string.subscription_pattern_privacy_center);
        start = text.indexOf(pattern);
        if (start >= 0) {
            ClickableSpan span = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    String targetUrl = "https://www.parent-carrier.example/privacy-center";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                }
            };

            builder.setSpan(span, start, start + pattern.length(), 0);
            
            ForegroundColorSpan colorChanger = new ForegroundColorSpan(Color.WHITE);
            builder.setSpan(colorChanger, start, start + pattern.length(), 0);
        }
        
        pattern = getString(R.string.subscription_pattern_do_not_sell);
        start = text.indexOf(pattern);
        if (start >= 0) {
            ClickableSpan span = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    String targetUrl = "https://www.parent-carrier.example/dns?site=NoSell_App";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                }
            };

            builder.setSpan(span, start, start + pattern.length(), 0);
            
            ForegroundColorSpan colorChanger = new ForegroundColorSpan(Color.WHITE);
            builder.setSpan(colorChanger, start, start + pattern.length(), 0);
        }

        return builder;
    }

    /**
     * The album can be shown only when an RBT with a non-empty id can be found. MAT-linked
     * installs take it from the music search product; other installs, or MAT installs without that
     * product, take it from the first free product.
     */
    protected boolean isPossibleToShowCampaignAlbum() {
        if (mBillingPlan == null) return false;

        IRbt rbt = null;
        if (IntroUtils.isMATLinked(this) && mBillingPlan.getMusicSearchProduct() != null) {
            rbt = mBillingPlan.getMusicSearchProduct().getRbt();
        } else if (mBillingPlan != null && mBillingPlan.getFreeProductList() != null
                && mBillingPlan.getFreeProductList().getRbtProductCount() > 0) {
            rbt = mBillingPlan.getFreeProductList().getRbtProduct(0).getRbt();
        }

        // A missing RBT or an empty id both return false.
        return (rbt != null && !TextUtils.isEmpty(rbt.getId())) ? true : false;
    }

    /**
     * Returns null without a plan. Otherwise the music search product's RBT wins and the free list
     * is not read; with neither, an empty list is returned. The getRbt() results are added as they
     * are, without a null check.
     */
    protected List<IRbt> getRBTsFromBillingPlan() {
        if (mBillingPlan == null) return null;

        List<IRbt> rbts = new ArrayList<IRbt>();
        if (mBillingPlan.getMusicSearchProduct() != null) {
            IRbt rbt = mBillingPlan.getMusicSearchProduct().getRbt();
            rbts.add(rbt);
        } else if (mBillingPlan.getFreeProductList() != null) {
            for (IRbtProduct freeRbt : mBillingPlan.getFreeProductList()) {
                IRbt rbt = freeRbt.getRbt();
                rbts.add(rbt);
            }
        }

        return rbts;
    }

    /**
     * No request is sent when the app has no region, so the carrier picker stays unfilled.
     */
    protected void initCarrierList() {
		String region = ListenApp.instance().getRegion();
		if (TextUtils.isEmpty(region)) return;
		requestCarrierList(region);
	}

    protected void requestCarrierList(String regionId) {
        ListenApp.instance().authentication().getCarrierList(regionId, new ICarrierListCallback() {

            @Override
            public void onComplete(ICarrierList carriers) {
                // A null list leaves the previous mCarrierList and spinner as they were.
                if (carriers != null) {
                    mCarrierList = carriers;
                    
                    // Update spinner
                    updateCarrierSpinner();
                }
            }
        });
    }

    /**
     * MAT-linked installs try the campaign plan first, and fall back to the standard plan inside
     * getCampaignBillPlan when it cannot be loaded.
     */
    protected void getStandardOrCampaignBillingPlan() {
    	if (IntroUtils.isMATLinked(this)) {
    		// Get campaign billing plan for MAT subscriber
    		getCampaignBillPlan();
		} else {
			// Get standard billing plan for organic subscriber
			getStandardBillingPlan();
		}
    }

	/**
	 * Takes whatever plan is first in the list, whatever its type, and redraws.
	 */
	private void getDefaultBillingPlan() {
		if (mProgressDialog != null)
			mProgressDialog.show();

		IntroUtils
				.getBillingPlanList(new IStoreResultCallback<IBillingPlanList>() {

					@Override
					public void onComplete(StoreRequest request,
							StoreError error, IBillingPlanList result) {

						if (mProgressDialog != null)
							mProgressDialog.hide();

						if (request == StoreRequest.GET_BILLING_PLAN_LIST) {
							if (result != null && result.getBillingPlan(0) != null) {
								mBillingPlan = result.getBillingPlan(0);
								updateLayouts();
							}
						}
					}
				});
	}

	/**
	 * Keeps the first STANDARD plan in list order and stores its formatted price for the
	 * insufficient-funds screen. When the list is empty or has no STANDARD plan, mBillingPlan
	 * keeps its old value and no redraw happens.
	 */
	private void getStandardBillingPlan() {
		if (mProgressDialog != null)
			mProgressDialog.show();

		IntroUtils
				.getBillingPlanList(new IStoreResultCallback<IBillingPlanList>() {

					@Override
					public void onComplete(StoreRequest request,
							StoreError error, IBillingPlanList result) {

						if (mProgressDialog != null)
							mProgressDialog.hide();

						// Callbacks for other request types are ignored, even though the dialog
						// has already been hidden.
						if (request == StoreRequest.GET_BILLING_PLAN_LIST) {
							if (result != null && result.getBillingPlan(0) != null) {
								for (IBillingPlan billingPlan : result) {
									if (billingPlan.getType() == BillingPlanType.STANDARD) {
										// set first standard billing plan
										mBillingPlan = billingPlan;
								
										ListenAppConfig.Preference.EXCEPTION_INSUFFICIENT_FUNDS_PRICE
												.setValue(mBillingPlan.getCurrencySymbolAndFormattedPrice()); 
								
										updateLayouts();
										// Returning inside the loop stops at the first standard
										// plan, so later STANDARD entries never replace it.
										return;
									}
								}
							}
						}
					}
				});
	}

	/**
	 * Without a campaign id the screen is just redrawn with the current plan. Otherwise the MAT
	 * campaign id, title and artist are sent, and any failure, including a success with an empty
	 * plan id, falls back to the standard plan.
	 */
	protected void getCampaignBillPlan() {
		final String campaignId = IntroUtils.getMatCampaignId(this);
		if (TextUtils.isEmpty(campaignId)) {
			updateLayouts();
			return;
		}

		final String title = IntroUtils.getMatMusicSearchTitle(this);
		final String artist = IntroUtils.getMatMusicSearchArtist(this);

		if (mProgressDialog != null)
			mProgressDialog.show();

		IntroUtils.getCampaignBillingPlan(campaignId, title, artist,
				new IStoreResultCallback<IBillingPlan>() {
					@Override
					public void onComplete(StoreRequest request,
							StoreError error, IBillingPlan result) {
						if (mProgressDialog != null)
							mProgressDialog.hide();

						if (request == StoreRequest.GET_CAMPAIGN_BILLING_PLAN) {
							// A result counts only with no error, a non-null plan and a non-empty
							// id.
							if (error == StoreError.NONE && result != null
									&& !TextUtils.isEmpty(result.getId())) {
								mBillingPlan = result;
								showToastMsgForCampaignIfNeeded(mBillingPlan
										.getMusicSearchMethod());
								updateLayouts();

							} else {
								// Request standard billing plan if it fails to
								// retrieve from campaign billing plan
								getStandardBillingPlan();
							}
						}
					}
				});
	}

    /**
     * Only the search methods "Artist" and "TopRandom" show a long toast. Both messages are
     * formatted with the MAT title and then the artist; any other method shows nothing.
     */
    protected void showToastMsgForCampaignIfNeeded(String musicSearchMethod) {
        if (TextUtils.isEmpty(musicSearchMethod)) return;

        String title = IntroUtils.getMatMusicSearchTitle(this);
        String artist = IntroUtils.getMatMusicSearchArtist(this);

        if (musicSearchMethod.equals("Artist")) {
            String msg = getString(R.string.subscription_campaign_notice_only_artist_matched);
            msg = String.format(msg, title, artist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (musicSearchMethod.equals("TopRandom")) {
            String msg = getString(R.string.subscription_campaign_notice_no_matched);
            msg = String.format(msg, title, artist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs an email, a carrier with an id, and an address that passes isValidEmail. Once the
     * server replies, whatever the result, the app cache is cleared and a thank-you dialog is
     * shown whose OK closes the whole app.
     */
    protected void registerAwaiter(String email, ICarrier carrier) {
        if (TextUtils.isEmpty(email) || carrier == null || TextUtils.isEmpty(carrier.getId())) {
            return;
        }

        if (!isValidEmail(email)) {
            Toast.makeText(this, R.string.membership_auth_invalid_email_msg, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Assumes onCreate already created mProgressDialog.
        mProgressDialog.show();
        ListenApp.instance().authentication().registerAwaiter(email, carrier, new IAuthenticationCallback() {

            @Override
            public void onComplete(AuthenticationErrorState error) {
            }
            
            @Override
            public void onComplete(AuthenticationError error) {
                mProgressDialog.hide();
                
                // clear current app cache
                ListenApp.instance().removeCache();
                
                DialogMessage.show(AbstractSubscriptionActivity.this,
						R.string.membership_auth_thank_you_popup_title,
						R.string.membership_auth_thank_you_popup_msg,
						R.string.common_btn_ok_title,
						new DialogInterface.OnClickListener() {
					

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
									// Wrapped in try so a failure while closing the app is printed
									// instead of crashing the dialog click.
									ListenApp.instance().finish();
								}
								catch(Exception e) {
									e.printStackTrace();
								}
							}
						});
            }
        });
    }

    /**
     * The whole string must match the platform email pattern; a valid address with extra text
     * around it fails.
     */
    protected boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) return false;
        
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
    
	/**
	 * First press shows the exit toast and opens a 2 second window. A second press while the toast
	 * is showing or the flag is still set closes the preview play counter and then the whole app.
	 * Trace: press at 0 s sets the flag, press at 1.5 s exits, press at 2.5 s only shows the toast
	 * again.
	 */
	protected void pressBackToFinish() {
		if (ToastMsgToCloseListen.getInstance().isShown() || mBackKeyPressed) {
			ToastMsgToCloseListen.getInstance().dismiss();

			// close preview manager
			ListenApp.instance().getPreviewPlayCountManager().close();

			ListenApp.instance().finish();
		} else {
			ToastMsgToCloseListen.getInstance().show();

			// A new handler per press; several quick presses queue several resets, each clearing
			// the flag 2 seconds after its own press.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBackKeyPressed = false;
				}
			}, 2000);

			// Set after posting the reset; both run on the main thread, so the reset cannot run
			// before this assignment.
			mBackKeyPressed = true;
		}
		
	}

    /**
     * The CTA mode is stored only as the button's label text; the is...Enabled checks read it back
     * by comparing with the same string resources.
     */
    protected void enableCTA2() {
        ((TextView) findViewById(R.id.tvGetYourFree)).setText(R.string.subscription_btn_text_confirm_now_v4);
    }

    /**
     * True only when the label equals the confirm-now text exactly; any other label, including one
     * set by enableSubscribeConfirm, returns false.
     */
    protected boolean isCTA2Enabled() {
        boolean isEnabled = false;
        if (((TextView) findViewById(R.id.tvGetYourFree)).getText().equals(
                getString(R.string.subscription_btn_text_confirm_now_v4))) {
            isEnabled = true;
        }

        return isEnabled;
    }

    protected void enableSubscribeConfirm() {
        ((TextView) findViewById(R.id.tvGetYourFree)).setText(R.string.subscription_btn_confirm);
    }

	protected void enableSubscribeSignUp() {
		((TextView) findViewById(R.id.tvGetYourFree)).setText(R.string.common_btn_sign_up);
	}
    
    /**
     * Same label comparison as isCTA2Enabled, against the confirm text set by
     * enableSubscribeConfirm.
     */
    protected boolean isSubscribeConfirmEnabled() {
        boolean isEnabled = false;
        if (((TextView) findViewById(R.id.tvGetYourFree)).getText().equals(
                getString(R.string.subscription_btn_confirm))) {
            isEnabled = true;
        }

        return isEnabled;
    }

    /**
     * The legacy upgrade button uses the same label-as-state approach, with its own TextView.
     */
    protected void enableLegacyUpgradeConfirm() {
        ((TextView) findViewById(R.id.tvLegacyUpgrade))
                .setText(R.string.subscription_btn_upgrade_confirm);
    }

    protected void enableLegacyUpgrade() {
        ((TextView) findViewById(R.id.tvLegacyUpgrade))
                .setText(R.string.subscription_btn_upgrade);
    }

    protected boolean isLegacyUpgradeConfirmEnabled() {
        boolean isEnabled = false;
        if (((TextView) findViewById(R.id.tvLegacyUpgrade)).getText().equals(
                getString(R.string.subscription_btn_upgrade_confirm))) {
            isEnabled = true;
        }

        return isEnabled;
    }

    /**
     * A missing plan counts as freemium, so callers treat "no plan yet" like a free plan.
     */
    protected boolean isFreemiumBillingPlan() {
        if (mBillingPlan == null)
            return true;

        return mBillingPlan.getType() == BillingPlanType.FREEMIUM ? true : false;
    }

    /**
     * Both the network type and the 3G authentication result must be true; the phone info must be
     * available or this call fails.
     */
    protected boolean is3GNetwork() {
        IPhone phone = ListenApp.instance().phone();
        return phone.is3GNetwork() && phone.is3GAuthResult();
    }

    /**
     * Registration is paired with onPause so PINs are caught only while this screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
	        // Register receiver for SMS
	        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // The highest priority places this receiver before others registered for the same SMS
            // broadcast.
            filter.setPriority(Integer.MAX_VALUE);
	        if (mSmsReceiver != null) registerReceiver(mSmsReceiver, filter);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, for example if onResume failed,
     * so the exception is caught and printed.
     */
    @Override
    protected void onPause() {
    	try {
	        // Unregister receiver for SMS
	        if (mSmsReceiver != null) unregisterReceiver(mSmsReceiver);
    	}
        catch(Exception e) {
        	e.printStackTrace();
        }
        
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads every extra, so flags missing from the new intent go back to their defaults
        // while the carrier is kept.
        handleIntent(intent);
    }

    /**
     * Same condition as the LEGACY_CT_USER branch of getSubscriptionUserType, without storing the
     * type.
     */
    protected boolean isCallerTunesLegacySubscriber() {
        if (mIsRbtSubscriber && mIsUpgradable)
            return true;
        else
            return false;
    }
    
	protected USER getSubscriptionUserType() {
		// 1. Caller Tunes subscriber
		// 		- RBT Subscriber = true, isUpgradable = true
		// 2. D2C (App) subscriber
		//		- RBT Subscriber = true, isUpgradable = false, auth key "null"
		// 3. Any other user
		if (mIsRbtSubscriber
				&& mIsUpgradable) {
			mUserType = USER.LEGACY_CT_USER;
		} else if (mIsRbtSubscriber
				&& !mIsUpgradable
				&& mSubscriptionAuthKey.equalsIgnoreCase("null")) {
			// Requires the auth key extra to be the literal text "null"; the empty default from
			// readSubscriptionAuthKeyFromIntent lands in NON_RBT_USER.
			mUserType = USER.D2C_LISTEN_USER;
		} else {
			// Covers non-subscribers and subscribers with any other auth key; the CTPBL_USER
			// default is replaced once this method runs.
			mUserType = USER.NON_RBT_USER;
		}

		return mUserType;
	}
    
	/**
	 * Both the checkbox and the message area toggle the same selection. Either button saves
	 * DO_NOT_SHOW_UPGRADE_POPUP only when the box is checked, and neither button does anything
	 * else.
	 */
	protected void showUpgradePopupNoti() {
        UiUtils.log("AbstractSubscriptionActivity", "showUpgradePopupNoti()");
        
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
        builder.setTitle(R.string.notice_title);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the dialog builder supplies the container.
        View layoutView = inflater.inflate(R.layout.layout_upgrade_popup, null);

        final ImageView ivCheckbox = (ImageView) layoutView.findViewById(R.id.ivCheckbox);
        ivCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ivCheckbox.setSelected(!ivCheckbox.isSelected());
            }
        });

        View layoutMsg = layoutView.findViewById(R.id.ivMsg);
        layoutMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ivCheckbox.setSelected(!ivCheckbox.isSelected());
            }
        });

        builder.setView(layoutView);
        // Only the preference is saved here; the dialog builder closes the dialog after the click.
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
}
