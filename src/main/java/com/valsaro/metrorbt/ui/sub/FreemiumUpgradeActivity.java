/*
 * Shows an upgrade screen that offers the standard and premium billing plans, then moves on to a
 * follow-up screen chosen by whoever opened it. The static launchers put a next-screen tag in the
 * intent, and for the detail case also a person's id, name and phone number. handleIntent copies
 * these into fields that showNextActivity reads later. Each onResume fetches the plan list from
 * the store component to fill the message text and wires the buttons. Each upgrade button fetches
 * the plans again, checks the account's current plan, shows a confirmation dialog and calls
 * upgradeBillingPlan; a successful upgrade or the Not Yet button leads to showNextActivity, and
 * the contact-list path comes back here through onActivityResult.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogPurchaseBlockContentError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.DialogUpgradeBillingPlanError;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.main.people.FragmentPeopleUtils;
import com.valsaro.metrorbt.ui.main.people.PeopleAddActivity;
import com.valsaro.metrorbt.ui.main.people.PeopleContactListActivity;
import com.valsaro.metrorbt.ui.main.people.PeopleDetailActivity;

/**
 * Relies on BaseActivity for finishIfListenAppNotInitialized, which onCreate calls before any view
 * is built.
 */
public class FreemiumUpgradeActivity extends BaseActivity
{

	//Constant
	private static final String KEY_NEXT_ACTIVITY_NAME     = "KEY_NEXT_ACTIVITY_NAME";
	/**
	 * Intent extra keys written by the static launchers and read by handleIntent. The id is read
	 * with getInt, so an absent id becomes 0 rather than an error.
	 */
	private static final String KEY_PEOPLE_INFO_NAME       = "KEY_PEOPLE_INFO_NAME";
	private static final String KEY_PEOPLE_INFO_ID         = "KEY_PEOPLE_INFO_ID";
	private static final String KEY_PEOPLE_INFO_PHONE_NUMBER = "KEY_PEOPLE_INFO_PHONE_NUMBER";

	/**
	 * Values of the next-screen extra. showNextActivity compares against these, and initWidget
	 * hides the Not Yet button only for ACTIVITY_NAME_NONE.
	 */
	private static final String ACTIVITY_NAME_NONE              = "ACTIVITY_NAME_NONE";
	private static final String ACTIVITY_NAME_PEOPLE_DETAIL     = "ACTIVITY_NAME_PEOPLE_DETAIL";
	private static final String ACTIVITY_NAME_CONTACT_LIST      = "ACTIVITY_NAME_CONTACT_LIST";

	/**
	 * Request code for the contact list screen; onActivityResult acts only on results carrying
	 * this code.
	 */
	private static final int REQUEST_PHONE_NUMBER = 100;

	//UI component
	private ViewGroup mRootView;

	//Bundle parameter
	private String mNextActivityName;
	/**
	 * Filled by handleIntent from the launcher's extras and passed unchanged to
	 * PeopleDetailActivity.showUnassignedDetail. They stay null or 0 when the intent had no extras
	 * or lacked these keys.
	 */
	private String mPeopleInfoName;
	private int    mPeopleInfoId;
	private String mPeopleInfoPhoneNumber;


	/**
	 * Order matters: the layout is inflated before initTitleBar looks up its views. Extras are
	 * read once here, while onResume reruns widget setup each time the screen returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finishIfListenAppNotInitialized();

		initContentView();
		initTitleBar();

		handleIntent();

		/* animation at startup */
        overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
	}

	/**
	 * Builds a single root ViewGroup and inflates both the title bar and the upgrade body into it.
	 * Later lookups through mRootView therefore find views from both layouts.
	 */
	private void initContentView()
	{
		// Inflated without a parent, so this tree itself becomes the content view set below.
		mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);

		getLayoutInflater()	.inflate(R.layout.layout_title_bar_default, mRootView);
		getLayoutInflater()	.inflate(R.layout.activity_freemium_upgrade, mRootView);

		setContentView(mRootView);
	}

	/**
	 * The back button routes through onBackPressed so that leaving plays the same slide-out
	 * animation as the hardware back key.
	 */
	private void initTitleBar()
	{
		TextView tvTitle = (TextView)findViewById(R.id.tv_title_bar_title);
		tvTitle.setText(getString(R.string.freemium_upgrade_title));

		Button btnBack = (Button)findViewById(R.id.btn_title_bar_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	/**
	 * With no extras the fields keep their defaults: null strings and id 0. A missing key likewise
	 * reads as null or 0 without throwing.
	 */
	private void handleIntent()
	{
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) return;

		try
		{
			mNextActivityName = bundle.getString(KEY_NEXT_ACTIVITY_NAME);

			mPeopleInfoId = bundle.getInt(KEY_PEOPLE_INFO_ID);
			mPeopleInfoName = bundle.getString(KEY_PEOPLE_INFO_NAME);
			mPeopleInfoPhoneNumber = bundle.getString(KEY_PEOPLE_INFO_PHONE_NUMBER);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs initWidget on every resume, so returning from a child screen starts a new plan fetch
	 * and shows a new progress dialog.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		initWidget();
	}

	/**
	 * super.onBackPressed finishes the activity; the transition set after it reverses the slide-in
	 * used in onCreate.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}

	/**
	 * Starts an asynchronous plan fetch and wires the buttons in the same pass, so the buttons
	 * respond before the message text arrives.
	 */
	private void initWidget()
	{
		try
		{
			final TextView tvMessage = (TextView)mRootView.findViewById(R.id.tvMessage);
			// Built from mRootView's context, so initContentView must have run first. The callback
			// hides it before any plan lookup that could throw.
			final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(mRootView.getContext(), R.string.common_indicator_please_wait_msg);

			ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>()
			{
				@Override
				public void onComplete(StoreRequest storeRequest, StoreError storeError, IBillingPlanList billingPlanList)
				{
					try
					{
						dialog.hide();

						// If either plan is missing, the call made on it below throws and is
						// caught here. The message text then stays as inflated, and the progress
						// dialog is already hidden.
						IBillingPlan premiumPlan  = billingPlanList.findBillingPlanByType(BillingPlanType.PREMIUM);
						IBillingPlan standardPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);

						// Format arguments go in this order: premium price, premium credit,
						// standard price, standard credit. The string resource's placeholders must
						// follow the same order.
						String msg = String.format(getString(R.string.freemium_upgrade_msg), premiumPlan.getPrice2DigitBelowDecimalPoint(), premiumPlan.getCredit(),
								                   standardPlan.getPrice2DigitBelowDecimalPoint(), standardPlan.getCredit());
						tvMessage.setText(msg);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

			// btn is reused for each lookup. After the third assignment it refers to the Not Yet
			// button, which the visibility check below changes.
			Button btn = (Button)mRootView.findViewById(R.id.btnUpgradeStandard);
			btn.setOnClickListener(btnUpgradeStandardClickListener);

			btn = (Button)mRootView.findViewById(R.id.btnUpgradePremium);
			btn.setOnClickListener(btnUpgradePremiumClickListener);

			btn = (Button)mRootView.findViewById(R.id.btnNotYet);
			btn.setOnClickListener(btnNotYetClickListener);

			// With ACTIVITY_NAME_NONE there is no follow-up screen, so the only ways out are an
			// upgrade or back.
			if (mNextActivityName.equals(ACTIVITY_NAME_NONE) == true)
			{
				btn.setVisibility(View.GONE);
			}
			else
			{
				btn.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens this screen so that an upgrade or Not Yet leads to the given person's unassigned
	 * detail. The three person values pass through the intent unchanged.
	 */
	public static void upgradeAfterShowUnassignedDetail(Context context, int peopleInfoId, String peopleInfoName, String peopleInfoPhoneNumber)
	{
		try
		{
			Intent intent = new Intent(context, FreemiumUpgradeActivity.class);

			intent.putExtra(KEY_NEXT_ACTIVITY_NAME, ACTIVITY_NAME_PEOPLE_DETAIL);
			intent.putExtra(KEY_PEOPLE_INFO_ID, peopleInfoId);
			intent.putExtra(KEY_PEOPLE_INFO_NAME, peopleInfoName);
			intent.putExtra(KEY_PEOPLE_INFO_PHONE_NUMBER, peopleInfoPhoneNumber);

			context.startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * After an upgrade or Not Yet, this leads to the contact list, or to manual person entry when
	 * there are no contacts.
	 */
	public static void upgradeAfterShowContactList(Context context)
	{
		Intent intent = new Intent(context, FreemiumUpgradeActivity.class);

		intent.putExtra(KEY_NEXT_ACTIVITY_NAME, ACTIVITY_NAME_CONTACT_LIST);

		context.startActivity(intent);
	}

	/**
	 * With no follow-up screen, success or Not Yet only finishes this activity, and initWidget
	 * hides the Not Yet button.
	 */
	public static void upgradeAfterNone(Context context)
	{
		Intent intent = new Intent(context, FreemiumUpgradeActivity.class);

		intent.putExtra(KEY_NEXT_ACTIVITY_NAME, ACTIVITY_NAME_NONE);

		context.startActivity(intent);
	}

	/**
	 * Called from Not Yet and from each successful upgrade callback. Only the NONE branch finishes
	 * this activity; the detail and contact branches start another screen and leave this one on
	 * the stack. A tag that matches no branch, including null, does nothing here.
	 */
	private void showNextActivity()
	{
		if (mNextActivityName.equals(ACTIVITY_NAME_PEOPLE_DETAIL) == true)
		{
			showUnassignedDetail();
		}
		else if (mNextActivityName.equals(ACTIVITY_NAME_CONTACT_LIST) == true)
		{
			// A contact count of zero or less sends the user to manual entry instead of an empty
			// list.
			if (isContactListEmpty() == true)
			{
				showPersonAddManually();
			}
			else
			{
				showContactList();
			}
		}
		else if (mNextActivityName.equals(ACTIVITY_NAME_NONE) == true)
		{
			//No more activity
			finish();
		}

	}

	private void showUnassignedDetail()
	{
		PeopleDetailActivity.showUnassignedDetail(this, mPeopleInfoId, mPeopleInfoName, mPeopleInfoPhoneNumber);
	}

	/**
	 * Started for a result, so the picked contact comes back through onActivityResult under
	 * REQUEST_PHONE_NUMBER.
	 */
	private void showContactList()
	{
		Intent intent = new Intent(this, PeopleContactListActivity.class);

		startActivityForResult(intent, REQUEST_PHONE_NUMBER);
	}

	/**
	 * Started without a result, so nothing returns here from this screen. The opener extra uses
	 * literal key and value strings rather than constants of this class.
	 */
	private void showPersonAddManually()
	{
		Intent intent = new Intent(this, PeopleAddActivity.class);

		intent.putExtra("KEY_PEOPLE_ADD_OPENER", "OPENER_NAME_FREEMIUM_UPGRADE");

		startActivity(intent);
	}

	//Activity result
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the contact list result is handled. resultCode is not checked: a null data intent
		// is what finishes this screen, and any non-null intent is read for a contact.
		if (requestCode == REQUEST_PHONE_NUMBER)
		{
			try
			{
				if (data == null)
				{
					finish();
					return;
				}

				// Extras use literal keys. A missing id reads as -1, and missing name or phone
				// strings read as null.
				int    personInfoId          = data.getIntExtra("id", -1);
		    	String personInfoName        = data.getStringExtra("name");
				String personInfoPhoneNumber = data.getStringExtra("phone_number");

				// Both name and phone number must be non-empty to open the detail. For example, a
				// valid name with a null or empty phone number falls through to the not-found
				// alert.
				if (TextUtils.isEmpty(personInfoName) == false && TextUtils.isEmpty(personInfoPhoneNumber) == false)
				{
					PeopleDetailActivity.showUnassignedDetail(this, personInfoId, personInfoName, personInfoPhoneNumber);
				}
				else
				{
					String title = getString(R.string.contact_not_found_phone_number_title);
					String msg   = getString(R.string.contact_not_found_phone_number_msg);
					openAlertMsgPopup(title, msg);
				}


			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Treats any count at or below zero as empty.
	 */
	private boolean isContactListEmpty()
	{
		if (FragmentPeopleUtils.getContactCount(this) <= 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * The alert is built on mRootView's context and has a single OK button whose listener adds no
	 * action of its own.
	 */
	public void openAlertMsgPopup(String title, String msg)
	{
		try
		{
			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(mRootView.getContext());
	    	builder.setTitle(title);
	    	builder.setMessage(msg);
	    	builder.setPositiveButton(getString(R.string.common_btn_ok_title), new DialogInterface.OnClickListener()
	    	{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{

				}
			});

	    	builder.show();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	//UI components
	//Button
	final View.OnClickListener btnUpgradeStandardClickListener = new View.OnClickListener()
	{														   @Override
		public void onClick(View v)
		{
			// The tag is passed through to the analytics event sent when the standard upgrade
			// succeeds.
			openStandardUpgradeConfirmPopup("FreemiumUpgrade");
		}
	};

	/**
	 * Chooses between two confirmation styles. The custom dialog is used only when the region
	 * equals "US" and the account's carrier id equals "tmusa", both compared ignoring case; every
	 * other case gets the RNAlertDialog version.
	 */
	final View.OnClickListener btnUpgradePremiumClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			IAccount account = ListenApp.instance().getAccount();

			if (ListenApp.instance().getRegion().equalsIgnoreCase("US") && account.getCarrier().getId().equalsIgnoreCase("tmusa"))
			{
				openPremiumUpgradeConfirmPopupTMOUS("FreemiumUpgrade");
			}
			else
			{
				openPremiumUpgradeConfirmPopup("FreemiumUpgrade");
			}
		}
	};

	/**
	 * Skips upgrading and goes straight to the follow-up chosen at launch.
	 */
	final View.OnClickListener btnNotYetClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showNextActivity();
		}
	};

	/**
	 * Returns the account's current slot maximum, or 0 when there is no account or the lookup
	 * throws. The custom premium dialog subtracts it to show how many slots the upgrade adds.
	 */
	private int getMaxSlotCount()
    {
    	try
    	{
    		IAccount account = ListenApp.instance().getAccount();
    		if (account == null)
    		{
    			return 0;
    		}

    		return account.getMaxSlotCount();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    	return 0;
    }

	/**
	 * Follows the same fetch-and-validate sequence as openPremiumUpgradeConfirmPopup, but shows a
	 * custom Dialog with its own layout, a computed slot count and a billing info line.
	 */
	public void openPremiumUpgradeConfirmPopupTMOUS(final String callFuncTag)
	{
		// Captured so the anonymous callbacks can reach the activity, since this inside them
		// refers to the callback object.
		final FreemiumUpgradeActivity context = this;
		final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

		ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>()
		{
			@Override
			public void onComplete(StoreRequest storeRequest, StoreError storeError, IBillingPlanList billingPlanList)
			{
				try
				{
					dialog.hide();

					// A null plan list, a missing account or a missing premium plan each end in
					// the generic error dialog with no upgrade offered.
					if (billingPlanList == null)
					{
						DialogGenericError.show(context);
						return;
					}

					IAccount account = ListenApp.instance().getAccount();
					if (account == null)
					{
						DialogGenericError.show(context);
						return;
					}

					IBillingPlan premiumPlan = null;
					IBillingPlan billingPlan = null;

					premiumPlan = billingPlanList.findBillingPlanByType(BillingPlanType.PREMIUM);

					if (premiumPlan == null)
					{
						DialogGenericError.show(context);
						return;
					}

					// The account's current plan must resolve: freemium users look up FREEMIUM and
					// standard users STANDARD. Any other account state leaves billingPlan null and
					// ends in the generic error. Past this check, billingPlan is not used.
					if (account.isFreeminumUser())
					{
						billingPlan = billingPlanList.findBillingPlanByType(BillingPlanType.FREEMIUM);
					}
					else if (account.isStandardUser())
					{
						billingPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
					}

					if (billingPlan == null)
					{
						DialogGenericError.show(context);
						return;
					}

					final IBillingPlan upgradePlan = premiumPlan;

					// This local Dialog shadows the progress dialog captured above, and the button
					// listeners below refer to this one.
					final Dialog dialog = new Dialog(context);
				    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    View skinView = inflater.inflate(R.layout.layout_popup_upgrade_billing_plan_tmo, null);

				    // Can be cancelled with the back key but not by touching outside; the
				    // outside-touch setting is applied after show.
				    dialog.setCancelable(true);
				   	dialog.setContentView(skinView);
				   	dialog.show();
				   	dialog.setCanceledOnTouchOutside(false);

					TextView title = (TextView)skinView.findViewById(R.id.alertTitle);
					title.setText(R.string.popup_upgrade_to_premium_title);

				   	TextView plan = (TextView)skinView.findViewById(R.id.tvPlan);
				   	plan.setText(R.string.people_upgrade_popup_get_premium_plan);

				   	TextView message = (TextView)skinView.findViewById(R.id.tvMessage);

				   	// Slots the upgrade adds. For example, a premium plan with 10 slots and an
				   	// account maximum of 3 gives 7; with no account the maximum reads 0 and the
				   	// plan's full count is shown.
				   	int slotCount = premiumPlan.getSlotCount() - getMaxSlotCount();

				   	// Placeholders are filled in this order: slot count, credit, formatted price.
				   	// The same formatted price also fills the billing info line below.
				   	message.setText(String.format(
							   context.getString(R.string.popup_upgrade_to_premium_confirm_msg),
							   slotCount,
							   premiumPlan.getCredit(),
							   premiumPlan.getCurrencySymbolAndFormattedPrice()));

				   	TextView tvBillingInfo = (TextView)skinView.findViewById(R.id.tvBillingInfo);
				   	tvBillingInfo.setText(String.format(context.getString(R.string.people_upgrade_popup_billing_info), premiumPlan.getCurrencySymbolAndFormattedPrice()));

				   	Button btnCancel = (Button)skinView.findViewById(R.id.btnCancel);
				   	btnCancel.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (dialog != null)
							{
								dialog.dismiss();
							}
						}
				   	});

				   	Button btnUpdate = (Button)skinView.findViewById(R.id.btnUpgrade);
				   	btnUpdate.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (dialog != null)
							{
								dialog.dismiss();

								// Declared after the confirmation dialog is dismissed. This
								// progress dialog shadows the outer dialog for the rest of the
								// block and is what the store callback hides.
								final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);

								ListenApp.instance().store().upgradeBillingPlan(upgradePlan, new IStoreCallback()
								{
									@Override
									public void onComplete(StoreRequest request, StoreError error, String purchaseId)
									{
										dialog.hide();
										// Only CHANGE_BILLING_PLAN results are acted on; for any
										// other request value the progress dialog hides and
										// nothing else happens.
										if (request == StoreRequest.CHANGE_BILLING_PLAN)
										{
											// On success the analytics event records the caller's
											// tag, a toast confirms, and showNextActivity
											// continues to the screen chosen at launch. Each
											// listed error gets its own dialog, toast or exception
											// screen, and any unlisted error gets the generic
											// failure toast.
											if (error == StoreError.NONE)
											{
												//Upgrade success
												GAUtils.sendEventToGA(context, "People", callFuncTag, "UpgradeSuccess", "CarrierBilling", null);

												Toast.makeText(context, getString(R.string.popup_upgrade_premium_success_toast_msg), Toast.LENGTH_SHORT).show();
												showNextActivity();
											}
											else if (error == StoreError.INVALID_TOKEN)
											{
												DialogTokenExpire.show(context);
											}
											else if (error == StoreError.INSUFFICIENT_DEPOSIT)
											{
												String msg = getString(R.string.popup_upgrade_insufficient_deposit_toast_msg);
												Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
											}
											else if (error == StoreError.INVALID_PRODUCT)
											{
												DialogUpgradeBillingPlanError.show(context, null);
											}
											else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD)
											{
												DialogPurchaseBlockContentError.show(context, null);
											}
											else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS)
											{
												// The subscription-status and suspended errors hand
												// off to ExceptionCasesActivity rather than showing
												// a dialog here.
												ExceptionCasesActivity.suspendedCustomerException(context);
											}
											else if (error == StoreError.SUSPENDED_MSISDN)
											{
												ExceptionCasesActivity.suspendedMsisdnException(context);
											}
											else if (error == StoreError.INVALID_BILLING_TOKEN)
											{
												// Message dialog whose OK button only dismisses it.
												DialogMessage.show(context, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														dialog.dismiss();
													}
												}, true);
											}
											else
											{
												String msg = getString(R.string.popup_upgrade_failed_toast_msg);
												Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
											}
										}
									}
								});
							}
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

    /**
     * Fetches plans again rather than reusing those from initWidget, so the confirmation reflects
     * the current list and account.
     */
    public void openPremiumUpgradeConfirmPopup(final String callFuncTag)
    {
    	final FreemiumUpgradeActivity context = this;
    	final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

    	ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>()
    	{
			@Override
			public void onComplete(StoreRequest storeRequest, StoreError storeError, IBillingPlanList billingPlanList)
			{
				try
				{
					dialog.hide();

					if (billingPlanList == null)
					{
						DialogGenericError.show(context);
						return;
					}

					IAccount account = ListenApp.instance().getAccount();
					if (account == null)
					{
						DialogGenericError.show(context);
						return;
					}

					IBillingPlan premiumPlan = null;
					IBillingPlan billingPlan = null;

					premiumPlan = billingPlanList.findBillingPlanByType(BillingPlanType.PREMIUM);

					// A null list, a missing account or a missing premium plan each show the
					// generic error before any confirmation is built.
					if (premiumPlan == null)
					{
						DialogGenericError.show(context);
						return;
					}

					if (account.isFreeminumUser())
					{
						billingPlan = billingPlanList.findBillingPlanByType(BillingPlanType.FREEMIUM);
					}
					else if (account.isStandardUser())
					{
						billingPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
					}

					if (billingPlan == null)
					{
						DialogGenericError.show(context);
						return;
					}

					final IBillingPlan upgradePlan = premiumPlan;

					RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
					builder.setTitle(R.string.popup_upgrade_to_premium_title);
					// The dialog body comes from UiUtils, built from the premium plan's data.
					builder.setView(UiUtils.getPopupViewForPremiumdUpgrade(context, premiumPlan));

					builder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// A separate progress dialog is shown for the upgrade call, because
							// the fetch dialog above was already hidden.
							final DialogProgress progressDialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);

							ListenApp.instance().store().upgradeBillingPlan(upgradePlan, new IStoreCallback()
							{
								@Override
								public void onComplete(StoreRequest request, StoreError error, String purchaseId)
								{
									progressDialog.hide();
									// Handles the result exactly like the custom-dialog path,
									// including the premium success toast and the same error
									// mapping.
									if (request == StoreRequest.CHANGE_BILLING_PLAN)
									{
										if (error == StoreError.NONE)
										{
											//Upgrade success
											GAUtils.sendEventToGA(context, "People", callFuncTag, "UpgradeSuccess", "CarrierBilling", null);

											Toast.makeText(context, getString(R.string.popup_upgrade_premium_success_toast_msg), Toast.LENGTH_SHORT).show();
											showNextActivity();
										}
										else if (error == StoreError.INVALID_TOKEN)
										{
											DialogTokenExpire.show(context);
										}
										else if (error == StoreError.INSUFFICIENT_DEPOSIT)
										{
											String msg = getString(R.string.popup_upgrade_insufficient_deposit_toast_msg);
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
										}
										else if (error == StoreError.INVALID_PRODUCT)
										{
											DialogUpgradeBillingPlanError.show(context, null);
										}
										else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD)
										{
											DialogPurchaseBlockContentError.show(context, null);
										}
										else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS)
										{
											ExceptionCasesActivity.suspendedCustomerException(context);
										}
										else if (error == StoreError.SUSPENDED_MSISDN)
										{
											ExceptionCasesActivity.suspendedMsisdnException(context);
										}
										else if (error == StoreError.INVALID_BILLING_TOKEN)
										{
											DialogMessage.show(context, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
												}
											}, true);
										}
										else
										{
											String msg = getString(R.string.popup_upgrade_failed_toast_msg);
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						}
					});

					// Cancel sends no store request.
					builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});

					builder.show();

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
    }

	/**
	 * Standard variant of the confirmation: the validation is identical, but upgradePlan is the
	 * STANDARD plan and success shows the standard toast.
	 */
	public void openStandardUpgradeConfirmPopup(final String callFuncTag)
    {
    	final FreemiumUpgradeActivity context = this;
    	final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

    	ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>()
    	{
			@Override
			public void onComplete(StoreRequest storeRequest, StoreError storeError, IBillingPlanList billingPlanList)
			{
				try
				{
					dialog.hide();

					if (billingPlanList == null)
					{
						DialogGenericError.show(context);
						return;
					}

					IAccount account = ListenApp.instance().getAccount();
					if (account == null)
					{
						DialogGenericError.show(context);
						return;
					}

					IBillingPlan standardPlan = null;
					IBillingPlan billingPlan = null;

					standardPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);

					if (standardPlan == null)
					{
						DialogGenericError.show(context);
						return;
					}

					// A user already on STANDARD also passes the check below, because billingPlan
					// then resolves to the same plan being offered.
					if (account.isFreeminumUser())
					{
						billingPlan = billingPlanList.findBillingPlanByType(BillingPlanType.FREEMIUM);
					}
					else if (account.isStandardUser())
					{
						billingPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
					}

					if (billingPlan == null)
					{
						DialogGenericError.show(context);
						return;
					}

					// The plan sent to upgradeBillingPlan is the STANDARD plan from this fetch,
					// captured for the positive-button callback.
					final IBillingPlan upgradePlan = standardPlan;

					RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
					builder.setTitle(R.string.popup_upgrade_to_premium_title);
					builder.setView(UiUtils.getPopupViewForStandardUpgrade(context, standardPlan));

					builder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							final DialogProgress progressDialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);

							ListenApp.instance().store().upgradeBillingPlan(upgradePlan, new IStoreCallback()
							{
								@Override
								public void onComplete(StoreRequest request, StoreError error, String purchaseId)
								{
									progressDialog.hide();
									// As in the premium paths, only CHANGE_BILLING_PLAN results
									// are acted on.
									if (request == StoreRequest.CHANGE_BILLING_PLAN)
									{
										if (error == StoreError.NONE)
										{
											//Upgrade success
											GAUtils.sendEventToGA(context, "People", callFuncTag, "UpgradeSuccess", "CarrierBilling", null);

											// Only this path uses the standard success toast; the
											// follow-up is the same showNextActivity.
											Toast.makeText(context, getString(R.string.popup_upgrade_standard_success_toast_msg), Toast.LENGTH_SHORT).show();
											showNextActivity();
										}
										else if (error == StoreError.INVALID_TOKEN)
										{
											DialogTokenExpire.show(context);
										}
										else if (error == StoreError.INSUFFICIENT_DEPOSIT)
										{
											String msg = getString(R.string.popup_upgrade_insufficient_deposit_toast_msg);
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
										}
										else if (error == StoreError.INVALID_PRODUCT)
										{
											DialogUpgradeBillingPlanError.show(context, null);
										}
										else if (error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD)
										{
											DialogPurchaseBlockContentError.show(context, null);
										}
										else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS)
										{
											ExceptionCasesActivity.suspendedCustomerException(context);
										}
										else if (error == StoreError.SUSPENDED_MSISDN)
										{
											ExceptionCasesActivity.suspendedMsisdnException(context);
										}
										else if (error == StoreError.INVALID_BILLING_TOKEN)
										{
											DialogMessage.show(context, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
												}
											}, true);
										}
										else
										{
											String msg = getString(R.string.popup_upgrade_failed_toast_msg);
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						}
					});

					// Cancel sends no store request.
					builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});

					builder.show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
    }
}
