/*
 * Offers, from a push notification, an upgrade to a campaign billing plan. On each resume with an
 * account present, the screen fetches the plan whose id is kept in preferences. It checks that the
 * plan is a step up from the user's current tier, closing with a toast if it is not, and fills in
 * the price, info text, free song list, title and bonus text. The upgrade button then takes one of
 * two paths. Without carrier billing it requests a Google in-app payload and launches a
 * subscription with it; with carrier billing it asks the store to change the plan and maps each
 * store error to a dialog, toast or exception screen. mBillingPlan is shared between the fetch
 * callback that writes it and the button handler that reads it, while mSku and mPayload carry
 * values between the steps of the in-app path.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogPurchaseBlockContentError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.DialogUpgradeBillingPlanError;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.GoogleInAppSubscription;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.util.ArrayList;
import java.util.List;

public class PushUpgradeActivity extends BaseActivity {
	/**
	 * This request code is passed to GoogleInAppSubscription.launch together with the SKU and
	 * payload.
	 */
	private static final int RC_REQUEST = 10003;
	/**
	 * Only the campaign plan callback sets this, after a successful fetch; it stays null until
	 * then, and the button handler treats null as not ready and ignores taps.
	 */
	private IBillingPlan mBillingPlan;
	/**
	 * This holds the payload from the requestPayload callback; googleInAppSubscription reads it
	 * from here rather than taking it as a parameter.
	 */
	private String mPayload ="";
	private String mSku ="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishIfListenAppNotInitialized();
		initContentView();
		
		GAUtils.sendEventToGA(this, "Push", "Upgrade", "Access", "", null);
	}

	private void initContentView() {
		ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
		getLayoutInflater().inflate(R.layout.activity_push_upgrade, rootView);
		setContentView(rootView);
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume rather than once in onCreate, each return to the
        // screen fetches the plan again and rebinds the click listener.
        initWidget();
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    private void initWidget() {
    	// Without an account, no plan is fetched and the button is left without a listener.
    	if(ListenApp.instance().getAccount() == null) {
    		return;
    	}
    	getCampaignBillingPlanIfNeeded();
		Button btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
		btnUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 요금제 저장이 되어있지 않을경우
				if(mBillingPlan == null) {
					return;
				}
				// If the subscription is pending or waiting for unsubscription, the helper shows
				// its own popup and returns true, and that stops the upgrade here.
				if(UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(PushUpgradeActivity.this)) {
					return;
				}
				// 요금제 업그레이드 타입에 따라 GA 전송
				if(mBillingPlan.getType().equals(BillingPlanType.PREMIUM)){
					GAUtils.sendEventToGA(PushUpgradeActivity.this, "Push", "Upgrade", "PremiumAccess", "", null);
				}else if(mBillingPlan.getType().equals(BillingPlanType.STANDARD)){
					GAUtils.sendEventToGA(PushUpgradeActivity.this, "Push", "Upgrade", "StandardAccess", "", null);
				}
				
				// Without carrier billing the Google in-app path is taken; otherwise the plan is
				// changed through the store.
				if(!ListenApp.instance().authentication().isCarrierBillingSupported()){
					pushUpgradeIapBillingChange();
				}
				else{
					pushUpgradeBillingChange();
				}
			}
		});
		
	}
    
    /*(iap) Google InAppBilling 결제하기 */
    public void pushUpgradeIapBillingChange(){
    	// The SKU is saved here because the payload callback reached through getBillingPlanList
    	// launches the purchase later using this field.
    	mSku = mBillingPlan.getGiabProductId();
    	getBillingPlanList();
    }
    
    /* 결제용 payload 를 요청한 뒤 인앱 구독을 진행 */
    private void getBillingPlanList(){
    	IStore store = ListenApp.instance().store();
		String msisdn = ListenApp.instance().getAccount().getPhoneNumber();
		// The payload is requested for the user's phone number, and the callback stores the result
		// in mPayload before launching, since the launch reads it from the field.
		store.requestPayload(PayloadType.GOOGLE_IAS, msisdn, new IStoreResultCallback<String>() {
			
			@Override
			public void onComplete(StoreRequest request, StoreError error, String result) {
				UiUtils.log("iap","result = " + result);
				mPayload = result;
				googleInAppSubscription();
			}
		});
    }
    
	private void googleInAppSubscription(){
		// The same payload goes both to the listener object, together with the plan, and to launch
		// itself.
		GoogleInAppSubscription.launch(this, mSku, RC_REQUEST, new GoogleInAppSubscription(this, mPayload, mBillingPlan), mPayload);
	}
	
	private void getCampaignBillingPlanIfNeeded() {
		IStore store = ListenApp.instance().store();
		// The plan id comes from a stored preference, and the key passed with it tells the store
		// which field to match.
		String bpId = ListenAppConfig.Preference.PUSH_UPGRADE_BILLING_PLAN_ID.getValue();
		
		final DialogProgress dialogProgress =  DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
		
		store.getCampaignBillingPlan("BillingPlanId", bpId,
				new IStoreResultCallback<IBillingPlan>() {
					@Override
					public void onComplete(StoreRequest request, StoreError error, IBillingPlan result) {
						// The progress dialog is hidden first, on every outcome of the fetch.
						dialogProgress.hide();
						if (error == StoreError.NONE) {//API요청에 대한 정상적인 반응을 받았을때
							if(result == null) {//그러나 자료가 없음
								Toast.makeText(PushUpgradeActivity.this, getString(R.string.error_upgrade_invalid_product_msg), Toast.LENGTH_SHORT).show();
								finish();//해당 작업 종료
								return;
							}
							mBillingPlan = result;//결과값을 mBillingPlan에 저장
							IAccount account = ListenApp.instance().getAccount();
							if (account == null) {
								finish();
								return;
							}
							// The tier check works like this: a freemium user accepts any
							// non-FREEMIUM plan, a standard user accepts only PREMIUM, and a
							// premium user is always rejected. For example, a standard user
							// offered a STANDARD plan gets the toast and the screen closes. An
							// account that matches none of the three tiers passes straight
							// through.
							if (account.isFreeminumUser()) {
								// The empty branches here and below mean the plan is accepted, and
								// the code falls through to fill in the screen.
								if (!mBillingPlan.getType().toString().equals(BillingPlanType.FREEMIUM.toString())) {
								} else {
									Toast.makeText(PushUpgradeActivity.this, getString(R.string.error_upgrade_invalid_product_msg), Toast.LENGTH_SHORT).show();
									finish();
									return;
								}
							} else if (account.isStandardUser()) {
								if (mBillingPlan.getType().toString().equals(BillingPlanType.PREMIUM.toString())) {
								} else {
									Toast.makeText(PushUpgradeActivity.this, getString(R.string.error_upgrade_invalid_product_msg), Toast.LENGTH_SHORT).show();
									finish();
									return;
								}
							} else if (account.isPreminumUser()) {
								Toast.makeText(PushUpgradeActivity.this, getString(R.string.error_upgrade_invalid_product_msg), Toast.LENGTH_SHORT).show();
								finish();
								return;
							}
							TextView tvPriceInfo = (TextView) findViewById(R.id.tvPriceInfo);
							// The string resource has one placeholder, which is filled with the
							// plan's currency symbol and formatted price.
							String text = String.format(getString(R.string.push_upgrade_banner_price), mBillingPlan.getCurrencySymbolAndFormattedPrice());		
							tvPriceInfo.setText(text);
							
							TextView tvInformation = (TextView) findViewById(R.id.tvInformation);
							// Only STANDARD and PREMIUM plans set this text; any other type leaves
							// the text from the layout.
							if (mBillingPlan.getType().equals(BillingPlanType.STANDARD)) {
								tvInformation.setText(String.format(getString(R.string.push_upgrade_standard_information_text), mBillingPlan.getCurrencySymbolAndFormattedPrice()));
							}else if(mBillingPlan.getType().equals(BillingPlanType.PREMIUM)){
								tvInformation.setText(String.format(getString(R.string.push_upgrade_premium_information_text), mBillingPlan.getCurrencySymbolAndFormattedPrice()));
							}
							
							
							ViewGroup freeSongsContainer = (ViewGroup) findViewById(R.id.vgFreeSongContents);
							List<IRbt> rbts = getRBTsFromBillingPlan();
							LayoutInflater inflater = getLayoutInflater();
							// With no search product and no free list, the list is empty, and one
							// placeholder item is shown with the promotion image and the song info
							// hidden.
							if (rbts == null || rbts.size() == 0) {
								View defaultView = inflater.inflate(R.layout.layout_free_song_contents_item_push, null);
								ViewGroup rbtInfoLayout = (ViewGroup) defaultView.findViewById(R.id.rbtInfo);
								rbtInfoLayout.setVisibility(View.GONE);
								ImageView albumImage = (ImageView) defaultView.findViewById(R.id.albumImage);
								albumImage.setImageResource(R.drawable.push_upgrade_img);
								View emptyView = defaultView.findViewById(R.id.emptyView);
								// The cast requires the spacer's parent in the item layout to be a
								// RelativeLayout; the spacer is stretched to the device width in
								// pixels.
								RelativeLayout.LayoutParams emptyView_layoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
								emptyView_layoutParams.width = UiUtils.getDeviceWidthPixels(PushUpgradeActivity.this) ;
								emptyView.setLayoutParams(emptyView_layoutParams);
								freeSongsContainer.addView(defaultView);
							} else {
								// Each song gets its own inflated item with the title, artist and
								// album art; the rbt draws its own image into the view.
								for (IRbt rbt : rbts) {
									View rbtLayout = inflater.inflate(R.layout.layout_free_song_contents_item_push, null);
									ViewGroup rbtInfoLayout = (ViewGroup) rbtLayout.findViewById(R.id.rbtInfo);
									rbtInfoLayout.setVisibility(View.VISIBLE);
									((TextView)rbtLayout.findViewById(R.id.title)).setText(rbt.getTitle());
									((TextView)rbtLayout.findViewById(R.id.artist)).setText(rbt.getArtist());
									ImageView albumImage = (ImageView) rbtLayout.findViewById(R.id.albumImage);
									View emptyView = rbtLayout.findViewById(R.id.emptyView);
									RelativeLayout.LayoutParams emptyView_layoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
									emptyView_layoutParams.width = UiUtils.getDeviceWidthPixels(PushUpgradeActivity.this) ;
									emptyView.setLayoutParams(emptyView_layoutParams);
									rbt.drawAlbumImage(albumImage, false);
									freeSongsContainer.addView(rbtLayout);
								}
							}

							TextView mTvTitle = (TextView) findViewById(R.id.campaign_title);
							// A non-empty campaign title is shown as it is; otherwise title2 is
							// used when the free product list is null, even if a search product
							// exists, and title1 in every other case.
							if(!TextUtils.isEmpty(mBillingPlan.getCampaignTitle())){
								mTvTitle.setText(mBillingPlan.getCampaignTitle());
							}else{
								if(mBillingPlan.getFreeProductList() == null){
									mTvTitle.setText(R.string.push_upgrade_product_title2);
								}else{
									mTvTitle.setText(R.string.push_upgrade_product_title1);
								}
							}
							TextView mTvContent = (TextView)findViewById(R.id.pushUpgradeBonusCredit);
							// When the campaign content is empty, the format is filled with the
							// slot count first and then the credit, matching the order of its
							// placeholders.
							if(TextUtils.isEmpty(mBillingPlan.getCampaignContent())){
								mTvContent.setText(String.format(getString(R.string.push_upgrade_credit_text), mBillingPlan.getSlotCount(), mBillingPlan.getCredit()));
							}else{
								mTvContent.setText(mBillingPlan.getCampaignContent());
							}
							
						} else {
							// The application context is used so that the toast is not tied to the
							// activity that finish closes on the next line.
							Toast.makeText(ListenApp.instance().context(), R.string.error_network_failure_msg_for_toast, Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});
	}
	
	/**
	 * A music search product takes priority and gives a one-song list, in which case the free list
	 * is ignored; otherwise each free product's rbt is added in order, and with neither the list
	 * is empty. The method returns null only while no plan is loaded.
	 */
	private List<IRbt> getRBTsFromBillingPlan() {
		if (mBillingPlan == null) {
			return null;
		}
		List<IRbt> rbts = new ArrayList<IRbt>();
		if (mBillingPlan.getMusicSearchProduct() != null) {
			rbts.add(mBillingPlan.getMusicSearchProduct().getRbt());
		} else if (mBillingPlan.getFreeProductList() != null) {
			for (IRbtProduct rbt : mBillingPlan.getFreeProductList()) {
				rbts.add(rbt.getRbt());
			}
		}
		return rbts;
	}
	
	public void pushUpgradeBillingChange() {
		final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
		
		IStore store = ListenApp.instance().store();
		// Only a CHANGE_BILLING_PLAN completion is handled, and for it the progress dialog is
		// hidden before branching.
		store.upgradeBillingPlan(mBillingPlan, new IStoreCallback() {
			@Override
			public void onComplete(StoreRequest request, StoreError error, String tid) {
				if (request == StoreRequest.CHANGE_BILLING_PLAN) {
					dialogProgress.hide();
					if (error == StoreError.NONE) {
						if(mBillingPlan.getType().equals(BillingPlanType.STANDARD)){
							GAUtils.sendEventToGA(PushUpgradeActivity.this, "Push", "Upgrade", "StandardUpgradeSuccess", "CarrierBilling", null);
							Toast.makeText(PushUpgradeActivity.this, getString(R.string.popup_upgrade_standard_success_toast_msg), Toast.LENGTH_SHORT).show();
						}else if(mBillingPlan.getType().equals(BillingPlanType.PREMIUM)){
							GAUtils.sendEventToGA(PushUpgradeActivity.this, "Push", "Upgrade", "PremiumUpgradeSuccess", "CarrierBilling", null);
							Toast.makeText(PushUpgradeActivity.this, getString(R.string.popup_upgrade_premium_success_toast_msg), Toast.LENGTH_SHORT).show();
						}
						// On success the screen closes through onBackPressed after the toast.
						onBackPressed();
					} else {
						// Each listed error shows its own dialog, toast or exception screen and
						// keeps this screen open; only an unlisted error shows the generic toast
						// and leaves.
						if (error == StoreError.INVALID_TOKEN) {
							DialogTokenExpire.show(PushUpgradeActivity.this);
						} else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
							Toast.makeText(PushUpgradeActivity.this, getString(R.string.popup_upgrade_insufficient_deposit_toast_msg), Toast.LENGTH_SHORT).show();
						} else if(error == StoreError.INVALID_PRODUCT) {
							DialogUpgradeBillingPlanError.show(PushUpgradeActivity.this, null);
						} else if(error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
							DialogPurchaseBlockContentError.show(PushUpgradeActivity.this, null);
						} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
							ExceptionCasesActivity.suspendedCustomerException(PushUpgradeActivity.this);
						} else if (error == StoreError.SUSPENDED_MSISDN) {
							ExceptionCasesActivity.suspendedMsisdnException(PushUpgradeActivity.this);
						} else if(error == StoreError.INVALID_BILLING_TOKEN) {
							// The OK button only dismisses the dialog, so the user stays on this
							// screen and can try again.
							DialogMessage.show(PushUpgradeActivity.this, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, true);
						}
						else {
							Toast.makeText(PushUpgradeActivity.this, getString(R.string.popup_upgrade_failed_toast_msg), Toast.LENGTH_SHORT).show();
							onBackPressed();
						}
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


}
