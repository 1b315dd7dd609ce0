/*
 * Shows a purchase or renewal confirmation dialog for one product, then sends the buy through the
 * app's store component and opens a follow-up popup or screen based on the result. show() fills
 * the dialog from the product and the account's remaining credit.
 * needToPayMyCreditsToBuyThisProduct, isOwned, isExpire and isFree pick one of several layouts and
 * button sets, and getPurchaseMusicMsg or getPurchaseStatusMsg supplies the info text. The static
 * isRun flag lets only one dialog open at a time; the button and dismiss handlers clear it.
 * GAPrefix is set on each show() and reused by every later analytics event in the class.
 */
package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.TraceEvent;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.billing.UserBillingType;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.sub.GetCreditsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds no instance state: every member is static, and the state shared between calls lives in
 * static fields.
 */
public class DialogRbtPurchase {

	private static final String TAG = "DialogRbtPurchase";

	/**
	 * Callers pass one of these as the opener argument of show(). More is split into a
	 * per-product-type analytics prefix, and Content Renewal My Library changes the title, the
	 * credit display, the message text and which success or failure popups appear.
	 */
	public static final String OPENER_NAME_NEW = "New";
	public static final String OPENER_NAME_TOP = "Top";
	public static final String OPENER_NAME_MATCH = "Match";
	public static final String OPENER_NAME_MORE = "More";
	public static final String OPENER_CONTENT_RENEWAL = "Content Renewal";
	public static final String OPENER_CONTENT_RENEWAL_MY_LIBRARY = "Content Renewal My Library";

	/**
	 * The values the success popup's checkbox stores in the PURCHASE_SUCCESS_USE_DEFAULT_ACTION
	 * preference. After a successful non-renewal purchase outside Korea, a stored value makes the
	 * code navigate or toast instead of showing the success popup again.
	 */
	public static final String PREFERENCE_VALUE_GO_TO_STATUS = "PREFERENCE_VALUE_GO_TO_STATUS";
	public static final String PREFERENCE_VALUE_CONTINUE_BROWSING = "PREFERENCE_VALUE_CONTINUE_BROWSING";
	public static final String PREFERENCE_VALUE_GO_TO_PEOPLE = "PREFERENCE_VALUE_GO_TO_PEOPLE";

	private static final int DAYS_IN_YEAR = 365;

	/**
	 * Public and mutable; every analytics event sent from this class uses it as the category.
	 */
	public static String GACategory = "Shop";
	/**
	 * Set at the start of every show(). The later events, including those sent from
	 * openGetMoreCreditActivity and the purchase callback, read whatever value the most recent
	 * show() left here.
	 */
	public static String GAPrefix;

	/**
	 * True while a confirmation dialog is open. The positive button, the negative button and the
	 * dismiss listener each set it back to false.
	 */
	private static boolean isRun = false;
	private static String opener;

	public static void show(final Context context, final ProductType productType, final IRbtProduct rbtProduct, final String opener){

		try{

			// A second call while a dialog is still open returns without doing anything, so
			// repeated taps cannot stack dialogs.
			if(isRun)return;
			isRun = true;

			// The opener is used as the analytics prefix as-is, except More, which becomes
			// MoreStatus or MoreMusic based on the product type. opener must be non-null because
			// equals is called on it.
			GAPrefix = opener;

			if(opener.equals(OPENER_NAME_MORE)){

				if(productType == ProductType.Status){
					GAPrefix = "MoreStatus";
				}else{
					GAPrefix = "MoreMusic";
				}
			}

			GAUtils.sendEventToGA( context, GACategory, GAPrefix, "PurchasePopup",null, null);

			// Any preview already playing is stopped before the dialog opens, so only this
			// dialog's preview button controls playback.
			SimpleMediaPayer.stop();
			final RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);

			if(productType == ProductType.Status)
				builder.setTitle(R.string.purchase_popup_title_status);
			else
				builder.setTitle(R.string.purchase_popup_title_music);

			// This check runs after the type-based title is set, so the renewal title replaces it;
			// swapping the two steps would lose the override.
			if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY))
				builder.setTitle(R.string.purchase_content_renewal);

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_popup_purchase_confirmation, null);

			final ImageView albumImage = (ImageView)view.findViewById(R.id.imageAlbum);
			albumImage.setDrawingCacheEnabled(false);

			TextView albumTitle = (TextView)view.findViewById(R.id.titleAlbum);
			TextView artistTitle = (TextView)view.findViewById(R.id.infoAlbum);
			TextView labelTitle = (TextView)view.findViewById(R.id.infoLabel);

			rbtProduct.drawImage(albumImage, false);

			albumTitle.setText(rbtProduct.getRbt().getTitle());
			artistTitle.setText(rbtProduct.getRbt().getArtist());

			String label = rbtProduct.getRbt().getLabel();
			// TextUtils.isEmpty treats both null and "" as empty, so a missing label hides the row
			// instead of showing a blank line.
			if(TextUtils.isEmpty(label)){
				labelTitle.setVisibility(View.GONE);
			}
			else{
				labelTitle.setText(label);
				labelTitle.setVisibility(View.VISIBLE);
			}

			// One controller per dialog. The preview listener captures it, so every tap on the
			// same button goes to the same controller and can toggle playback.
			final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController();

			final ToggleButton btnAudioPlay = (ToggleButton)view.findViewById(R.id.btnAudioPlay);
			final IndicatorView ivIndicator = (IndicatorView)view.findViewById(R.id.ivIndicator);

			// Jukebox products get no preview: their play button is hidden and no listener is
			// attached.
			if (rbtProduct.getRbt().getType() != RbtType.Jukebox) {
				View.OnClickListener preListenListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							GAUtils.sendEventToGA(context, GACategory, GAPrefix, "PreListen",
									null, null);
							// The controller gets the audio URL, the id, the toggle button and the
							// indicator, and handles play and stop from there. Failures are only
							// printed, so the dialog stays usable.
							mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(
									rbtProduct.getRbt().getAudioUrl(), rbtProduct.getRbt().getId(),
									btnAudioPlay, ivIndicator);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};

				btnAudioPlay.setOnClickListener(preListenListener);
				btnAudioPlay.setVisibility(View.VISIBLE);
			} else {
				btnAudioPlay.setVisibility(View.GONE);
			}

			// The branches below only change the visibility of these views on some paths, so any
			// view a branch leaves alone keeps its visibility from the layout file.
			final View bottomDivider = view.findViewById(R.id.infoCreditBottomDivider);
			final View topDivider = view.findViewById(R.id.infoCreditTopDivider);

			final ViewGroup availableCreditLayout = (ViewGroup)view.findViewById(R.id.rlAvailableCredit);
			final TextView needCreditView = (TextView)view.findViewById(R.id.needCredit);
			final TextView purchaseInfoView = (TextView)view.findViewById(R.id.infoPurchase);

			final ViewGroup musicPriceLayout = (ViewGroup)view.findViewById(R.id.rlMusicPrice);

			final TextView musicPriceView = (TextView)view.findViewById(R.id.tvMusicPrice);
			final TextView musicPriceTitleView = (TextView)view.findViewById(R.id.tvMusicPriceTitle);

			// Counts below 2 use the singular format string, so 0 and 1 both read as singular. A
			// price of 1 gets the singular text and a price of 3 gets the plural.
			if(rbtProduct.getCredit() < 2){
				musicPriceView.setText(String.format(context.getString(R.string.purchase_confirmation_popup_credit_info_singular), rbtProduct.getCredit()));
			}else{
				musicPriceView.setText(String.format(context.getString(R.string.purchase_confirmation_popup_credit_info), rbtProduct.getCredit()));
			}


			if(productType == ProductType.Status)
				musicPriceTitleView.setText(R.string.purchase_popup_status_price_title);
			else
				musicPriceTitleView.setText(R.string.purchase_popup_music_price_title);

			final TextView creditView = (TextView)view.findViewById(R.id.infoCredit);
			final TextView expirationView = (TextView)view.findViewById(R.id.tvExpiration);

			// The expiration line appears only for a positive usage period. A period of 0 or below
			// hides it.
			if(rbtProduct.getUsagePeriod() > 0){
				expirationView.setVisibility(View.VISIBLE);
				expirationView.setText(String.format(context.getString(R.string.purchase_popup_expiration_info), rbtProduct.getUsagePeriod()));
			}else{
				expirationView.setVisibility(View.GONE);
			}

			// Java's definite-assignment rule makes every branch below assign all four finals
			// exactly once, which is why each branch sets them all, even when a value repeats. The
			// click handlers capture them later.
			final boolean isJustOk;
			final boolean isReNew;
			final String positiveBtnTitle;
			final String negativeBtnTitle;

			// Paid path: entered only for a product the user does not own that costs at least one
			// credit. Owned or free products go to the else branch.
			if(needToPayMyCreditsToBuyThisProduct(rbtProduct)){

				// The balance is read once here for display and comparison. The positive button
				// reads it again at click time, so the final decision uses the balance at that
				// moment.
				final int myCredit = ListenApp.instance().getAccount().getRemainingCredit();

				if(myCredit < 2){
					creditView.setText(String.format(context.getString(R.string.purchase_confirmation_popup_credit_info_singular), myCredit));
				}else{
					creditView.setText(String.format(context.getString(R.string.purchase_confirmation_popup_credit_info), myCredit));
				}

				purchaseInfoView.setVisibility(View.GONE);
				availableCreditLayout.setVisibility(View.VISIBLE);

				// The balance comparison is the same for both billing types. When credit is short,
				// the billing type compared here gets an OK-only dialog with its own message,
				// while every other type gets a get-more-credits button.
				if(ListenApp.instance().getAccount().getUserBillingType() == UserBillingType.METROPCS){

					// Example: price 3 and balance 2 gives 2 < 3, so the dialog is OK-only with
					// isJustOk true, and tapping OK only closes it.
					if(myCredit < rbtProduct.getCredit()){

						bottomDivider.setVisibility(View.VISIBLE);

						needCreditView.setText(R.string.purchase_popup_need_more_credit_msg_metro_user);
						needCreditView.setVisibility(View.VISIBLE);

						isJustOk = true;
						isReNew = false;
						positiveBtnTitle = context.getString(R.string.common_btn_ok_title);
						negativeBtnTitle = null;

					}else{
						musicPriceLayout.setVisibility(View.VISIBLE);
						bottomDivider.setVisibility(View.VISIBLE);
						needCreditView.setVisibility(View.GONE);

						isJustOk = false;
						isReNew = false;
						positiveBtnTitle = context.getString(R.string.common_btn_buy_title);
						negativeBtnTitle = context.getString(R.string.common_btn_cancel_title);
					}
				}else{

					// When credit is short, the positive button is labelled get-more-credits but
					// isJustOk stays false. The click handler's own balance check then opens the
					// credits screen instead of starting a purchase.
					if(myCredit < rbtProduct.getCredit()){

						bottomDivider.setVisibility(View.VISIBLE);

						needCreditView.setText(R.string.purchase_popup_need_more_credit_msg);
						needCreditView.setVisibility(View.VISIBLE);

						isJustOk = false;
						isReNew = false;
						positiveBtnTitle = context.getString(R.string.common_btn_get_more_credit_title);
						negativeBtnTitle = context.getString(R.string.common_btn_cancel_title);

					}else{
						musicPriceLayout.setVisibility(View.VISIBLE);
						bottomDivider.setVisibility(View.VISIBLE);
						needCreditView.setVisibility(View.GONE);

						isJustOk = false;
						isReNew = false;
						positiveBtnTitle = context.getString(R.string.common_btn_buy_title);
						negativeBtnTitle = context.getString(R.string.common_btn_cancel_title);
					}
				}

			}else{

				// On this path the product is either owned, or not owned and free. It counts as a
				// renewal only when it is owned and has a positive usage period.
				final boolean isReNewCase = isOwned(rbtProduct) && isExpire(rbtProduct);

				needCreditView.setVisibility(View.GONE);

				if(isReNewCase){

					// Only the My Library renewal opener offers an actual renewal with the balance
					// shown. Any other opener reaching an owned product with a usage period gets
					// the informational OK-only layout in the else branch.
					if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY)) {

						final int myCredit = ListenApp.instance().getAccount().getRemainingCredit();

						if (myCredit < 2) {
							creditView.setText(String.format(context.getString(R.string.purchase_confirmation_popup_credit_info_singular), myCredit));
						} else {
							creditView.setText(String.format(context.getString(R.string.purchase_confirmation_popup_credit_info), myCredit));
						}

						purchaseInfoView.setVisibility(View.VISIBLE);
						availableCreditLayout.setVisibility(View.VISIBLE);

						if (ListenApp.instance().getAccount().getUserBillingType() == UserBillingType.METROPCS) {

							// Same split by billing type and balance as the paid path, but isReNew
							// is true, so success and failure popups use their renewal versions.
							if (myCredit < rbtProduct.getCredit()) {

								bottomDivider.setVisibility(View.VISIBLE);

								needCreditView.setText(R.string.purchase_popup_need_more_credit_msg_metro_user);
								needCreditView.setVisibility(View.VISIBLE);
								purchaseInfoView.setVisibility(View.GONE);
								isJustOk = true;
								isReNew = true;
								positiveBtnTitle = context.getString(R.string.common_btn_ok_title);
								negativeBtnTitle = null;

							} else {
								musicPriceLayout.setVisibility(View.VISIBLE);
								bottomDivider.setVisibility(View.VISIBLE);
								needCreditView.setVisibility(View.GONE);

								isJustOk = false;
								isReNew = true;
								positiveBtnTitle = context.getString(R.string.common_btn_renew_title);
								negativeBtnTitle = context.getString(R.string.common_btn_cancel_title);
							}
						} else {

							if (myCredit < rbtProduct.getCredit()) {

								bottomDivider.setVisibility(View.VISIBLE);

								needCreditView.setText(R.string.purchase_popup_need_more_credit_msg);
								needCreditView.setVisibility(View.GONE);

								// With a short balance, isJustOk is false, so the click handler's
								// balance check sends the user to the credits screen.
								isJustOk = false;
								isReNew = true;
								positiveBtnTitle = context.getString(R.string.common_btn_get_more_credit_title);
								negativeBtnTitle = context.getString(R.string.common_btn_cancel_title);

							} else {
								musicPriceLayout.setVisibility(View.VISIBLE);
								bottomDivider.setVisibility(View.VISIBLE);
								needCreditView.setVisibility(View.GONE);

								isJustOk = false;
								isReNew = true;
								positiveBtnTitle = context.getString(R.string.common_btn_renew_title);
								negativeBtnTitle = context.getString(R.string.common_btn_cancel_title);
							}
						}

					}else{
						// Informational only: the credit, price and divider views are hidden and
						// the single OK button just closes the dialog.
						purchaseInfoView.setVisibility(View.VISIBLE);
						availableCreditLayout.setVisibility(View.GONE);

						musicPriceLayout.setVisibility(View.GONE);
						bottomDivider.setVisibility(View.GONE);
						topDivider.setVisibility(View.GONE);
						needCreditView.setVisibility(View.GONE);

						isJustOk = true;
						isReNew = false;
						positiveBtnTitle = context.getString(R.string.common_btn_ok_title);
						negativeBtnTitle = null;
					}

				}else{
					availableCreditLayout.setVisibility(View.GONE);

					musicPriceLayout.setVisibility(View.GONE);
					bottomDivider.setVisibility(View.GONE);
					topDivider.setVisibility(View.GONE);
					needCreditView.setVisibility(View.GONE);

					purchaseInfoView.setVisibility(View.VISIBLE);

					// Reaching here means the product is either free and not owned, or owned with
					// no positive usage period. The first case offers a free get, which goes
					// through the normal purchase call; the second is OK-only.
					if(isFree(rbtProduct) && isNotOwned(rbtProduct)){

						isJustOk = false;
						isReNew = false;
						positiveBtnTitle = context.getString(R.string.common_btn_get_for_free_title);
						negativeBtnTitle = context.getString(R.string.common_btn_cancel_title);
					}else{
						isJustOk = true;
						isReNew = false;
						positiveBtnTitle = context.getString(R.string.common_btn_ok_title);
						negativeBtnTitle = null;
					}
				}
			}

			String purchaseStatusMsg;

			// The message builder is chosen by the productType argument. Each builder returns ""
			// when it has nothing to say.
			if(productType == ProductType.Status){
				purchaseStatusMsg = getPurchaseStatusMsg(context, rbtProduct, opener);
			}else{
				purchaseStatusMsg = getPurchaseMusicMsg(context, rbtProduct, opener);
			}

			// An empty message hides the info view even if a branch above made it visible. Setting
			// the empty text afterwards has no visible effect.
			if(purchaseStatusMsg.length() <= 0){
				purchaseInfoView.setVisibility(View.GONE);
			}

			purchaseInfoView.setText(purchaseStatusMsg);

			builder.setView(view);
			builder.setPositiveButton(positiveBtnTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {

					try{

						SimpleMediaPayer.stop();
						// The flag is cleared before any branch runs, so a later show() is
						// accepted whether this click closes the dialog, opens the credits screen
						// or starts a purchase.
						isRun= false;

						if(isJustOk){

							dialog.dismiss();
							return;
						}

						// Re-checked against the live balance. Example: price 3 and balance 2
						// opens the credits flow and sends no purchase request. A price-0 product
						// only reaches the purchase call if the balance is not negative.
						if(ListenApp.instance().getAccount().getRemainingCredit() < rbtProduct.getCredit()){

							GAUtils.sendEventToGA(context, GACategory, GAPrefix, "GetMore_GetCredits", null, null);
							openGetMoreCreditActivity(context, rbtProduct);
							return;

						}

						// The product's credit price is sent as the event value, cast to long as
						// the analytics call requires.
						GAUtils.sendEventToGA(context, GACategory, GAPrefix, "Buy", "CreditUse", (long) rbtProduct.getCredit());

						// The progress dialog stays up until the store answers. The callback hides
						// it first, before it looks at the result.
						final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);
						// The purchase runs asynchronously, and its outcome comes back only
						// through onComplete. Anything thrown inside the callback is caught there
						// and printed.
						ListenApp.instance().store().purchaseRbtProduct(productType, rbtProduct, new IStoreCallback(){

							@Override
							public void onComplete(StoreRequest request, StoreError error, String errorMessage) {

								try{

									dialogProgress.hide();

									// This callback dismisses the confirmation dialog only on
									// success. Each error code opens its own popup, and any code
									// not listed falls through to the generic failed popup.
									if(error == StoreError.NONE){

										dialog.dismiss();
										SimpleMediaPayer.stop();

										// The stored default action is read only after a
										// successful purchase, at the moment of success, so a
										// checkbox choice made in an earlier success popup applies
										// here.
										final String value = ListenAppConfig.Preference.PURCHASE_SUCCESS_USE_DEFAULT_ACTION.getValue();

										// Renewals always show the renewal success popup, whatever
										// default action is stored.
										if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY) || isReNew){
											openRenewPurchaseSuccessPopup(context, rbtProduct);
										}else{

											// The stored default is used only outside Korea:
											// People or Status navigates and then toasts, and
											// Continue Browsing only toasts. In Korea, or for any
											// other stored value, the full success popup appears
											// so the user can choose.
											if(!UiUtils.isRegionKorea() && value.equals(PREFERENCE_VALUE_GO_TO_PEOPLE)){

												moveToPeople(context);
												showPurchaseSuccessMessage(context, rbtProduct);

											}else if(!UiUtils.isRegionKorea() && value.equals(PREFERENCE_VALUE_GO_TO_STATUS)){

												moveToStatus(context);
												showPurchaseSuccessMessage(context, rbtProduct);

											}else if(!UiUtils.isRegionKorea() && value.equals(PREFERENCE_VALUE_CONTINUE_BROWSING)){

												showPurchaseSuccessMessage(context, rbtProduct);
											}else{

												openPurchaseSuccessPopup(context, rbtProduct);
											}
										}

									}else if(error == StoreError.INVALID_TOKEN){

										// Token is invalid
										DialogTokenExpire.show(context);

									}else if(error == StoreError.MUSIC_LIBRARY_MAX_REACHED){

										openPurchaseLimitationPopupForMusic(context);

									}else if(error == StoreError.JUKEBOX_LIBRARY_MAX_REACHED){

										openPurchaseLimitationPopupForJukebox(context);

									}else if(error == StoreError.MYTONE_ALREADY_EXIST){

										openAlreadyPurchasedContentPopup(context);

									}else if(error == StoreError.INVALID_PRODUCT){

										DialogPurchaseContentError.show(context, null);

									}else if(error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD){

										DialogPurchaseBlockContentError.show(context, null);

									}else if(error == StoreError.INVALID_SUBSCRIPTION_STATUS) {

										openPurchaseErrorPopupBySubscriptionCondition(context);

									}else if(error == StoreError.INSUFFICIENT_CREDIT){

										// Insufficient credit, trial-user refusals and unlisted
										// errors all follow the same rule: the renewal failure
										// popup for renewals, otherwise the ordinary failure
										// popup, whose OK button starts polling the authentication
										// status.
										if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY) || isReNew)
											openRenewPurchaseFailedPopup(context);
										else
											openPurchaseFailedPopup(context);

									}else if(error == StoreError.SUSPENDED_MSISDN){
										ExceptionCasesActivity.suspendedMsisdnException(context);
									}else if(error == StoreError.INVALID_BILLING_TOKEN) {
										DialogMessage.show(context, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title,  new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}, true);
									}else if(error == StoreError.TRIAL_USER_NOT_ALLOWED) {
										if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY) || isReNew)
											openRenewPurchaseFailedPopup(context);
										else
											openPurchaseFailedPopup(context);

									}else{
										if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY) || isReNew)
											openRenewPurchaseFailedPopup(context);
										else
											openPurchaseFailedPopup(context);

									}

								}catch(Exception ex){
									ex.printStackTrace();
								}
							}

						});

					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			// negativeBtnTitle is null for OK-only layouts. The handler only stops the preview and
			// clears the re-entry flag.
			builder.setNegativeButton(negativeBtnTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						SimpleMediaPayer.stop();
						isRun = false;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			final RNAlertDialog dialog = builder.createDialog();
			// Touches outside cannot close the dialog, so it closes only through its buttons, the
			// credit area or other dismiss paths such as back.
			dialog.setCanceledOnTouchOutside(false);
			// Catches every way the dialog can close, including paths that skip the button
			// handlers, so the preview always stops and isRun is always cleared.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					try{
						SimpleMediaPayer.stop();
						isRun = false;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			dialog.show();

			// Attached after show(), so it takes effect once the dialog is visible. Tapping the
			// balance area closes the dialog, and the dismiss listener resets isRun, before the
			// credits flow starts.
			availableCreditLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
					openGetMoreCreditActivity(context, rbtProduct);
				}

			});

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True only for a product that is not owned and costs more than 0 credits. Example: not owned
	 * at 2 credits gives true, owned gives false, and not owned at 0 credits gives false. Any
	 * exception from the ownership lookup also gives false.
	 */
	private static boolean needToPayMyCreditsToBuyThisProduct(IRbtProduct rbtProduct){

		try{
			boolean notOwned = !isOwned(rbtProduct) ;
			boolean expire = isOwned(rbtProduct) ? isExpire(rbtProduct) : false;

			if(notOwned && isNotFree(rbtProduct))
				return true;

		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Asks the store component on every call rather than caching, so two calls can disagree if
	 * ownership changes in between.
	 */
	private static boolean isOwned(IRbtProduct rbtProduct){

		return ListenApp.instance().store().isOwnedProduct(rbtProduct);
	}

	private static boolean isNotOwned(IRbtProduct rbtProduct){

		return !isOwned(rbtProduct);
	}

	private static boolean isFree(IRbtProduct rbtProduct){

		// Free means a price of exactly 0 credits. Any other value, negative included, counts as
		// not free.
		return rbtProduct.getCredit() == 0 ? true : false;
	}

	private static boolean isNotFree(IRbtProduct rbtProduct){

		return !isFree(rbtProduct);
	}

	private static boolean isExpire(IRbtProduct rbtProduct){

		// Returns true whenever the product has a positive usage period. No dates are compared
		// here.
		return rbtProduct.getUsagePeriod() > 0;
	}

	private static boolean isReNew(IRbtProduct rbtProduct){

		return isOwned(rbtProduct) && isExpire(rbtProduct);
	}

	private static boolean isNotExpire(IRbtProduct rbtProduct){

		return !isExpire(rbtProduct);
	}

	/**
	 * Maps the product's type to a localized name. An unmatched type or any exception returns "",
	 * so the caller's format string gets an empty name.
	 */
	private static String getRbtProductTypeName(Context context, IRbtProduct rbtProduct){

		String rbtType = "";

		try{

			RbtType type = rbtProduct.getRbt().getType();

			switch(type){
			case Music:rbtType = context.getString(R.string.rbt_type_name_music);break;
			case Status:rbtType = context.getString(R.string.rbt_type_name_status);break;
			case Jukebox:rbtType = context.getString(R.string.rbt_type_name_jukebox);break;
			default:break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return rbtType;
	}

	/**
	 * Shown instead of the success popup when a stored default action applies. The type name fills
	 * the format string's placeholder.
	 */
	private static void showPurchaseSuccessMessage(Context context, IRbtProduct rbtProduct){

		try{

			String rbtTypeName = getRbtProductTypeName(context, rbtProduct);

			Toast.makeText(context, String.format(context.getString(R.string.purchase_success_default_action_toast_msg), rbtTypeName), Toast.LENGTH_SHORT).show();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * For a product not owned, the message is the freemium text when it is free and "" when it is
	 * paid, which hides the info view. For an owned product, only the My Library opener with a
	 * positive usage period gets renewal text formatted with the period. Paid products whose price
	 * exceeds the balance get the no-credit variant. Every other owned case gets the owned
	 * message.
	 */
	private static String getPurchaseMusicMsg(Context context, IRbtProduct rbtProduct, String opener){

		StringBuffer message = new StringBuffer("");

		try{

			boolean notOwned = isNotOwned(rbtProduct) ;

			if(notOwned){

				if(isFree(rbtProduct)){
					//  when this mytone is free and first purchase.
					message.append(String.format(context.getString(R.string.purchase_confirmation_popup_freemium_msg)));
				}

			}else{

				if(isNotFree(rbtProduct)){

					if(isExpire(rbtProduct)){

						if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY)){
							if(ListenApp.instance().getAccount().getRemainingCredit() < rbtProduct.getCredit()){
								message.append(String.format(context.getString(R.string.purchase_content_renewal_my_Library_msg_expiration_music_no_credit_no_free_content), rbtProduct.getUsagePeriod()));
							}else{
								message.append(String.format(context.getString(R.string.purchase_content_renewal_my_Library_msg_expiration_music), rbtProduct.getUsagePeriod()));
							}
						}else{
							message.append(context.getString(R.string.purchase_confirmation_popup_music_owned_msg));
						}

					}else{
						message.append(context.getString(R.string.purchase_confirmation_popup_music_owned_msg));
					}

				}else{

					if(isExpire(rbtProduct)){
						if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY)){
							message.append(String.format(context.getString(R.string.purchase_content_renewal_my_Library_msg_expiration_music), rbtProduct.getUsagePeriod()));
						}else{
							message.append(context.getString(R.string.purchase_confirmation_popup_music_owned_msg));
						}
					}else{
						message.append(context.getString(R.string.purchase_confirmation_popup_music_owned_msg));
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return message.toString();
	}

	/**
	 * Same decision tree as getPurchaseMusicMsg, with status-specific strings. The short-balance
	 * renewal case reuses the music no-credit string.
	 */
	private static String getPurchaseStatusMsg(Context context, IRbtProduct rbtProduct, String opener){

		StringBuffer message = new StringBuffer("");

		try{

			boolean notOwned = isNotOwned(rbtProduct) ;

			if(notOwned){


				if(isFree(rbtProduct)){
					//  when this mytone is free and first purchase.
					message.append(String.format(context.getString(R.string.purchase_confirmation_popup_status_freemium_msg)));
				}

			}else{

				if(isNotFree(rbtProduct)){

					if(isExpire(rbtProduct)){

						if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY)){

							if(ListenApp.instance().getAccount().getRemainingCredit() < rbtProduct.getCredit()){
								message.append(String.format(context.getString(R.string.purchase_content_renewal_my_Library_msg_expiration_music_no_credit_no_free_content), rbtProduct.getUsagePeriod()));
							}else{
								message.append(String.format(context.getString(R.string.purchase_content_renewal_my_Library_msg_expiration_status), rbtProduct.getUsagePeriod()));
							}

						}else{
							message.append(context.getString(R.string.purchase_confirmation_popup_status_owned_msg));
						}

					}else{
						message.append(context.getString(R.string.purchase_confirmation_popup_status_owned_msg));
					}

				}else{

					if(isExpire(rbtProduct)){

						if(opener.equalsIgnoreCase(OPENER_CONTENT_RENEWAL_MY_LIBRARY)){
							message.append(String.format(context.getString(R.string.purchase_content_renewal_my_Library_msg_expiration_status), rbtProduct.getUsagePeriod()));
						}else{
							message.append(context.getString(R.string.purchase_confirmation_popup_status_owned_msg));
						}

					}else{
						message.append(context.getString(R.string.purchase_confirmation_popup_status_owned_msg));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return message.toString();
	}

	private static String dateToString(Context context, Date date){

		String format = context.getString(R.string.common_date_format);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	private static String usageDaysToStr(Context context, int usageDays){

		try{

			int nYear = usageDays / DAYS_IN_YEAR;

			int nDay = usageDays - nYear * DAYS_IN_YEAR;

			String yearStr = context.getString(nYear == 1 ? R.string.year : R.string.years);
			String dayStr = context.getString(nDay == 1 ? R.string.day : R.string.days);
			String andStr = context.getString(R.string.and);

			if(nYear > 0){

				if(nDay > 0){
					return String.format("%d %s %s %d %s", nYear, yearStr, andStr, nDay, dayStr);
				}else{
					return String.format("%d %s", nYear, yearStr);
				}

			}else{
				return String.format("%d %s", nDay, dayStr);
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return "";
	}

	private static String extendUsagePeriod(Context context, IPurchasedRbt purchasedRbt, IRbtProduct rbtProduct){

		try{

			Date expireD = purchasedRbt.getExpireDate();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(expireD);
			calendar.add(Calendar.MONTH, rbtProduct.getUsagePeriod());

			return dateToString(context, calendar.getTime());

		}catch(Exception e){
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Converts using densityDpi / 160 and truncates the result. Example: 10 dp at 480 dpi gives 30
	 * px, and at 240 dpi gives 15 px.
	 */
	private static int convertDpToPixels(Context context, float dp) {
		int pixels = 0;
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		float px = dp * (metrics.densityDpi / 160f);
		pixels = (int) px;

		return pixels;
	}

	/**
	 * Public entry to the credits screen, used by the buy button and the balance area. It fetches
	 * the billing plans first because GetCreditsActivity is opened with that list.
	 */
	public static void openGetMoreCreditActivity(final Context context, final IRbtProduct rbtProduct){

		final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);

		ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>(){

			@Override
			public void onComplete(StoreRequest request, StoreError error,
								   IBillingPlanList result) {
				try{

					// Hidden before any early return, so the progress dialog never stays on
					// screen.
					dialog.hide();

					// Stop here when a subscription change is pending or awaiting unsubscription
					if(UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(context)){
						return ;
					}

					// A null plan list ends the flow silently; the error code is not examined
					// here.
					if(result == null)return;

					GAUtils.sendEventToGA(context, GACategory, GAPrefix, "GetMore_GetCredits",null, null);

					// Recorded in the store's trace log alongside the analytics event, with
					// Purchase as the source.
					ListenApp.instance().store().addEventTraceLog(
							TraceEvent.Type.GetMoreCredit, TraceEvent.Source.Purchase, null);

					GetCreditsActivity.show(context, result);

				}catch(Exception e){
					e.printStackTrace();
				}

			}

		});
	}


	private static int getMaxSlotCount(){

		try{

			IAccount account =  ListenApp.instance().getAccount();

			if(account == null){
				return 0;

			}else{

				return account.getMaxSlotCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return 0;
	}

	private static void openUpgradePremiumConfirmPopup(final Context context){

		final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);

		ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {

			@Override
			public void onComplete(StoreRequest request, StoreError error, IBillingPlanList result) {

				try{

					dialog.hide();

					if(result == null){

						DialogGenericError.show(context);
						return;
					}

					final IBillingPlan premiumPlan = result.findBillingPlanByType(BillingPlanType.PREMIUM);

					if(premiumPlan == null){
						DialogGenericError.show(context);
						return;
					}

					RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);

					builder.setTitle(R.string.popup_upgrade_to_premium_title);

					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.layout_default_view, null);
					LinearLayout contentLayout = (LinearLayout)view.findViewById(R.id.defaultViewRoot);
					TextView tView = new TextView(context);

					int upgradeCount = premiumPlan.getSlotCount() - getMaxSlotCount();
					tView.setText(String.format(context.getString(R.string.popup_upgrade_to_premium_confirm_msg), upgradeCount, premiumPlan.getCredit(), premiumPlan.getCurrencySymbolAndFormattedPrice()));
					tView.setTextColor(Color.parseColor("#444444"));
					contentLayout.addView(tView);
					contentLayout.setGravity(Gravity.CENTER);
					contentLayout.setPadding(convertDpToPixels(context, 10), convertDpToPixels(context, 10), convertDpToPixels(context, 10), convertDpToPixels(context, 10));

					builder.setView(view);
					builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// nothing
						}
					});
					builder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							try{

								final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);

								ListenApp.instance().store().upgradeBillingPlan(premiumPlan, new IStoreCallback(){

									@Override
									public void onComplete(StoreRequest request, StoreError error, String errorMessage) {

										if(request == StoreRequest.CHANGE_BILLING_PLAN){

											dialogProgress.hide();

											if(error == StoreError.NONE){

												GAUtils.sendEventToGA(context, GACategory, GAPrefix,"GetMore_UpgradeSuccess", "CarrierBilling", null);
												Toast.makeText(context, context.getString(R.string.popup_upgrade_premium_success_toast_msg), Toast.LENGTH_SHORT).show();

											}else if(error == StoreError.INSUFFICIENT_DEPOSIT){

												Toast.makeText(context, context.getString(R.string.popup_upgrade_insufficient_deposit_toast_msg), Toast.LENGTH_SHORT).show();

											}else if(error == StoreError.INVALID_TOKEN){

												DialogTokenExpire.show(context);

											}else if(error == StoreError.INVALID_PRODUCT){

												DialogUpgradeBillingPlanError.show(context, null);

											}else if(error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD){

												DialogPurchaseBlockContentError.show(context, null);

											}else if(error == StoreError.INVALID_SUBSCRIPTION_STATUS) {

												openPurchaseErrorPopupBySubscriptionCondition(context);

											}else if(error == StoreError.SUSPENDED_MSISDN){
												ExceptionCasesActivity.suspendedMsisdnException(context);
											}else if(error == StoreError.INVALID_BILLING_TOKEN) {
												DialogMessage.show(context, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title,  new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}, true);
											}else{

												Toast.makeText(context, context.getString(R.string.popup_upgrade_failed_toast_msg), Toast.LENGTH_SHORT).show();
											}
										}
									}

								});
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});

					RNAlertDialog dialog = builder.createDialog();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

				}catch(Exception e){
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Returns at once when either argument is null. Otherwise it offers a type-specific go-to
	 * button and a continue-browsing button, and each can store its choice as the default for
	 * later purchases.
	 */
	public static void openPurchaseSuccessPopup(final Context context, final IRbtProduct rbtProduct){

		if(context == null || rbtProduct == null)return;

		try{

			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);

			builder.setTitle(R.string.purchase_success_popup_title);

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_default_view, null);
			LinearLayout contentLayout = (LinearLayout)view.findViewById(R.id.defaultViewRoot);

			TextView tView = new TextView(context);

			if(rbtProduct.getType() == RbtType.Status)
				tView.setText(R.string.purchase_status_success_popup_msg);
			else
				tView.setText(R.string.purchase_music_success_popup_msg);

			tView.setTextColor(Color.parseColor("#444444"));
			contentLayout.addView(tView);

			// Presetting 'use as your default action' CheckBox
			final CheckBox cbSetDefaultAction = new CheckBox(context);
			cbSetDefaultAction.setText(R.string.purchase_success_popup_default_action_check_title);
			cbSetDefaultAction.setTextColor(Color.parseColor("#444444"));
			cbSetDefaultAction.setTextSize(12f);
			cbSetDefaultAction.setButtonDrawable(R.drawable.selector_btn_check);
			// Adds 10 dp to the existing left, top and bottom padding, and keeps the right padding
			// unchanged.
			cbSetDefaultAction.setPadding(cbSetDefaultAction.getPaddingLeft() + convertDpToPixels(context,10), cbSetDefaultAction.getPaddingTop() + convertDpToPixels(context, 10), cbSetDefaultAction.getPaddingRight(), cbSetDefaultAction.getPaddingBottom() + convertDpToPixels(context, 10));

			if(!UiUtils.isRegionKorea()){
				// 'use as your default action' CheckBox is only shown outside Korea
				contentLayout.addView(cbSetDefaultAction);
			}

			contentLayout.setGravity(Gravity.CENTER);

			builder.setView(view);

			// The label and the action of this button both depend on the product type: Status
			// products go to the status screen, and everything else goes to People.
			builder.setNegativeButton(rbtProduct.getType() == RbtType.Status ? R.string.purchase_success_popup_btn_go_to_status_title :
					R.string.purchase_success_popup_btn_go_to_people_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					try{
						if(rbtProduct.getType() == RbtType.Status){

							// The preference is written before navigating, so the choice is
							// already stored when the main activity starts.
							if(cbSetDefaultAction.isChecked()){
								ListenAppConfig.Preference.PURCHASE_SUCCESS_USE_DEFAULT_ACTION.setValue(PREFERENCE_VALUE_GO_TO_STATUS);
							}

							moveToStatus(context);

						}else{

							if(cbSetDefaultAction.isChecked()){
								ListenAppConfig.Preference.PURCHASE_SUCCESS_USE_DEFAULT_ACTION.setValue(PREFERENCE_VALUE_GO_TO_PEOPLE);
							}

							moveToPeople(context);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}

			});

			builder.setPositiveButton(R.string.purchase_success_popup_btn_continue_browsing_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					try{
						// Stores Continue Browsing only; no navigation happens and the dialog just
						// closes.
						if(cbSetDefaultAction.isChecked()){
							ListenAppConfig.Preference.PURCHASE_SUCCESS_USE_DEFAULT_ACTION.setValue(PREFERENCE_VALUE_CONTINUE_BROWSING);
						}

					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			RNAlertDialog dialog = builder.createDialog();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void openRenewPurchaseSuccessPopup(Context context, IRbtProduct rbtProduct){

		try{

			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_renew_success_popup_title);
			// The renewal message is formatted with the product's usage period, the same value
			// shown in the confirmation dialog's expiration line.
			builder.setMessage(String.format(context.getString(R.string.purchase_renew_success_popup_msg), rbtProduct.getUsagePeriod()));
			builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void openRenewPurchaseFailedPopup(Context context){

		try{

			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_renew_failed_popup_title);
			builder.setMessage(R.string.purchase_renew_failed_popup_msg);
			builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void openPurchaseFailedPopup(Context context){

		try{

			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_failed_popup_title);
			builder.setMessage(R.string.purchase_failed_popup_msg);
			builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Closing the failure popup starts the background authentication-status
					// polling.
					refreshAuthStatus();
				}
			});

			builder.show();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Schedules a task that first runs after 1000 ms and then every 10000 ms. Each run asks the
	 * authentication component to refresh. When the callback's error name is NONE or
	 * CAN_NOT_CONNECT_TO_SERVER, cancel() is called; any other result lets the polling continue.
	 */
	private static void refreshAuthStatus() {
		try {

			Timer timer = new Timer();

			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {

					try {

						UiUtils.log(TAG, "refreshAuthStatus() running...");

						ListenApp.instance().authentication().refreshAuthStatus(new IAuthenticationCallback() {

							@Override
							public void onComplete(AuthenticationErrorState state) {
							}

							@Override
							public void onComplete(AuthenticationError error) {
								// Stop polling once the status is refreshed or the server is unreachable
								if (error.toString().equals("NONE")) {
									cancel();
									return;

								} else if (error.toString().equals("CAN_NOT_CONNECT_TO_SERVER")) {
									cancel();
								}
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}, 1000, 10000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The OK handler is empty; closing the popup is left to the dialog's own button handling.
	 */
	private static void openAlreadyPurchasedContentPopup(Context context){

		try{

			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_failed_popup_title);
			builder.setMessage(R.string.purchase_confirmation_popup_content_owned_msg);
			builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shared by the purchase and plan-upgrade flows for the INVALID_SUBSCRIPTION_STATUS error.
	 */
	private static void openPurchaseErrorPopupBySubscriptionCondition(Context context){

		try{

			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_failed_popup_title);
			builder.setMessage(R.string.purchase_error_subscription);
			builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			builder.show();

		}catch(Exception e){
			e.printStackTrace();
		}
	}


	private static void openPurchaseLimitationPopupForJukebox(Context context){

		try{

			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_limitation_jukebox_title);
			builder.setMessage(R.string.purchase_limitation_jukebox_msg);
			builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void openPurchaseLimitationPopupForMusic(Context context){

		try{

			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_limitation_music_title);
			builder.setMessage(R.string.purchase_limitation_music_msg);
			builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void moveToPeople(Context context){

		try{
			// The flag is stored before the main activity is started. FLAG_ACTIVITY_CLEAR_TOP
			// closes any activities above an existing instance of that activity in the task.
			ListenAppConfig.Preference.PURCHASE_MOVE_TO_PEOPLE.setValue(true);

			Intent intent = new Intent(context, UiUtils.getMainActivityClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void moveToStatus(Context context){

		try{
			// Same sequence as moveToPeople, but it sets the status flag instead of the people
			// flag.
			ListenAppConfig.Preference.PURCHASE_MOVE_TO_STATUS.setValue(true);

			Intent intent = new Intent(context, UiUtils.getMainActivityClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);

		}catch(Exception e) {
			e.printStackTrace();
		}
	}


}
