/*
 * Shows a full-screen error page for account and subscription failures, chosen by an integer case
 * code in the launching intent. The public static helpers each call one of three private show
 * overloads. Depending on the overload, they put the case code plus either a carrier name and
 * message from an AuthenticationErrorState or a raw error code into the intent extras. On
 * creation, handleIntent reads those extras into fields and fills the secondary message and button
 * row. initializeView then uses the stored case to pick the main message, the visible layout group
 * and the click handlers. Every button listener set here ends the whole app through
 * ListenApp.instance().finish(), and so does the back key.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;

public class ExceptionCasesActivity extends BaseActivity {

	/**
	 * Case codes are plain ints compared in an if/else chain in initializeView, and each of the
	 * eleven values 0 to 10 has its own branch there.
	 */
	public static final int CASE_SUPPORTED_CARRIER_SUBSCRIBER = 0;
	public static final int CASE_NOT_SUPPORTED_USER_TYPE = 1;
	public static final int CASE_SUSPENDED_CUSTOMERS = 2;
	public static final int CASE_SUBSCRIBE_FAILURE = 3;
	public static final int CASE_USER_BLOCK_CONTENT_DOWNLOAD = 4;
	public static final int CASE_TRIAL_SUSPENDED = 5;
	public static final int CASE_APPLE_SUSPENDED = 6;
	public static final int CASE_SUSPENDED_MSISDN = 7;
	public static final int CASE_INVALID_BILLING_TOKEN = 8;
	public static final int CASE_METROPCS_SUBSCRIBE_FAILURE = 9;
	public static final int CASE_NO_LONGER_AVAILABLE_SERVICE = 10;
	/**
	 * These extra keys are shared between the show overloads and handleIntent, so a key written
	 * under one name and read under another leaves the field at its default.
	 */
	private static final String KEY_EXCEPTION_CASE = "key_exception_case";
	private static final String KEY_EXCEPTION_PARAM_CARRIER_NAME = "key_exception_param_carrier_name";
	private static final String KEY_EXCEPTION_PARAM_MESSAGE = "key_exception_param_message";
	private static final String KEY_ERROR_CODE = "key_error_code";
    /**
     * Starts at 0, which equals CASE_SUPPORTED_CARRIER_SUBSCRIBER, so a launch without the case
     * extra, or with no extras at all, is treated as that case.
     */
    private int mExceptionCase;
    /**
     * Once handleIntent has read the extras, this is set to an empty string when missing, so the
     * String.format and indexOf calls in the not-supported branch never receive null.
     */
    private String mCarrierName;

    public static void supportedCarrierSubscriberException(Context context) {
		show(context, CASE_SUPPORTED_CARRIER_SUBSCRIBER);
	}

	/**
	 * This is the only entry point that carries an AuthenticationErrorState, and its carrier name
	 * fills the placeholder in the not-supported-user-type message.
	 */
	public static void notSupportedUserTypeException(Context context, AuthenticationErrorState state) {
		show(context, CASE_NOT_SUPPORTED_USER_TYPE, state);
	}

    public static void suspendedCustomerException(Context context) {
        show(context, CASE_SUSPENDED_CUSTOMERS);
    }
    
    public static void suspendedMsisdnException(Context context) {
        show(context, CASE_SUSPENDED_MSISDN);
    }
    
    public static void invalidBillingTokenException(Context context) {
        show(context, CASE_INVALID_BILLING_TOKEN);
    }
    
    public static void subscribeFailureException(Context context) {
        show(context, CASE_SUBSCRIBE_FAILURE);
    }
    
    public static void metroPCSSubscribeFailureException(Context context) {
        show(context, CASE_METROPCS_SUBSCRIBE_FAILURE);
    }
    
    public static void userBlockContentDownloadException(Context context) {
        show(context, CASE_USER_BLOCK_CONTENT_DOWNLOAD);
    }
    
    /**
     * The error code travels as an extra, and handleIntent compares it against several
     * AuthenticationError names to choose the secondary message.
     */
    public static void appleSuspendedException(Context context, String errorCode) {
        show(context, CASE_APPLE_SUSPENDED, errorCode);
    }
    
    public static void trialSuspendedException(Context context, String errorCode) {
        show(context, CASE_TRIAL_SUSPENDED, errorCode);
    }
    
    /**
     * Unlike the no-argument variant, this one passes an error code, which lets handleIntent
     * switch to the insufficient-deposit layout or a charge-specific message.
     */
    public static void subscribeFailureException(Context context, String errorCode) {
        show(context, CASE_SUBSCRIBE_FAILURE, errorCode);
    }
    
    public static void noLongerAvailableServiceException(Context context) {
        show(context, CASE_NO_LONGER_AVAILABLE_SERVICE);
    }

	/**
	 * Only a non-empty carrier name and message are copied, so a blank value leaves the extra
	 * absent and handleIntent uses its defaults; a null state sends just the case code.
	 */
	private static void show(Context context,
			int caseNotSupportedUserType,
			AuthenticationErrorState authenticationErrorState) {
		Intent intent = new Intent(context, ExceptionCasesActivity.class);
		intent.putExtra(KEY_EXCEPTION_CASE, caseNotSupportedUserType);
		if (authenticationErrorState!=null) {
            if (!TextUtils.isEmpty(authenticationErrorState.getCarrierName())) {
                intent.putExtra(KEY_EXCEPTION_PARAM_CARRIER_NAME, authenticationErrorState.getCarrierName());
            }
            if (!TextUtils.isEmpty(authenticationErrorState.getMessage())) {
                intent.putExtra(KEY_EXCEPTION_PARAM_MESSAGE, authenticationErrorState.getMessage());
            }
        }
		context.startActivity(intent);
	}
	
	/**
	 * The error code extra is always written, even when null. handleIntent then finds the key, but
	 * its isEmpty check skips the code-specific branches and leaves the secondary message empty,
	 * which hides tvMsg1.
	 */
	private static void show(Context context, int caseSubscribeFailure, String errorCode) {
        Intent intent = new Intent(context, ExceptionCasesActivity.class);
        intent.putExtra(KEY_EXCEPTION_CASE, caseSubscribeFailure);
        intent.putExtra(KEY_ERROR_CODE, errorCode);
        context.startActivity(intent);
    }

    /**
     * Sends only the case code, so no carrier name, message or error code reaches the activity.
     */
    private static void show(Context context, int caseSuspendedCustomers) {
		Intent intent = new Intent(context, ExceptionCasesActivity.class);
		intent.putExtra(KEY_EXCEPTION_CASE, caseSuspendedCustomers);
		context.startActivity(intent);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_cases);

        // handleIntent must run first because it sets mExceptionCase and mCarrierName, which
        // initializeView reads.
        handleIntent();
        initializeView();
    }

    private void handleIntent() {
    	Bundle extras = getIntent().getExtras();
    	

		// Without extras the method stops before touching any view, so the secondary message, the
		// button row visibility and the two insufficient-deposit listeners keep their layout
		// defaults.
		if(null == extras)
		{
			return;
		}
		if(extras.containsKey(KEY_EXCEPTION_CASE)){
			mExceptionCase = extras.getInt(KEY_EXCEPTION_CASE, CASE_SUPPORTED_CARRIER_SUBSCRIBER);
		}

		if(extras.containsKey(KEY_EXCEPTION_PARAM_CARRIER_NAME)){
			mCarrierName = extras.getString(KEY_EXCEPTION_PARAM_CARRIER_NAME); 
		}
		
		// Covers both an absent and an empty carrier name.
		if(TextUtils.isEmpty(mCarrierName))
		{
			mCarrierName = "";
		}
		
		// Starts from the plain layout, with the insufficient-deposit button row hidden and the
		// single OK button shown; only the insufficient-deposit code reverses this below.
		ViewGroup llInsufficientBtn = (ViewGroup)findViewById(R.id.llInsufficientBtn);
		llInsufficientBtn.setVisibility(View.GONE);
		
		String insufficientMessage = "";
		Button btn = (Button)findViewById(R.id.btnOk);
		btn.setVisibility(View.VISIBLE);

		// The message from the AuthenticationErrorState, or empty; it becomes the secondary text
		// unless an error code overrides it.
		String message = extras.containsKey(KEY_EXCEPTION_PARAM_MESSAGE) ? extras.getString(KEY_EXCEPTION_PARAM_MESSAGE) : "";
		
		// An error code takes priority over the message extra. Matching ignores case against each
		// AuthenticationError's toString, and an unrecognised code falls back to the message,
		// which is empty when launched through the error-code overload.
		if (extras.containsKey(KEY_ERROR_CODE)) {
			String errorCode = extras.getString(KEY_ERROR_CODE);
			if (!TextUtils.isEmpty(errorCode)) {
				if (errorCode.equalsIgnoreCase(AuthenticationError.INSUFFICIENT_DEPOSIT.toString())) {
					// The resource string is used as a format pattern whose argument is the
					// configured insufficient-funds price; message only holds the pattern here.
					message = getString(R.string.exception_cases_msg_sub_insufficient_deposit);
					insufficientMessage = String.format(message, ListenAppConfig.Preference.EXCEPTION_INSUFFICIENT_FUNDS_PRICE.getValue());
					btn.setVisibility(View.GONE);
					llInsufficientBtn.setVisibility(View.VISIBLE);
					
				} else if (errorCode.equalsIgnoreCase(AuthenticationError.MCS_CHARGE_FAIL.toString())) {
					insufficientMessage = getString(R.string.exception_cases_msg_sub_mcs_charge_fail);
				} else if (errorCode.equalsIgnoreCase(AuthenticationError.SYSTEM_EXTERNAL_ERROR.toString())) {
					insufficientMessage = getString(R.string.exception_cases_msg_sub_system_external_error);
				} else {
				    insufficientMessage = message;
				}
			}
		} else {
            insufficientMessage = message;
        }

		
		
		TextView tvMsg1 = (TextView)findViewById(R.id.tvMsg1);

		// An empty secondary message hides its TextView so it takes no space.
		if(TextUtils.isEmpty(insufficientMessage)) {
			tvMsg1.setVisibility(View.GONE);
		} else {
			tvMsg1.setVisibility(View.VISIBLE);
			tvMsg1.setText(insufficientMessage);
		}
		
		Button bntOkInsufficient = (Button)findViewById(R.id.btnOkInsufficient);
		Button btnSelectUrl = (Button)findViewById(R.id.btnSelectUrl);
		
		// Both of these buttons sit in the row that is shown only for the insufficient-deposit
		// code.
		bntOkInsufficient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ListenApp.instance().finish();
            }
        });
		// Opens the fixed web address with a generic VIEW intent, then finishes the app;
		// startActivity is called before the app finish.
		btnSelectUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String url = "https://www.metropcs.com";
                Intent viewIntent =  new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(viewIntent);
                ListenApp.instance().finish();
            }
        });
		
    }

	private void initializeView() {
	    // All three content groups are looked up and reset to show only the generic exception
	    // view; the case branches below then change which one is visible.
	    final ViewGroup listenLayout = (ViewGroup) findViewById(R.id.llD2CListenLayout);
	    final ViewGroup exceptionCaseView = (ViewGroup) findViewById(R.id.rlExceptionCaseView);
	    final ViewGroup layoutNoLongerAvailableService = (ViewGroup) findViewById(R.id.rlNoLongerAvailableService);
	    TextView tvNoLongerAvailableServiceMessage2 = (TextView) findViewById(R.id.tvNoLongerAvailableServiceMessage2);
	    TextView tvNoLongerAvailableServiceMessage3 = (TextView) findViewById(R.id.tvNoLongerAvailableServiceMessage3);
	    TextView tvNoLongerAvailableServiceMessage4 = (TextView) findViewById(R.id.tvLinkedMessage);
	    listenLayout.setVisibility(View.GONE);
	    exceptionCaseView.setVisibility(View.VISIBLE);
	    layoutNoLongerAvailableService.setVisibility(View.GONE);
	    
		String resultMessage;
		// The no-longer-available case hides both other groups and shows only its dedicated
		// layout.
		if(mExceptionCase == CASE_NO_LONGER_AVAILABLE_SERVICE){
            resultMessage = getString(R.string.exception_cases_msg_supported_carrier_subscriber);
            ((ImageView)findViewById(R.id.ivWarning)).setBackgroundResource(R.drawable.icon_large_warning_01);
            listenLayout.setVisibility(View.GONE);
            exceptionCaseView.setVisibility(View.GONE);
            layoutNoLongerAvailableService.setVisibility(View.VISIBLE);
            
            // Only used in upgrade scenario
            if (ListenAppConfig.Preference.D2C_LISTEN_IS_UPGRADING.getValue(false)) {
                // With the upgrading preference set (default false), the second and third lines
                // get upgrade wording; otherwise the layout's own text stays.
                tvNoLongerAvailableServiceMessage2.setText(R.string.subscription_no_longer_available_message_2_for_upgrade);
                tvNoLongerAvailableServiceMessage3.setText(R.string.subscription_no_longer_available_message_3_for_upgrade);
            }
            
        } else if(mExceptionCase == CASE_SUPPORTED_CARRIER_SUBSCRIBER) {
			resultMessage = getString(R.string.exception_cases_msg_supported_carrier_subscriber);
			((ImageView)findViewById(R.id.ivWarning)).setBackgroundResource(R.drawable.icon_large_warning_01);
            // This case ends with the listen layout visible and the exception view hidden.
            listenLayout.setVisibility(View.GONE);
            exceptionCaseView.setVisibility(View.GONE);
            listenLayout.setVisibility(View.VISIBLE);
        } else if(mExceptionCase == CASE_NOT_SUPPORTED_USER_TYPE) {
			// mCarrierName is at least an empty string here, so the format always has an argument.
			resultMessage = String.format(getString(R.string.exception_cases_msg_not_supported_user_type), mCarrierName);
		} else if(mExceptionCase == CASE_SUSPENDED_CUSTOMERS) {
		    resultMessage = getString(R.string.exception_cases_msg_suspended_customers);
		} else if(mExceptionCase == CASE_SUBSCRIBE_FAILURE) {
		    resultMessage = getString(R.string.exception_cases_msg_subscribe_failure);
		} else if(mExceptionCase == CASE_METROPCS_SUBSCRIBE_FAILURE) {
		    resultMessage = getString(R.string.generic_error_popup_general_msg);
		} else if(mExceptionCase == CASE_USER_BLOCK_CONTENT_DOWNLOAD) {
	        resultMessage = getString(R.string.exception_cases_msg_block_content_download);
	    } else if(mExceptionCase == CASE_TRIAL_SUSPENDED) {
            resultMessage = getString(R.string.exception_cases_msg_trial_suspended);
        } else if(mExceptionCase == CASE_APPLE_SUSPENDED) {
            resultMessage = getString(R.string.exception_cases_msg_apple_suspended);
        } else if(mExceptionCase == CASE_SUSPENDED_MSISDN) {
            resultMessage = getString(R.string.exception_cases_msg_suspended_msisdn);
        } else if(mExceptionCase == CASE_INVALID_BILLING_TOKEN) {
            resultMessage = getString(R.string.exception_cases_msg_invalid_billing_token);
		} else {
			// Any case value outside 0 to 10 gets the generic error text.
			resultMessage = getString(R.string.exception_cases_msg_error);
		}

		TextView tvMsg = (TextView)findViewById(R.id.tvMsg);
		
		// The carrier name is coloured only when it occurs after the first character: an empty
		// name gives indexOf 0, and a name at the very start is left plain. For example, a
		// 5-character name found at index 12 is coloured from 12 to an exclusive end of 17.
		if(mExceptionCase == CASE_NOT_SUPPORTED_USER_TYPE && resultMessage.indexOf(mCarrierName)>0) {
			int start = resultMessage.indexOf(mCarrierName);
			int end = start + mCarrierName.length();
			
			Spannable WordtoSpan = new SpannableString(resultMessage);
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.rgb(97, 157, 242)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			tvMsg.setText(WordtoSpan);
		} else {
			tvMsg.setText(resultMessage);
		}

		// btnOk and both farewell buttons end the whole app rather than only this screen.
		Button btn = (Button)findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ListenApp.instance().finish();
            }
        });
        final ViewGroup btnOkForNoLongerAvailableService = (ViewGroup)findViewById(R.id.btnByeOk);
        btnOkForNoLongerAvailableService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListenApp.instance().finish();
            }
        });
        
        final ViewGroup btnOkForByeOk = (ViewGroup)findViewById(R.id.btnByeOkForNoLongerAvailableService);
        btnOkForByeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListenApp.instance().finish();
            }
        });
        // LinkMovementMethod lets the ClickableSpan from addClickable receive taps, and setting
        // the text as SPANNABLE keeps the spans.
        tvNoLongerAvailableServiceMessage4.setMovementMethod(LinkMovementMethod.getInstance());
        tvNoLongerAvailableServiceMessage4.setText(addClickable(getString(R.string.subscription_no_longer_available_message_4)), TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
		// Ends the app through ListenApp before the default back handling finishes this activity.
		ListenApp.instance().finish();
        super.onBackPressed();
    }
    
    /**
     * Finds the contact-us substring with indexOf and makes it tappable, opening the dialer
     * prefilled with a fixed number (ACTION_DIAL does not place the call). Spans are added only
     * when the substring occurs after index 0; if it is missing (-1) or at the start, the text is
     * returned unstyled.
     */
    protected SpannableStringBuilder addClickable(String link) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(link);
        String contactUs = getString(R.string.subscription_no_longer_available_message_link);
        int contactUsIndex = link.indexOf(contactUs);
        if (contactUsIndex > 0) {
            ssb.setSpan(new ClickableSpan() {
    
                @Override
                public void onClick(View view) {
                    Intent process = new Intent(Intent.ACTION_DIAL);
                    process.setData(Uri.parse("tel:611"));
                    startActivity(process);
                }
                
            }, contactUsIndex, contactUsIndex + contactUs.length(), 0);
            
            // white text for the link
            ssb.setSpan(new ForegroundColorSpan(0xFFFFFFFF), contactUsIndex, contactUsIndex + contactUs.length(), 0);
        }
        return ssb;
    }
    
}
