package com.valsaro.metrorbt.ui.common;

import android.app.Activity;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.util.IabHelper;
import com.valsaro.metrorbt.util.IabResult;
import com.valsaro.metrorbt.util.Purchase;

/**
 * The Google in-app subscription step of the screens that join or upgrade a plan without carrier
 * billing. It answers the purchase as GetCreditsActivity's listener answers a subscription: the
 * purchase is kept in the GIAB_* preferences and the server verifies it for the plan.
 */
public class GoogleInAppSubscription implements IabHelper.OnIabPurchaseFinishedListener {

	private final Activity mActivity;
	private final String mPayload;
	private final IBillingPlan mBillingPlan;

	public GoogleInAppSubscription(Activity activity, String payload, IBillingPlan billingPlan) {
		mActivity = activity;
		mPayload = payload;
		mBillingPlan = billingPlan;
	}

	/**
	 * Starts the subscription purchase flow for the SKU with the payload, as
	 * GetCreditsActivity.googleInAppPurchase starts a purchase. An exception is only printed.
	 */
	public static void launch(Activity activity, String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
		try {
			ListenApp.instance().getGIAHelper().flagEndAsync();
			ListenApp.instance().getGIAHelper()
					.launchSubscriptionPurchaseFlow(activity, sku, requestCode, listener, payload);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (ListenApp.instance().getGIAHelper() == null || result.getResponse() == -1009) {
			Toast.makeText(mActivity, R.string.toast_message_google_account_is_required,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Any other failure is only logged, with no message to the user.
		if (result.isFailure()) {
			UiUtils.log("iap", "Error purchasing: " + result);
			return;
		}

		ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.setValue(purchase.getToken());
		ListenAppConfig.Preference.GIAB_PURCHASE_ORDER_ID.setValue(purchase.getOrderId());
		ListenAppConfig.Preference.GIAB_PURCHASE_PAYLOAD.setValue(purchase.getDeveloperPayload());
		ListenAppConfig.Preference.GIAB_PRODUCT_ID.setValue(purchase.getSku());
		onPurchased();
	}

	/** What a paid purchase goes on to: by default the server verifies it (verify). */
	protected void onPurchased() {
		verify();
	}

	/**
	 * Has the server verify the subscription for the plan. Only StoreError.NONE ends in
	 * onVerified; every other error leaves the screen open behind a toast or dialog, so the user
	 * can retry.
	 */
	public void verify() {
		ListenApp.instance().store().verifyPurchasedMrcBillingPlan(mPayload, mBillingPlan,
				new IStoreCallback() {

					@Override
					public void onComplete(StoreRequest request, StoreError error, String result) {
						UiUtils.log("iap", "verifyPurchasedMrcBillingPlan error = " + error);

						if (error == StoreError.NONE) {
							Toast.makeText(mActivity, R.string.popup_upgrade_premium_success_toast_msg,
									Toast.LENGTH_SHORT).show();
							onVerified();
						} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
							Toast.makeText(mActivity, R.string.get_credits_purchase_insufficient_deposit_msg,
									Toast.LENGTH_SHORT).show();
						} else if (error == StoreError.INVALID_TOKEN) {
							DialogTokenExpire.show(mActivity);
						} else if (error == StoreError.INVALID_PRODUCT) {
							DialogPurchaseCreditError.show(mActivity, null);
						} else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
							DialogPurchaseBlockContentError.show(mActivity, null);
						} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
							ExceptionCasesActivity.suspendedCustomerException(mActivity);
						} else if (error == StoreError.SUSPENDED_MSISDN) {
							ExceptionCasesActivity.suspendedMsisdnException(mActivity);
						} else {
							Toast.makeText(mActivity, R.string.get_credits_purchase_failed_msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/** The server took the purchase: the screen closes. */
	protected void onVerified() {
		mActivity.finish();
	}
}
