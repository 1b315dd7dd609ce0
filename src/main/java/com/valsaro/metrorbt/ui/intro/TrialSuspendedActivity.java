package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.ui.common.DialogProgress;

public class TrialSuspendedActivity extends BaseFragmentActivity {
	
	private static final String PARAM_BILLING_PLAN_CURRENCY = "param_billing_plan_currency";
	private static final String PARAM_BILLING_PLAN_PRICE = "param_billing_plan_price";
	
	private String billingPlanCurrency;
	private float billingPlanPrice;
	
	private DialogProgress dialogProgress;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_trialsuspendeduser);
		
		parseIntent();
		initRenewItNowBtn();
		initNoThankYouBtn();
		initBottomMsg();
	}

	private void parseIntent() {
		Intent intent = getIntent();
		// The extras are present only when show() received a non-empty currency or a positive
		// price. Otherwise the currency stays null and the price stays 0.
		if (intent.hasExtra(PARAM_BILLING_PLAN_CURRENCY)) {
			billingPlanCurrency = intent.getStringExtra(PARAM_BILLING_PLAN_CURRENCY);
		}
		if (intent.hasExtra(PARAM_BILLING_PLAN_PRICE)) {
			billingPlanPrice = intent.getFloatExtra(PARAM_BILLING_PLAN_PRICE, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	public static void show(Context context, String currency, float price) {
		try {
			Intent intent = new Intent(context, TrialSuspendedActivity.class);
			if (!TextUtils.isEmpty(currency)) {
				intent.putExtra(PARAM_BILLING_PLAN_CURRENCY, currency);
			}
			// A price of 0 or less is not sent, so the screen falls back to 0.
			if (price > 0) {
				intent.putExtra(PARAM_BILLING_PLAN_PRICE, price);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back leaves this screen and also finishes the whole app.
		ListenApp.instance().finish();
	}

	private void initBottomMsg() {
		try {
			int msgResid = R.string.trialsuspendeduser_bottom_msg_us;
			// UK gets its own text. All other regions use the US text.
			if (ListenApp.instance().getRegion().equalsIgnoreCase("UK")) {
				msgResid = R.string.trialsuspendeduser_bottom_msg_uk;
			}
			
			// The float is appended as is. With a "$" symbol, 4.99f gives "$4.99" and 5f gives
			// "$5.0".
			String price = IntroUtils.getCurrencySymbol(billingPlanCurrency) + billingPlanPrice;
			String str = String.format(getString(msgResid), price);
			
			((TextView)findViewById(R.id.tvBottomMsg)).setText(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The wait dialog is hidden when the screen pauses. The auth callback hides it again if it
		// is still set.
		if (dialogProgress != null) {
			dialogProgress.hide();
		}
	}

	private void initNoThankYouBtn() {
		Button btnNo = (Button) findViewById(R.id.btn_no_thank_you);

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FreemiumActivity.show(TrialSuspendedActivity.this);
			}
		});
	}

	private void initRenewItNowBtn() {
		try {
			((Button) findViewById(R.id.btnRenewItNow)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogProgress = DialogProgress.createAndShowDialogWithMessage(TrialSuspendedActivity.this, R.string.common_indicator_please_wait_msg);
					
					// Only the AuthenticationErrorState overload acts. The AuthenticationError
					// overload does nothing.
					ListenApp.instance().authentication().resumeTrialSuspended(new IAuthenticationCallback() {
						@Override
						public void onComplete(AuthenticationError error) {
						
						}
						
						@Override
						public void onComplete(AuthenticationErrorState state) {
							if (dialogProgress != null) {
								dialogProgress.hide();
							}

							switch(state.getAuthenticationError()) {

							// On success, authentication resumes and this screen closes. Other
							// errors open ExceptionCasesActivity, passing the error name.
							case NONE:
								ListenApp.instance().authentication().resume();
								finish();
								break;

							case USER_BLOCK_CONTENT_DOWNLOAD:
								ExceptionCasesActivity.userBlockContentDownloadException(TrialSuspendedActivity.this);
								break;

							default:
								ExceptionCasesActivity.trialSuspendedException(TrialSuspendedActivity.this,state.getAuthenticationError().toString());
								break;
							}
						}
					});
				}
			});
			
			// This runs inside the same try as the listener setup, so a failure here leaves the
			// label text unset.
			String price = IntroUtils.getCurrencySymbol(billingPlanCurrency) + billingPlanPrice;
			String str = String.format(getString(R.string.trialsuspendeduser_how_much_a_month), price);
			((TextView)findViewById(R.id.tvSubscriptionBtnInfo)).setText(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
