/*
 * Shows a screen that lists credit products and, depending on the account's plan and whether
 * carrier billing is supported, Standard and Premium upgrade buttons. show() serializes a billing
 * plan list into the launching Intent, and handleIntent reads it back and picks a view mode from
 * the current account. The initTitleView, initGetCreditView and initUpgradeServiceView methods
 * then use that mode to decide which sections are visible. Credit taps and upgrades without
 * carrier billing first request a payload from the store, then launch in-app billing. The shared
 * listeners consume credits or verify subscriptions with the store, and the fields mSku, mPayload,
 * mProductId, mCreditProduct and mBillingPlanForIAP carry state between those asynchronous steps.
 * With carrier billing, upgrades instead go through confirmation dialogs that call the store's
 * upgradeBillingPlan directly.
 */
package com.valsaro.metrorbt.ui.sub;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import com.valsaro.metrorbt.domain.components.api.TraceEvent;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.billing.impl.BillingPlanList;
import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.domain.model.credit.ICreditProductList;
import com.valsaro.metrorbt.domain.model.credit.impl.CreditProductList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.persistent.json.IndexedStorageJSON;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogPurchaseBlockContentError;
import com.valsaro.metrorbt.ui.common.DialogPurchaseCreditError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.DialogUpgradeBillingPlanError;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.GoogleInAppSubscription;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.util.IabHelper;
import com.valsaro.metrorbt.util.IabResult;
import com.valsaro.metrorbt.util.Inventory;
import com.valsaro.metrorbt.util.Purchase;

/**
 * Screen where users buy more credits or upgrade to the Standard or Premium
 * plan.
 */

public class GetCreditsActivity extends BaseActivity {

	/**
	 * Intent extra key that show() writes the serialized plan list under and handleIntent reads it
	 * back from, so both sides depend on this one constant.
	 */
	public static final String PARAM_BILLING_PLAN_LIST = "billing_plan_list";
	/**
	 * The three modes are picked in handleIntent from the account's plan: Premium or Standard
	 * users get VIEW_MODE_GET_CREDITS, Freemium users get VIEW_MODE_UPGRADE, and anyone else,
	 * including a missing account, gets VIEW_MODE_BOTH. VIEW_MODE_BOTH is 0, which is also the
	 * field's default value.
	 */
	public static final int VIEW_MODE_BOTH = 0; // display get credits and
												// upgrade service
	public static final int VIEW_MODE_GET_CREDITS = 1; // display get credits
														// only
	public static final int VIEW_MODE_UPGRADE = 2; // display upgrade service
													// only

	// request code for the in-app purchase flow
	private static final int RC_REQUEST = 10003;

	/**
	 * Set by handleIntent to the deserialized list, or to an empty BillingPlanList when nothing
	 * could be read. initUpgradeServiceView calls findBillingPlanByType on it to build the
	 * Standard and Premium bottom messages.
	 */
	private IBillingPlanList mBillingPlanList;
	/**
	 * Read by initGetCreditView and initUpgradeServiceView to choose visibility, so handleIntent
	 * must have set it before they run.
	 */
	private int mViewMode;
	/**
	 * Created only when the credit list is actually shown. The purchase methods look up the tapped
	 * product by position through it, so they rely on the list having been built.
	 */
	private BuyCreditsListAdapter mBuyCreditsListAdapter;
	// In App Purchase
	private String mPayload = "";
	/**
	 * Plan picked by openIapStandardUpgradeConfirmPopup or openIapPremiumUpgradeConfirmPopup
	 * before the subscription starts. The purchase and inventory listeners later pass it to
	 * verifyPurchasedMrcBillingPlan.
	 */
	private IBillingPlan mBillingPlanForIAP;
	/**
	 * Billing product id used to launch the purchase or subscription and to find the purchase in
	 * the inventory after response 7. It is overwritten by each new credit tap or IAP upgrade.
	 */
	private String mSku = "";
	/**
	 * Store-side credit product id, set by inAppBuyCredit and sent with the payload to
	 * verifyPurchasedCredit after consumption.
	 */
	private String mProductId = "";
	/**
	 * Credit product last tapped, kept so the consume listener can pass it to
	 * verifyPurchasedCredit once the asynchronous consumption completes.
	 */
	private ICreditProduct mCreditProduct;

	/**
	 * static method to show get credits activity
	 * 
	 * @param context
	 *            Context
	 * @param billingPlanList
	 *            Billing plans including FREMIUM, STANDARD, PREMIUM billing
	 *            plans
	 */
	public static void show(Context context, IBillingPlanList billingPlanList) {
		// The plan list travels as a JSON string extra: it is written into an IndexedStorageJSON,
		// and handleIntent rebuilds it with IndexedStorageJSON.createFromString.
		Intent intent = new Intent(context, GetCreditsActivity.class);
		IndexedStorageJSON store = new IndexedStorageJSON();
		// When the serializer reports a failed write, the method returns without starting the
		// activity, so the caller gets no screen and no error.
		if (!ListenApp.instance().serializer()
				.writeBillingPlanList(billingPlanList, store)) {
			return;
		}
		// toString() yields the string form that handleIntent later parses back into a billing
		// plan list.
		intent.putExtra(PARAM_BILLING_PLAN_LIST, store.toString());
		context.startActivity(intent);
	}

	/**
	 * The call order matters: the content view must be set before any findViewById call, and
	 * handleIntent must fill mViewMode and mBillingPlanList before the three init*View methods
	 * read them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sent on every onCreate, so a recreation of the activity, such as after a configuration
		// change, reports the access again.
		super.onCreate(savedInstanceState);
		GAUtils.sendEventToGA(this, "General", "Accounts",
				"GetMoreCreditsAccess", null, null);

		finishIfListenAppNotInitialized();

		initContentView();
		initTitleBar();
		// handleIntent runs after the title bar is set up but before the section views, because
		// only those section views depend on the view mode and plan list.
		handleIntent();

		initTitleView();
		initGetCreditView();
		initUpgradeServiceView();
	}

	/**
	 * initialize title view. only shows when user already signed in
	 */
	private void initTitleView() {
		// Without a signed-in account, the title block stays in its layout state and the empty
		// spacer view is left as it is.
		if (ListenApp.instance().getAccount() == null) {
			return;
		}
		ViewGroup llTitleView = (ViewGroup) findViewById(R.id.llTitleView);
		View viewEmpty = (View) findViewById(R.id.viewEmpty);
		llTitleView.setVisibility(View.VISIBLE);
		viewEmpty.setVisibility(View.GONE);
	}

	/**
	 * initialize get credit view, it lists the credit products with their
	 * price; tapping one starts the in-app purchase of that product
	 */
	private void initGetCreditView() {
		TextView tvUpgradeInfo = (TextView) findViewById(R.id.tvUpgradeInfo);
		ListView lvBuyCredits = (ListView) findViewById(R.id.lvBuyCredits);

		// This first pass sets visibility from the mode alone. Later steps may hide both views,
		// but they never show the upgrade info again.
		if (mViewMode == VIEW_MODE_UPGRADE) {
			tvUpgradeInfo.setVisibility(View.VISIBLE);
			lvBuyCredits.setVisibility(View.GONE);
		} else {
			tvUpgradeInfo.setVisibility(View.GONE);
			lvBuyCredits.setVisibility(View.VISIBLE);
		}

		// If the store or its credit product list is missing, the method stops here with the
		// first-pass visibility. Outside upgrade mode, that leaves the list visible with no
		// adapter and no click listener.
		IStore store = ListenApp.instance().store();
		if (store == null) {
			return;
		}
		ICreditProductList creditProductList = store.getCreditProducts();
		if (creditProductList == null) {
			return;
		}

		// Upgrade mode or an empty product list hides both the upgrade info text and the list, so
		// nothing from this section is shown.
		if (mViewMode == VIEW_MODE_UPGRADE
				|| creditProductList.getCreditProductCount() == 0) {
			tvUpgradeInfo.setVisibility(View.GONE);
			lvBuyCredits.setVisibility(View.GONE);
		} else {
			// The adapter keeps a reference to the same product list, and the purchase methods
			// resolve a tapped row to its product through it.
			mBuyCreditsListAdapter = new BuyCreditsListAdapter(this,
					creditProductList);
			lvBuyCredits.setAdapter(mBuyCreditsListAdapter);
			// Each row tap goes to inAppBuyCredit with the row position. The adapter uses the
			// position as the item id, so position and product index always match.
			lvBuyCredits.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					inAppBuyCredit(position);
				}
			});

			// The ListView sits in a LinearLayout, and its height is fixed to fit every row so
			// that it does not scroll inside the page.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lvBuyCredits
					.getLayoutParams();
			int itemCount = creditProductList.getCreditProductCount();
			// Height is 50dp per row plus 7dp for each gap between rows, with each term converted
			// to pixels separately. For example, 3 products give 150dp + 14dp = 164dp. itemCount
			// is at least 1 in this branch, so the gap term is never negative.
			params.height = (UiUtils.dipsToPixels(this, 50) * itemCount)
					+ ((itemCount - 1) * UiUtils.dipsToPixels(this, 7));
			lvBuyCredits.setLayoutParams(params);
		}
	}

	/**
	 * initialize upgrade service view include Standard and Premium upgrade plans
	 */
	private void initUpgradeServiceView() {
		TextView tvBillingPlanTitle = (TextView) findViewById(R.id.tvBillingPlanTitle);
		TextView tvBillingPlanTitle2 = (TextView) findViewById(R.id.tvBillingPlanTitle2);
		ViewGroup llUpgradeStandard = (ViewGroup) findViewById(R.id.llUpgradeStandard);
		View viewEmptyForUpgradeButtons = (View) findViewById(R.id.viewEmptyForUpgradeButtons);
		ViewGroup llUpgradePremium = (ViewGroup) findViewById(R.id.llUpgradePremium);

		TextView tvUpgradeStandardMsgBottom = (TextView) findViewById(R.id.tvUpgradeStandardMsgBottom);
		TextView tvUpgradePremiumMsgBottom = (TextView) findViewById(R.id.tvUpgradePremiumMsgBottom);

		// All three branches hide the plan titles, both upgrade buttons and the spacer. The modes
		// differ only in the title text set for upgrade mode and for VIEW_MODE_BOTH.
		if (mViewMode == VIEW_MODE_UPGRADE) {
			tvBillingPlanTitle.setVisibility(View.GONE);
			tvBillingPlanTitle.setText(R.string.get_credits_msg_upgrade_your_service);
			
			tvBillingPlanTitle2.setVisibility(View.GONE);
			llUpgradeStandard.setVisibility(View.GONE);
			viewEmptyForUpgradeButtons.setVisibility(View.GONE);
			llUpgradePremium.setVisibility(View.GONE);
		} else if (mViewMode == VIEW_MODE_GET_CREDITS) {
			tvBillingPlanTitle.setVisibility(View.GONE);
			tvBillingPlanTitle2.setVisibility(View.GONE);
			llUpgradeStandard.setVisibility(View.GONE);
			viewEmptyForUpgradeButtons.setVisibility(View.GONE);
			llUpgradePremium.setVisibility(View.GONE);
		} else {
			tvBillingPlanTitle.setVisibility(View.GONE);
			tvBillingPlanTitle.setText(R.string.get_credits_msg_or_upgrade_your_service);
			tvBillingPlanTitle2.setVisibility(View.GONE);
			llUpgradeStandard.setVisibility(View.GONE);
			viewEmptyForUpgradeButtons.setVisibility(View.GONE);
			llUpgradePremium.setVisibility(View.GONE);
		}
		

		// This check runs after the mode branches, so for the Korea region it overrides them: it
		// shows the second title with the "to get more" text and keeps the upgrade controls
		// hidden.
		if (UiUtils.isRegionKorea()) {
			// in korea, hide upgrade title and upgrade buttons
			tvBillingPlanTitle.setVisibility(View.GONE);
			tvBillingPlanTitle2.setText(R.string.get_credits_msg_to_get_more);
			tvBillingPlanTitle2.setVisibility(View.VISIBLE);
			llUpgradeStandard.setVisibility(View.GONE);
			viewEmptyForUpgradeButtons.setVisibility(View.GONE);
			llUpgradePremium.setVisibility(View.GONE);
		}

		// The bottom messages are filled only without carrier billing, and only when both Standard
		// and Premium plans are in mBillingPlanList. If either plan is missing, both messages are
		// hidden together.
		if (!ListenApp.instance().authentication()
				.isCarrierBillingSupported()) {
			IBillingPlan standardPlan = mBillingPlanList
					.findBillingPlanByType(BillingPlanType.STANDARD);
			IBillingPlan premiumPlan = mBillingPlanList
					.findBillingPlanByType(BillingPlanType.PREMIUM);
			if (standardPlan != null && premiumPlan != null) {
				tvUpgradeStandardMsgBottom.setVisibility(View.VISIBLE);
				tvUpgradePremiumMsgBottom.setVisibility(View.VISIBLE);

				// Extra slots are the plan's slot count minus the account's current maximum. For
				// example, a plan with 10 slots and an account with 3 gives 7. With no account,
				// getMaxSlotCount returns 0, so the full plan count is shown.
				int standardCredits = standardPlan.getSlotCount()
						- getMaxSlotCount();
				int premiumCredits = premiumPlan.getSlotCount()
						- getMaxSlotCount();

				// The same format string is used for both plans, filled with the extra slot count
				// and the plan's credit amount.
				tvUpgradeStandardMsgBottom
						.setText(String.format(
								getString(R.string.account_upgrade_to_listen_MPCS),
								standardCredits, standardPlan.getCredit()));
				tvUpgradePremiumMsgBottom.setText(String.format(
						getString(R.string.account_upgrade_to_listen_MPCS),
						premiumCredits, premiumPlan.getCredit()));
			} else {
				tvUpgradeStandardMsgBottom.setVisibility(View.GONE);
				tvUpgradePremiumMsgBottom.setVisibility(View.GONE);
			}
		} else {
			tvUpgradeStandardMsgBottom.setVisibility(View.GONE);
			tvUpgradePremiumMsgBottom.setVisibility(View.GONE);
		}

		// Listeners are attached whatever the visibility, so they only fire when some other path
		// makes the buttons visible.
		llUpgradeStandard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A pending subscription, or one waiting for unsubscription, blocks the upgrade.
				// The UiUtils helper shows its own popup and returns true in that case.
				if (UiUtils
						.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(GetCreditsActivity.this)) {
					return;
				}

				// Without carrier billing the upgrade goes through in-app subscription; with it,
				// through a confirmation dialog that calls upgradeBillingPlan on the store.
				if (!ListenApp.instance().authentication()
						.isCarrierBillingSupported()) {
					openIapStandardUpgradeConfirmPopup();
				} else {
					openStandardUpgradeConfirmPopup("GetCredit");
				}
			}
		});

		llUpgradePremium.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UiUtils
						.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(GetCreditsActivity.this)) {
					return;
				}

				if (!ListenApp.instance().authentication()
						.isCarrierBillingSupported()) {
					openIapPremiumUpgradeConfirmPopup();
				} else {
					IAccount account = ListenApp.instance().getAccount();
					// The carrier path picks the custom TMOUS dialog only when the region is "US"
					// and the carrier id is "tmusa", both compared case-insensitively. This reads
					// the account without a null check, so it expects a signed-in user.
					if (ListenApp.instance().getRegion().equalsIgnoreCase("US")
							&& account.getCarrier().getId()
									.equalsIgnoreCase("tmusa")) {
						openPremiumUpgradeConfirmPopupTMOUS("GetCredit");
					} else {
						openPremiumUpgradeConfirmPopup("GetCredit");
					}
				}
			}
		});
	}

	/**
	 * get max count slot for current user
	 * 
	 * @return max slot count of current user
	 */
	private int getMaxSlotCount() {
		// Returns 0 when there is no account or when reading the account throws, so callers
		// computing extra slots never get an exception from here.
		int maxSlotCount = 0;
		try {
			IAccount account = ListenApp.instance().getAccount();
			if (account == null) {
				return 0;
			}
			maxSlotCount = account.getMaxSlotCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maxSlotCount;
	}

	/**
	 * Subscription step one: asks the store for a GOOGLE_IAS payload tied to the account's phone
	 * number. The callback ignores the error value: an empty or null result silently ends the
	 * flow, and otherwise the payload is stored and the subscription is launched. The account is
	 * read without a null check.
	 */
	private void requestPayloadAndSubscribe() {
		IStore store = ListenApp.instance().store();

		IAccount account = ListenApp.instance().getAccount();
		String msisdn = account.getPhoneNumber();

		store.requestPayload(PayloadType.GOOGLE_IAS, msisdn,
				new IStoreResultCallback<String>() {

					@Override
					public void onComplete(StoreRequest request,
							StoreError error, String result) {
						// No toast or dialog is shown when the payload is missing, so the user
						// sees the progress-free screen unchanged.
						if (TextUtils.isEmpty(result)) {
							return;
						}

						// mPayload must be set before the launch because it is sent with the
						// purchase and later passed to the store's verify calls.
						mPayload = result;
						googleInAppSubscription();
					}
				});
	}

	/**
	 * Credit step one: same as requestPayloadAndSubscribe but with the GOOGLE_IAP payload type. A
	 * non-empty result leads to googleInAppPurchase, which uses the mSku set by inAppBuyCredit.
	 */
	private void requestPayloadAndPurchase() {
		IStore store = ListenApp.instance().store();

		IAccount account = ListenApp.instance().getAccount();
		String msisdn = account.getPhoneNumber();

		store.requestPayload(PayloadType.GOOGLE_IAP, msisdn,
				new IStoreResultCallback<String>() {

					@Override
					public void onComplete(StoreRequest request,
							StoreError error, String result) {
						UiUtils.log("iap", "result = " + result);

						// An empty result ends the purchase here. Only the log line above records
						// that a response arrived.
						if (TextUtils.isEmpty(result)) {
							return;
						}

						mPayload = result;
						googleInAppPurchase();
					}
				});
	}

	/**
	 * Uses the shared RC_REQUEST code and listener, so subscription results arrive in
	 * mPurchaseFinishedListener just like credit purchases do.
	 */
	private void googleInAppSubscription() {
		GoogleInAppSubscription.launch(this, mSku, RC_REQUEST, mPurchaseFinishedListener, mPayload);
	}

	/**
	 * Exceptions from the helper, including a missing helper, are caught and printed, so a failed
	 * launch leaves the screen unchanged with no message.
	 */
	private void googleInAppPurchase() {
		try {
			// flagEndAsync clears the helper's in-progress flag so that launchPurchaseFlow does
			// not refuse to start because an earlier async operation is still marked as running.
			ListenApp.instance().getGIAHelper().flagEndAsync();
			ListenApp.instance()
					.getGIAHelper()
					.launchPurchaseFlow(this, mSku, RC_REQUEST,
							mPurchaseFinishedListener, mPayload);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handles the result of both credit purchases and subscriptions. On success it saves the
	 * purchase details to preferences, then consumes "inapp" items or asks the store to verify
	 * anything else as a monthly billing plan. Failures only get special handling for response
	 * codes -1009 and 7; every other failure is logged and dropped.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// If the helper is gone, the result cannot be acted on, and the user is told a billing
			// account is required.
			if (ListenApp.instance().getGIAHelper() == null) {
				Toast.makeText(GetCreditsActivity.this,
						R.string.toast_message_google_account_is_required,
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (result.isFailure()) {
				UiUtils.log("iap", "Error purchasing: " + result);
				// Response -1009 shows the same account-required toast as a missing helper.
				if (result.getResponse() == -1009) {
					Toast.makeText(GetCreditsActivity.this,
							R.string.toast_message_google_account_is_required,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (result.getResponse() == 7) {
					// Response 7 does not end the flow: the inventory is queried, and
					// mGotInventoryListener continues with consumption or verification of the
					// purchase for mSku.
					try {
						ListenApp.instance()
								.getGIAHelper()
								.queryInventoryAsync(mGotInventoryListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}

				return;
			}

			UiUtils.log("iap", "Purchase successful.");
			// Token, order id, payload and SKU are saved before consumption or verification
			// starts, so they are kept even if a later step fails.
			ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.setValue(purchase
					.getToken());
			ListenAppConfig.Preference.GIAB_PURCHASE_ORDER_ID.setValue(purchase
					.getOrderId());
			ListenAppConfig.Preference.GIAB_PURCHASE_PAYLOAD
					.setValue(purchase.getDeveloperPayload());
			ListenAppConfig.Preference.GIAB_PRODUCT_ID.setValue(purchase
					.getSku());

			UiUtils.log("iap", "purchase.getItemType() = "
					+ purchase.getItemType());

			// Item type "inapp" marks a credit, which must be consumed before the store credits
			// it; any other type is treated as a subscription.
			if (purchase.getItemType().equalsIgnoreCase("inapp")) {
				UiUtils.log("iap", "Purchase is Credit1. Starting Credit consumption.");
				try {
					ListenApp
							.instance()
							.getGIAHelper()
							.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Verification uses mPayload and mBillingPlanForIAP from the current flow, so
				// those fields must not change between launch and this callback.
				ListenApp.instance().store().verifyPurchasedMrcBillingPlan(
						mPayload, mBillingPlanForIAP, new IStoreCallback() {

							@Override
							public void onComplete(StoreRequest request,
									StoreError error, String result) {
								UiUtils.log("iap",
										"verifyPurchasedMrcBillingPlan error = "
												+ error);

								// Only a NONE result closes the screen. Each other known error
								// opens its matching dialog or exception screen, and unknown
								// errors fall back to a generic failure toast.
								if (error == StoreError.NONE) {
									Toast.makeText(
											GetCreditsActivity.this,
											getString(R.string.popup_upgrade_premium_success_toast_msg),
											Toast.LENGTH_SHORT).show();

									finish();
								} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
									Toast.makeText(
											GetCreditsActivity.this,
											getString(R.string.get_credits_purchase_insufficient_deposit_msg),
											Toast.LENGTH_SHORT).show();
								} else if (error == StoreError.INVALID_TOKEN) {
									DialogTokenExpire
											.show(GetCreditsActivity.this);
								} else if (error == StoreError.INVALID_PRODUCT) {
									DialogPurchaseCreditError.show(
											GetCreditsActivity.this, null);
								} else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
									DialogPurchaseBlockContentError.show(
											GetCreditsActivity.this, null);
								} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
									ExceptionCasesActivity
											.suspendedCustomerException(GetCreditsActivity.this);
								} else if (error == StoreError.SUSPENDED_MSISDN) {
									ExceptionCasesActivity
											.suspendedMsisdnException(GetCreditsActivity.this);
								} else {
									Toast.makeText(
											GetCreditsActivity.this,
											getString(R.string.get_credits_purchase_failed_msg),
											Toast.LENGTH_SHORT).show();
								}
							}

						});
			}
		}
	};

	/**
	 * Runs after a credit purchase is consumed. On success it asks the store to credit the account
	 * using mCreditProduct, mPayload and mProductId, which were set earlier in the same flow. A
	 * failed consumption is only logged, so the store is not asked to credit anything.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			UiUtils.log("iap", "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// The helper is checked again because consumption finishes asynchronously, and the
			// helper may be gone by then.
			if (ListenApp.instance().getGIAHelper() == null) {
				Toast.makeText(GetCreditsActivity.this,
						R.string.toast_message_google_account_is_required,
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (result.isSuccess()) {
				UiUtils.log("iap", "Consumption successful. Provisioning.");

				// The store call carries both the product object and its id, plus the payload
				// requested before the purchase.
				ListenApp.instance().store().verifyPurchasedCredit(
						mCreditProduct, mPayload, mProductId,
						new IStoreCallback() {

							@Override
							public void onComplete(StoreRequest request,
									StoreError error, String result) {
								if (error == StoreError.NONE) {
									Toast.makeText(
											GetCreditsActivity.this,
											getString(R.string.get_credits_purchase_success_msg),
											Toast.LENGTH_SHORT).show();

									// Success leaves the screen through onBackPressed after the
									// toast, unlike subscription success, which calls finish().
									GetCreditsActivity.this.onBackPressed();
								} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
									Toast.makeText(
											GetCreditsActivity.this,
											getString(R.string.get_credits_purchase_insufficient_deposit_msg),
											Toast.LENGTH_SHORT).show();
								} else if (error == StoreError.INVALID_TOKEN) {
									DialogTokenExpire
											.show(GetCreditsActivity.this);
								} else if (error == StoreError.INVALID_PRODUCT) {
									DialogPurchaseCreditError.show(
											GetCreditsActivity.this, null);
								} else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
									DialogPurchaseBlockContentError.show(
											GetCreditsActivity.this, null);
								} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
									ExceptionCasesActivity
											.suspendedCustomerException(GetCreditsActivity.this);
								} else if (error == StoreError.SUSPENDED_MSISDN) {
									ExceptionCasesActivity
											.suspendedMsisdnException(GetCreditsActivity.this);
								} else {
									Toast.makeText(
											GetCreditsActivity.this,
											getString(R.string.get_credits_purchase_failed_msg),
											Toast.LENGTH_SHORT).show();
								}

								UiUtils.log("iap",
										"verifyPurchasedCredit error = "
												+ error);
							}

						});
			} else {
				// The purchase stays unconsumed in this case, and the user gets no message.
				UiUtils.log("iap", "Error while consuming: " + result);
			}

			UiUtils.log("iap", "End consumption flow.");
		}
	};

	/**
	 * Continues a purchase that came back with response 7 by looking up the purchase for the
	 * current mSku in the inventory. It then follows the same split as the purchase listener:
	 * consume "inapp" credits, or verify anything else as a billing plan.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			UiUtils.log("iap", "Query inventory finished.");

			// Checked first because the inventory query completes asynchronously and the helper
			// may have been released meanwhile.
			if (ListenApp.instance().getGIAHelper() == null) {
				Toast.makeText(GetCreditsActivity.this,
						R.string.toast_message_google_account_is_required,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				// Only a -1009 failure produces a toast; every other failure returns after the log
				// line.
				UiUtils.log("iap", "Error purchasing: " + result);
				if (result.getResponse() == -1009) {
					Toast.makeText(GetCreditsActivity.this,
							R.string.toast_message_google_account_is_required,
							Toast.LENGTH_SHORT).show();
				}
				return;
			} else {
				UiUtils.log("iap", "Query inventory was successful.");

				// The lookup uses mSku, so it finds the product from the flow that was just
				// launched, not every owned item.
				Purchase purchase = inventory.getPurchase(mSku);

				// The item type decides between credit consumption, which continues in
				// mConsumeFinishedListener, and store verification of a subscription.
				if (purchase.getItemType().equalsIgnoreCase("inapp")) {
					// Check for Credit delivery -- if we own Credit,
					// we should consume it
					UiUtils.log("iap", "Purchase is Credit1. Starting Credit consumption.");
					try {
						ListenApp
								.instance()
								.getGIAHelper()
								.consumeAsync(purchase, mConsumeFinishedListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// for Subscription
					ListenApp.instance().store()
							.verifyPurchasedMrcBillingPlan(mPayload,
									mBillingPlanForIAP, new IStoreCallback() {

										@Override
										public void onComplete(
												StoreRequest request,
												StoreError error, String result) {
											UiUtils.log("iap",
													"verifyPurchasedMrcBillingPlan error = "
															+ error);

											if (error == StoreError.NONE) {
												Toast.makeText(
														GetCreditsActivity.this,
														getString(R.string.popup_upgrade_premium_success_toast_msg),
														Toast.LENGTH_SHORT)
														.show();

												finish();
											} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
												Toast.makeText(
														GetCreditsActivity.this,
														getString(R.string.get_credits_purchase_insufficient_deposit_msg),
														Toast.LENGTH_SHORT)
														.show();
											} else if (error == StoreError.INVALID_TOKEN) {
												DialogTokenExpire
														.show(GetCreditsActivity.this);
											} else if (error == StoreError.INVALID_PRODUCT) {
												DialogPurchaseCreditError.show(
														GetCreditsActivity.this,
														null);
											} else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
												DialogPurchaseBlockContentError
														.show(GetCreditsActivity.this,
																null);
											} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
												ExceptionCasesActivity
														.suspendedCustomerException(GetCreditsActivity.this);
											} else if (error == StoreError.SUSPENDED_MSISDN) {
												ExceptionCasesActivity
														.suspendedMsisdnException(GetCreditsActivity.this);
											} else {
												Toast.makeText(
														GetCreditsActivity.this,
														getString(R.string.get_credits_purchase_failed_msg),
														Toast.LENGTH_SHORT)
														.show();
											}
										}

									});
				}
			}

			// Reached after both success branches start their asynchronous work, but not after the
			// early failure returns.
			UiUtils.log("iap", "enabling main UI.");
		}
	};

	/**
	 * List adapter for displaying credit and price.
	 */
	class BuyCreditsListAdapter extends BaseAdapter {

		/**
		 * Kept only to hold the context the adapter was created with; inflation goes through
		 * mInflater.
		 */
		Context mCtx;
		LayoutInflater mInflater;

		/**
		 * Row layout for each credit; getView expects it to contain tvTitle and tvPrice.
		 */
		final int mLayout = R.layout.layout_get_credits_list_credit_item;
		ICreditProductList mCreditProductList;

		public BuyCreditsListAdapter(Context ctx,
				ICreditProductList creditProductList) {
			// A null product list is replaced by an empty CreditProductList, so getCount returns 0
			// instead of failing.
			mCtx = ctx;
			mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mCreditProductList = creditProductList;
			if (mCreditProductList == null) {
				mCreditProductList = new CreditProductList();
			}
		}

		/**
		 * The row count comes straight from the product list, so rows and products stay
		 * one-to-one.
		 */
		@Override
		public int getCount() {
			return mCreditProductList.getCreditProductCount();
		}

		@Override
		public Object getItem(int position) {
			return mCreditProductList.getCreditProduct(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, which the click listener relies on when it passes the
			// position on.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; only its two text fields are rewritten.
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(mLayout, parent, false);
			}
			ICreditProduct product = mCreditProductList
					.getCreditProduct(position);
			// For a null product the row keeps whatever text it held before, which may be a
			// recycled row's old values.
			if (product != null) {
				TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				// Shows the credit amount as plain text, with the formatted price beside it.
				tvTitle.setText(String.valueOf(product.getCredit()));
				TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
				tvPrice.setText(String.valueOf(product
						.getCurrencySymbolAndFormattedPrice()));
			}

			return view;
		}
	}

	/**
	 * Carrier-billing credit purchase with a custom transparent dialog. Buy dismisses the dialog,
	 * shows a progress dialog and calls purchaseCredit on the store. Results are handled only for
	 * the PURCHASE_CREDIT request, and a NONE result records an event and leaves the screen.
	 */
	private void buyCreditsTMOUS(int position) {
		final ICreditProduct creditProduct = (ICreditProduct) mBuyCreditsListAdapter
				.getItem(position);
		if (creditProduct == null) {
			return;
		}

		// The product is read from the adapter, so this expects the credit list and its adapter to
		// exist.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(
				R.layout.layout_purchase_confirm_popup, null);

		// The dialog can be cancelled with back, but setCanceledOnTouchOutside(false) after show()
		// stops taps outside it from closing it.
		dialog.setCancelable(true);
		dialog.setContentView(dialogView);
		dialog.show();

		dialog.setCanceledOnTouchOutside(false);

		// The message is filled with the credit amount and the currency-formatted price of the
		// chosen product.
		String message = String.format(
				getString(R.string.get_credits_purchase_popup_msg),
				creditProduct.getCredit(),
				creditProduct.getCurrencySymbolAndFormattedPrice());
		TextView tvMessage = (TextView) dialogView
				.findViewById(R.id.tvMessage);
		tvMessage.setText(message);

		Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		Button btnBuy = (Button) dialogView.findViewById(R.id.btnBuy);
		btnBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();

					final DialogProgress dialogProgress = DialogProgress
							.createAndShowDialogWithMessage(
									GetCreditsActivity.this,
									R.string.common_indicator_please_wait_msg);

					// The progress dialog stays up until the callback hides it, which is the first
					// step there.
					ListenApp
							.instance()
							.store()
							.purchaseCredit(creditProduct,
									new IStoreCallback() {

										@Override
										public void onComplete(
												StoreRequest request,
												StoreError error, String result) {
											// Any exception in the result handling is caught and
											// printed, so a failing dialog call does not crash the
											// screen.
											try {
												dialogProgress.hide();
												// Get Credits request
												if (request == StoreRequest.PURCHASE_CREDIT) {
													UiUtils.log("iap",
															"purchaseCredit = "
																	+ error);
													// Success toasts, sends CreditPurchaseSuccess and
													// leaves via onBackPressed; every failure keeps the
													// screen open.
													if (error == StoreError.NONE) {
														Toast.makeText(
																GetCreditsActivity.this,
																getString(R.string.get_credits_purchase_success_msg),
																Toast.LENGTH_SHORT)
																.show();
														GAUtils.sendEventToGA(
																GetCreditsActivity.this,
																"General",
																"Accounts",
																"CreditPurchaseSuccess",
																null, null);
														GetCreditsActivity.this
																.onBackPressed();
													} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
														Toast.makeText(
																GetCreditsActivity.this,
																getString(R.string.get_credits_purchase_insufficient_deposit_msg),
																Toast.LENGTH_SHORT)
																.show();
													}

													else if (error == StoreError.INVALID_TOKEN) {
														DialogTokenExpire
																.show(GetCreditsActivity.this);
													} else if (error == StoreError.INVALID_PRODUCT) {
														DialogPurchaseCreditError
																.show(GetCreditsActivity.this,
																		null);
													} else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
														DialogPurchaseBlockContentError
																.show(GetCreditsActivity.this,
																		null);
													} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
														ExceptionCasesActivity
																.suspendedCustomerException(GetCreditsActivity.this);
													} else if (error == StoreError.SUSPENDED_MSISDN) {
														ExceptionCasesActivity
																.suspendedMsisdnException(GetCreditsActivity.this);
													} else if (error == StoreError.INVALID_BILLING_TOKEN) {
														DialogMessage
																.show(GetCreditsActivity.this,
																		R.string.exception_cases_msg_invalid_billing_token_title,
																		R.string.exception_cases_msg_invalid_billing_token,
																		R.string.common_btn_ok_title,
																		new DialogInterface.OnClickListener() {

																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				dialog.dismiss();
																			}
																		}, true);
													} else if (error == StoreError.TRIAL_USER_NOT_ALLOWED) {
														Toast.makeText(
																GetCreditsActivity.this,
																getString(R.string.get_credits_purchase_failed_msg),
																Toast.LENGTH_SHORT)
																.show();
													} else {
														Toast.makeText(
																GetCreditsActivity.this,
																getString(R.string.get_credits_purchase_failed_msg),
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
				}
			}
		});
	}

	/**
	 * Purchase a credit through carrier billing after the user confirms it in a
	 * dialog.
	 * 
	 * @param position
	 *            index of to be purchased credit
	 */
	private void buyCredit(int position) {
		final ICreditProduct creditProduct = (ICreditProduct) mBuyCreditsListAdapter
				.getItem(position);
		if (creditProduct == null) {
			return;
		}

		// Same carrier-billing purchase as buyCreditsTMOUS, but confirmed through an RNAlertDialog
		// built with title, message and buy/cancel buttons.
		RNAlertDialog.Builder alertDialog = new RNAlertDialog.Builder(this);
		alertDialog.setTitle(R.string.get_credits_purchase_popup_title);
		alertDialog
				.setMessage(String.format(getString(R.string.get_credits_purchase_popup_msg), 
						creditProduct.getCredit(), 
						creditProduct.getCurrencySymbolAndFormattedPrice()));
		// Confirming opens a progress dialog and sends the purchase. The alert itself is not
		// dismissed here by this code.
		alertDialog.setPositiveButton(R.string.common_btn_buy_title_credit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final DialogProgress dialogProgress = DialogProgress
								.createAndShowDialogWithMessage(
										GetCreditsActivity.this,
										R.string.common_indicator_please_wait_msg);

						ListenApp.instance().store()
								.purchaseCredit(creditProduct, new IStoreCallback() {
									@Override
									public void onComplete(StoreRequest request, StoreError error, String result) {
										try {
											// Hiding progress comes first so that an error dialog
											// or exception screen is not shown underneath it.
											dialogProgress.hide();
											// Get Credits request
											if (request == StoreRequest.PURCHASE_CREDIT) {
												UiUtils.log("iap", "purchaseCredit = " + error);
												if (error == StoreError.NONE) {
													Toast.makeText(
															GetCreditsActivity.this,
															getString(R.string.get_credits_purchase_success_msg),
															Toast.LENGTH_SHORT).show();
													GAUtils.sendEventToGA(GetCreditsActivity.this, "General",
															"Accounts",
															"CreditPurchaseSuccess", null, null);
													GetCreditsActivity.this.onBackPressed();
												} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
													Toast.makeText(
															GetCreditsActivity.this,
															getString(R.string.get_credits_purchase_insufficient_deposit_msg),
															Toast.LENGTH_SHORT).show();
												} 
												
												else if (error == StoreError.INVALID_TOKEN) {
														DialogTokenExpire.show(GetCreditsActivity.this);
												} else if (error == StoreError.INVALID_PRODUCT) {
													DialogPurchaseCreditError.show(GetCreditsActivity.this,
															null);
												} else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
													DialogPurchaseBlockContentError
															.show(GetCreditsActivity.this,
																	null);
												} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
													ExceptionCasesActivity
													.suspendedCustomerException(
															GetCreditsActivity.this);
												} else if (error == StoreError.SUSPENDED_MSISDN) {
													ExceptionCasesActivity
													    .suspendedMsisdnException(GetCreditsActivity.this);
												} else if (error == StoreError.INVALID_BILLING_TOKEN) {
													DialogMessage
															.show(GetCreditsActivity.this,
																	R.string.exception_cases_msg_invalid_billing_token_title,
																	R.string.exception_cases_msg_invalid_billing_token,
																	R.string.common_btn_ok_title,
																	new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			dialog.dismiss();
																		}
																	}, true);
												} else if (error == StoreError.TRIAL_USER_NOT_ALLOWED) {
													Toast.makeText(
															GetCreditsActivity.this,
															getString(R.string.get_credits_purchase_failed_msg),
															Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(
															GetCreditsActivity.this,
															getString(R.string.get_credits_purchase_failed_msg),
															Toast.LENGTH_SHORT).show();
												}
											}											
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});

					}
				});
		// Cancel has an empty handler, so no store request is made.
		alertDialog.setNegativeButton(R.string.common_btn_cancel_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.show();

		// The popup event is sent when the dialog opens, not when a purchase is made.
		GAUtils.sendEventToGA(this, "General", "Accounts",
				"CreditPurchasePopup", null, null);
	}
	
	/**
	 * Starts an in-app credit purchase for the tapped row. It stores the product's ids and the
	 * product itself in fields, then requests a payload; everything after that is asynchronous.
	 */
	private void inAppBuyCredit(int position) {
		final ICreditProduct creditProduct = (ICreditProduct) mBuyCreditsListAdapter
				.getItem(position);
		if (creditProduct == null) {
			return;
		}

		// This reuses the CreditPurchasePopup event name even though this path opens no
		// confirmation popup.
		GAUtils.sendEventToGA(this, "General", "Accounts",
				"CreditPurchasePopup", null, null);

		// mProductId holds the store-side id and mSku holds the billing product id. Both must be
		// set before the payload request, because the launch and the consume listener read them
		// later.
		mProductId = creditProduct.getId();
		mSku = creditProduct.getGiabProductId();
		mCreditProduct = creditProduct;
		requestPayloadAndPurchase();

	}

	/**
	 * initialize content view: the title bar and the get credits view are
	 * inflated into the default view
	 */
	private void initContentView() {
		// The title bar and the activity layout are inflated as children of the default container,
		// in that order. The order sets their child order and must happen before setContentView.
		ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.layout_default_view, null);
		getLayoutInflater().inflate(R.layout.layout_title_bar_default,
				contentView);
		getLayoutInflater().inflate(R.layout.activity_get_credits,
				contentView);
		// After this call, findViewById can reach views from all three layouts.
		setContentView(contentView);
	}

	/**
	 * initialize title bar text and on back pressed event
	 */
	private void initTitleBar() {
		// title
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
		tvTitle.setText(getString(R.string.get_credits_title));

		// set onClick listener
		Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
		// The back button shares the system back behavior, so both leave the screen the same way.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GetCreditsActivity.this.onBackPressed();
			}
		});
	}

	/**
	 * read the billing plan list from the intent and pick the view mode from
	 * the current account
	 */
	private void handleIntent() {
		// A null Intent returns before the empty-list fallback, leaving mBillingPlanList null and
		// mViewMode at its default 0, which is VIEW_MODE_BOTH.
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}

		// Without the extra, or with a missing serializer, the list stays null and is replaced
		// below.
		if (intent.hasExtra(PARAM_BILLING_PLAN_LIST)) {
			IndexedStorageJSON store = IndexedStorageJSON
					.createFromString(intent
							.getStringExtra(PARAM_BILLING_PLAN_LIST));
			if (ListenApp.instance().serializer() != null) {
				mBillingPlanList = ListenApp.instance().serializer()
						.readBillingPlanList(store);
			}
		}

		// After this point the plan list is never null, so initUpgradeServiceView can call it
		// directly.
		if (mBillingPlanList == null) {
			mBillingPlanList = new BillingPlanList();
		}

		// Reset to BOTH so that a missing account, or one matching no plan check, shows both
		// sections.
		mViewMode = VIEW_MODE_BOTH;
		IAccount account = ListenApp.instance().getAccount();
		if (account != null) {
			// Premium and Standard are checked before Freemium, so an account reporting several
			// flags is treated as paid.
			if (account.isPreminumUser() || account.isStandardUser()) {
				mViewMode = VIEW_MODE_GET_CREDITS;
			} else if (account.isFreeminumUser()) {
				mViewMode = VIEW_MODE_UPGRADE;
			} else {
				mViewMode = VIEW_MODE_BOTH;
			}
		}
	}
	

	/**
	 * Carrier-billing Premium upgrade using a custom dialog layout. It fetches a fresh plan list
	 * from the store instead of using mBillingPlanList, and requires a result, an account, a
	 * Premium plan and a current Freemium or Standard plan. If any of these is missing it shows a
	 * generic error. Upgrade then calls upgradeBillingPlan and handles only CHANGE_BILLING_PLAN
	 * results.
	 */
	public void openPremiumUpgradeConfirmPopupTMOUS(final String opener) {
		final Context context = GetCreditsActivity.this;
		final DialogProgress dialog = DialogProgress
				.createAndShowDialogWithMessage(context,
						R.string.common_indicator_please_wait_msg);
		// The progress dialog opened above is hidden first thing in the callback, before any
		// checks.
		ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {

					@Override
					public void onComplete(StoreRequest request,
							StoreError error, IBillingPlanList result) {
						try {
							dialog.hide();

							if (result == null) {
								DialogGenericError.show(context);
								return;
							}

							IAccount account = ListenApp.instance()
									.getAccount();
							if (account == null) {
								DialogGenericError.show(context);
								return;
							}

							IBillingPlan premiumPlan = result
									.findBillingPlanByType(BillingPlanType.PREMIUM);
							if (premiumPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							// fromPlan is only used to confirm the account is on Freemium or
							// Standard; an account on any other plan gets the generic error.
							IBillingPlan fromPlan = null;
							if (account.isFreeminumUser()) {
								fromPlan = result
										.findBillingPlanByType(BillingPlanType.FREEMIUM);
							} else if (account.isStandardUser()) {
								fromPlan = result
										.findBillingPlanByType(BillingPlanType.STANDARD);
							}
							if (fromPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							// This local Dialog shadows the progress dialog of the same name, so
							// every later use of dialog in this callback refers to the upgrade
							// popup.
							final Dialog dialog = new Dialog(context);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawableResource(
									android.R.color.transparent);

							LayoutInflater inflater = (LayoutInflater) context
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							final View dialogView = inflater
									.inflate(
											R.layout.layout_popup_upgrade_billing_plan_tmo,
											null);

							dialog.setCancelable(true);
							dialog.setContentView(dialogView);
							dialog.show();

							// Set after show(), so outside taps cannot dismiss the dialog but back
							// still cancels it because it is cancelable.
							dialog.setCanceledOnTouchOutside(false);

							((TextView) dialogView
									.findViewById(R.id.alertTitle))
									.setText(R.string.popup_upgrade_to_premium_title);
							((TextView) dialogView.findViewById(R.id.tvPlan))
									.setText(R.string.people_upgrade_popup_get_premium_plan);

							TextView tvMessage = (TextView) dialogView
									.findViewById(R.id.tvMessage);

							// Extra slots are Premium's slot count minus the account's current
							// maximum. For example, 20 and 5 give 15, and with no account the full
							// 20 is used.
							int slotCount = premiumPlan.getSlotCount()
									- getMaxSlotCount();
							tvMessage
									.setText(String.format(
											context.getString(R.string.popup_upgrade_to_premium_confirm_msg),
											slotCount,
											premiumPlan.getCredit(),
											premiumPlan.getCurrencySymbolAndFormattedPrice()));

							((TextView) dialogView
									.findViewById(R.id.tvBillingInfo))
									.setText(String
											.format(context
													.getString(R.string.people_upgrade_popup_billing_info),
													premiumPlan.getCurrencySymbolAndFormattedPrice()));

							Button btnCancel = (Button) dialogView
									.findViewById(R.id.btnCancel);
							btnCancel
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (dialog != null) {
												dialog.dismiss();
											}
										}
									});

							// Upgrade dismisses the popup, shows its own progress dialog, and
							// passes the Premium plan found in this callback's result.
							Button btnUpgrade = (Button) dialogView
									.findViewById(R.id.btnUpgrade);
							btnUpgrade
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (dialog != null) {
												dialog.dismiss();

												final DialogProgress dialogProgress = DialogProgress
														.createAndShowDialogWithMessage(
																context,
																R.string.common_indicator_please_wait_msg);

												ListenApp
														.instance()
														.store()
														.upgradeBillingPlan(
																premiumPlan,
																new IStoreCallback() {

																	@Override
																	public void onComplete(
																			StoreRequest request,
																			StoreError error,
																			String result) {
																		dialogProgress
																				.hide();

																		// Callbacks for other request types only hide the
																		// progress dialog.
																		if (request == StoreRequest.CHANGE_BILLING_PLAN) {
																			if (error == StoreError.NONE) {
																				GAUtils.sendEventToGA(
																						context,
																						"People",
																						opener,
																						"UpgradeSuccess",
																						"CarrierBilling",
																						null);

																				// finish() is called before the success toast is
																				// shown, and the analytics label uses the caller's
																				// opener string.
																				GetCreditsActivity.this
																						.finish();

																				Toast.makeText(
																						context,
																						getString(R.string.popup_upgrade_premium_success_toast_msg),
																						Toast.LENGTH_SHORT)
																						.show();
																			} else if (error == StoreError.INVALID_TOKEN) {
																				DialogTokenExpire
																						.show(context);
																			} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
																				Toast.makeText(
																						context,
																						getString(R.string.popup_upgrade_insufficient_deposit_toast_msg),
																						Toast.LENGTH_SHORT)
																						.show();
																			} else if (error == StoreError.INVALID_PRODUCT) {
																				DialogUpgradeBillingPlanError
																						.show(context,
																								null);
																			} else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
																				DialogPurchaseBlockContentError
																						.show(context,
																								null);
																			} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
																				ExceptionCasesActivity
																				    .suspendedCustomerException(context);
																			} else if (error == StoreError.SUSPENDED_MSISDN) {
																				ExceptionCasesActivity
																				    .suspendedMsisdnException(context);
																			} else if (error == StoreError.INVALID_BILLING_TOKEN) {
																				DialogMessage
																						.show(context,
																								R.string.exception_cases_msg_invalid_billing_token_title,
																								R.string.exception_cases_msg_invalid_billing_token,
																								R.string.common_btn_ok_title,
																								new DialogInterface.OnClickListener() {

																									@Override
																									public void onClick(
																											DialogInterface dialog,
																											int which) {
																										dialog.dismiss();
																									}
																								},
																								true);
																			} else {
																				Toast.makeText(
																						context,
																						getString(R.string.popup_upgrade_failed_toast_msg),
																						Toast.LENGTH_SHORT)
																						.show();
																			}
																		}

																	}
																});
											}
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * upgrade to premium by user's choice
	 * 
	 * @param opener
	 *            come from
	 */
	public void openPremiumUpgradeConfirmPopup(final String opener) {
		// Carrier-billing Premium upgrade using an RNAlertDialog whose body comes from
		// UiUtils.getPopupViewForPremiumdUpgrade. The checks and result handling match the TMOUS
		// variant.
		final Context context = GetCreditsActivity.this;
		final DialogProgress dialog = DialogProgress
				.createAndShowDialogWithMessage(context,
						R.string.common_indicator_please_wait_msg);

		// The plan list comes fresh from the store on each call, so the dialog reflects current
		// prices, not the list passed to show().
		ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {

					@Override
					public void onComplete(StoreRequest request,
							StoreError error, IBillingPlanList result) {
						try {
							dialog.hide();

							if (result == null) {
								DialogGenericError.show(context);
								return;
							}

							IAccount account = ListenApp.instance()
									.getAccount();
							if (account == null) {
								DialogGenericError.show(context);
								return;
							}

							IBillingPlan premiumPlan = result
									.findBillingPlanByType(BillingPlanType.PREMIUM);
							if (premiumPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							IBillingPlan fromPlan = null;
							if (account.isFreeminumUser()) {
								fromPlan = result
										.findBillingPlanByType(BillingPlanType.FREEMIUM);
							} else if (account.isStandardUser()) {
								fromPlan = result
										.findBillingPlanByType(BillingPlanType.STANDARD);
							}
							if (fromPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							RNAlertDialog.Builder alertDialog = new RNAlertDialog.Builder(
									context);
							alertDialog
									.setTitle(R.string.popup_upgrade_to_premium_title);
							// The dialog body is built from the Premium plan in this result, not
							// from mBillingPlanList.
							alertDialog
									.setView(UiUtils
											.getPopupViewForPremiumdUpgrade(
													GetCreditsActivity.this,
													premiumPlan));
							// The upgrade runs only after the user confirms; cancel has an empty
							// handler and sends nothing.
							alertDialog
									.setPositiveButton(
											R.string.common_btn_upgrade_title,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													final DialogProgress dialogProgress = DialogProgress
															.createAndShowDialogWithMessage(
																	context,
																	R.string.common_indicator_please_wait_msg);

													ListenApp
															.instance()
															.store()
															.upgradeBillingPlan(
																	premiumPlan,
																	new IStoreCallback() {

																		@Override
																		public void onComplete(
																				StoreRequest request,
																				StoreError error,
																				String result) {
																			dialogProgress
																					.hide();

																			// Only CHANGE_BILLING_PLAN results are acted on;
																			// success sends the UpgradeSuccess event with the
																			// opener label, closes the screen and shows the
																			// toast.
																			if (request == StoreRequest.CHANGE_BILLING_PLAN) {
																				if (error == StoreError.NONE) {
																					GAUtils.sendEventToGA(
																							context,
																							"People",
																							opener,
																							"UpgradeSuccess",
																							"CarrierBilling",
																							null);

																					GetCreditsActivity.this
																							.finish();

																					Toast.makeText(
																							context,
																							getString(R.string.popup_upgrade_premium_success_toast_msg),
																							Toast.LENGTH_SHORT)
																							.show();
																				} else if (error == StoreError.INVALID_TOKEN) {
																					DialogTokenExpire
																							.show(context);
																				} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
																					Toast.makeText(
																							context,
																							getString(R.string.popup_upgrade_insufficient_deposit_toast_msg),
																							Toast.LENGTH_SHORT)
																							.show();
																				} else if (error == StoreError.INVALID_PRODUCT) {
																					DialogUpgradeBillingPlanError
																							.show(context,
																									null);
																				} else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
																					DialogPurchaseBlockContentError
																							.show(context,
																									null);
																				} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
																					ExceptionCasesActivity
																					    .suspendedCustomerException(context);
																				} else if (error == StoreError.SUSPENDED_MSISDN) {
																					ExceptionCasesActivity
																					    .suspendedMsisdnException(context);
																				}  else if (error == StoreError.INVALID_BILLING_TOKEN) {
																					DialogMessage
																							.show(context,
																									R.string.exception_cases_msg_invalid_billing_token_title,
																									R.string.exception_cases_msg_invalid_billing_token,
																									R.string.common_btn_ok_title,
																									new DialogInterface.OnClickListener() {

																										@Override
																										public void onClick(
																												DialogInterface dialog,
																												int which) {
																											dialog.dismiss();
																										}
																									},
																									true);
																				} else {
																					Toast.makeText(
																							context,
																							getString(R.string.popup_upgrade_failed_toast_msg),
																							Toast.LENGTH_SHORT)
																							.show();
																				}
																			}

																		}
																	});
												}
											});
							alertDialog
									.setNegativeButton(
											R.string.common_btn_cancel_title,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});

							alertDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		// The trace event is added right after the plan request is issued, outside the callback.
		// It is therefore recorded whether or not the dialog ever appears.
		IStore store = ListenApp.instance().store();
		store.addEventTraceLog(TraceEvent.Type.UpgradePremium,
				TraceEvent.Source.Purchase, null);
	}

	/**
	 * upgrade to standard by user's choice
	 * 
	 * @param opener
	 *            come from
	 */
	public void openStandardUpgradeConfirmPopup(final String opener) {
		// Carrier-billing Standard upgrade: it fetches plans and requires a Standard plan. Only a
		// Freemium account gets a fromPlan, so Standard and Premium users see the generic error
		// instead of the dialog.
		final Context context = GetCreditsActivity.this;
		final DialogProgress dialog = DialogProgress
				.createAndShowDialogWithMessage(context,
						R.string.common_indicator_please_wait_msg);

		ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {

					@Override
					public void onComplete(StoreRequest request,
							StoreError error, final IBillingPlanList result) {
						try {
							dialog.hide();

							if (result == null) {
								DialogGenericError.show(context);
								return;
							}

							IAccount account = ListenApp.instance()
									.getAccount();
							if (account == null) {
								DialogGenericError.show(context);
								return;
							}

							final IBillingPlan standardPlan = result
									.findBillingPlanByType(BillingPlanType.STANDARD);
							if (standardPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							// Unlike the Premium popups, there is no Standard branch here, so only
							// Freemium accounts can continue.
							IBillingPlan fromPlan = null;
							if (account.isFreeminumUser()) {
								fromPlan = result
										.findBillingPlanByType(BillingPlanType.FREEMIUM);
							} 
							if (fromPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							RNAlertDialog.Builder alertDialog = new RNAlertDialog.Builder(
									context);
							alertDialog
									.setTitle(R.string.popup_upgrade_to_standard_title);
							// The body view is built from the Standard plan found in this result.
							alertDialog
									.setView(UiUtils
											.getPopupViewForStandardUpgrade(
													GetCreditsActivity.this,
													standardPlan));
							alertDialog.setPositiveButton(
									R.string.common_btn_upgrade_title,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											final DialogProgress dialogProgress = DialogProgress
													.createAndShowDialogWithMessage(
															context,
															R.string.common_indicator_please_wait_msg);

											ListenApp
													.instance()
													.store()
													.upgradeBillingPlan(
															standardPlan,
															new IStoreCallback() {

																@Override
																public void onComplete(
																		StoreRequest request,
																		StoreError error,
																		String result) {
																	dialogProgress
																			.hide();

																	if (request == StoreRequest.CHANGE_BILLING_PLAN) {
																		if (error == StoreError.NONE) {
																			GAUtils.sendEventToGA(
																					context,
																					"People",
																					opener,
																					"UpgradeSuccess",
																					"CarrierBilling",
																					null);

																			GetCreditsActivity.this
																					.finish();

																			Toast.makeText(
																					context,
																					getString(R.string.popup_upgrade_standard_success_toast_msg),
																					Toast.LENGTH_SHORT)
																					.show();
																		} else if (error == StoreError.INVALID_TOKEN) {
																			DialogTokenExpire
																					.show(context);
																		} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
																			Toast.makeText(
																					context,
																					getString(R.string.popup_upgrade_insufficient_deposit_toast_msg),
																					Toast.LENGTH_SHORT)
																					.show();
																		} else if (error == StoreError.INVALID_PRODUCT) {
																			DialogUpgradeBillingPlanError
																					.show(context,
																							null);
																		} else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
																			DialogPurchaseBlockContentError
																					.show(context,
																							null);
																		} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
																			ExceptionCasesActivity
																			    .suspendedCustomerException(context);
																		} else if (error == StoreError.SUSPENDED_MSISDN) {
																			ExceptionCasesActivity
																			    .suspendedMsisdnException(context);
																		} else if (error == StoreError.INVALID_BILLING_TOKEN) {
																			DialogMessage
																					.show(context,
																							R.string.exception_cases_msg_invalid_billing_token_title,
																							R.string.exception_cases_msg_invalid_billing_token,
																							R.string.common_btn_ok_title,
																							new DialogInterface.OnClickListener() {

																								@Override
																								public void onClick(
																										DialogInterface dialog,
																										int which) {
																									dialog.dismiss();
																								}
																							},
																							true);
																		} else {
																			Toast.makeText(
																					context,
																					getString(R.string.popup_upgrade_failed_toast_msg),
																					Toast.LENGTH_SHORT)
																					.show();
																		}
																	}

																}
															});
										}
									});
							alertDialog
									.setNegativeButton(
											R.string.common_btn_cancel_title,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});

							alertDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		// As in the Premium popup, the trace event is recorded at call time, independent of the
		// callback's outcome.
		IStore store = ListenApp.instance().store();
		store.addEventTraceLog(TraceEvent.Type.UpgradeStandard,
				TraceEvent.Source.Purchase, null);
	}

	/**
	 * In-app subscription to Standard: it shows no dialog of its own. After the same checks as the
	 * carrier popup, it stores the plan's billing product id and the plan in fields, then requests
	 * a subscription payload.
	 */
	public void openIapStandardUpgradeConfirmPopup() {
		final Context context = GetCreditsActivity.this;
		final DialogProgress dialog = DialogProgress
				.createAndShowDialogWithMessage(context,
						R.string.common_indicator_please_wait_msg);

		// The progress dialog covers only the plan lookup; it is hidden before the payload request
		// starts.
		ListenApp.instance().store().getBillingPlans(null,new IStoreResultCallback<IBillingPlanList>() {

					@Override
					public void onComplete(StoreRequest request,
							StoreError error, IBillingPlanList result) {
						try {
							dialog.hide();

							if (result == null) {
								DialogGenericError.show(context);
								return;
							}

							IAccount account = ListenApp.instance()
									.getAccount();
							if (account == null) {
								DialogGenericError.show(context);
								return;
							}

							IBillingPlan standardPlan = result.findBillingPlanByType(BillingPlanType.STANDARD);
							if (standardPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							// Only Freemium accounts pass this check, matching the carrier-billing
							// Standard popup.
							IBillingPlan fromPlan = null;
							if (account.isFreeminumUser()) {
								fromPlan = result.findBillingPlanByType(BillingPlanType.FREEMIUM);
							}
							if (fromPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							// The access event is sent only after every check passes, right before
							// the subscription starts.
							GAUtils.sendEventToGA(GetCreditsActivity.this, "General", "Accounts", "StandardUpgradeAccess", null, null);

							// Both fields must be set before requestPayloadAndSubscribe. mSku is
							// used to launch the subscription, and mBillingPlanForIAP is passed to
							// verifyPurchasedMrcBillingPlan when it finishes.
							mSku = standardPlan.getGiabProductId();
							mBillingPlanForIAP = standardPlan;
							requestPayloadAndSubscribe();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * In-app subscription to Premium: same steps as the Standard version, but both Freemium and
	 * Standard accounts may continue, and the Premium plan's ids go into mSku and
	 * mBillingPlanForIAP.
	 */
	public void openIapPremiumUpgradeConfirmPopup() {
		final Context context = GetCreditsActivity.this;
		final DialogProgress dialog = DialogProgress
				.createAndShowDialogWithMessage(context,
						R.string.common_indicator_please_wait_msg);

		ListenApp.instance().store().getBillingPlans(null,new IStoreResultCallback<IBillingPlanList>() {

					@Override
					public void onComplete(StoreRequest request,
							StoreError error, IBillingPlanList result) {
						try {
							dialog.hide();

							if (result == null) {
								DialogGenericError.show(context);
								return;
							}

							IAccount account = ListenApp.instance()
									.getAccount();
							if (account == null) {
								DialogGenericError.show(context);
								return;
							}

							IBillingPlan premiumPlan = result
									.findBillingPlanByType(BillingPlanType.PREMIUM);
							if (premiumPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							// Freemium and Standard accounts each map to their current plan; any
							// other account ends with the generic error.
							IBillingPlan fromPlan = null;
							if (account.isFreeminumUser()) {
								fromPlan = result
										.findBillingPlanByType(BillingPlanType.FREEMIUM);
							} else if (account.isStandardUser()) {
								fromPlan = result
										.findBillingPlanByType(BillingPlanType.STANDARD);
							}
							if (fromPlan == null) {
								DialogGenericError.show(context);
								return;
							}

							GAUtils.sendEventToGA(GetCreditsActivity.this,
									"General", "Accounts",
									"PremiumUpgradeAccess", null, null);

							// A later subscription or credit tap overwrites these fields, so only
							// the most recently launched flow is verified.
							mSku = premiumPlan.getGiabProductId();
							mBillingPlanForIAP = premiumPlan;
							requestPayloadAndSubscribe();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
