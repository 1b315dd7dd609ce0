/*
 * Static helpers that the app's screens call for popups, status-setting panels, unit and text
 * conversion, account and region checks, the device ringer and location, and stored auto-SMS
 * history. Most of them read shared app state through ListenApp.instance(), such as the account,
 * status manager, slot manager or store. Many return a neutral value (false, 0, an empty string or
 * null) when that state is missing. The status panels bind views to IStatusManager both ways: each
 * view starts from the manager's stored value, and each click or edit writes back to the manager,
 * updates the view and reports an event through GAUtils. The time popups keep the chosen hour and
 * minute in text views and pass them to an OnSetListener only when Save is pressed.
 */
package com.valsaro.metrorbt.ui.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valsaro.metrorbt.IListenApp;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.SubscriptionStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.ListenLocation;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.domain.model.status.impl.AutoSmsHistory;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;
import com.valsaro.metrorbt.domain.model.status.impl.LocationStatus;
import com.valsaro.metrorbt.domain.model.status.impl.RecurringStatus;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.status_recurring.RecurringDateTime;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps no state of its own; every member is static, and all state it touches lives in the app
 * singleton, stored preferences or the views passed in.
 */
public class UiUtils {

    /**
     * Absolute path of the app's private internal files directory; the activity only serves as a
     * Context here.
     */
    public static String getFilePath (Activity activity) {
        return activity.getFilesDir().getAbsolutePath();
    }

	/**
	 * Counts the app as foreground only if a running process named exactly like the package has
	 * IMPORTANCE_FOREGROUND; a null process list is treated as background.
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list == null) {
			return false;
		}

		final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // Matching the bare package name means a process started under a "package:suffix"
                // name is not counted, even when it is in the foreground.
                if (appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
		return false;
	}

	public static int getDeviceWidthPixels(Context context){
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return displayMetrics.widthPixels;
	}

	/**
	 * Scales by the display density without rounding, e.g. 1.5 dips at density 3.0 gives 4.5
	 * pixels.
	 */
	public static double dipsToPixels(Context context, double dips) {
		double scale = context.getResources().getDisplayMetrics().density;
		return (dips * scale);
	}

	/**
	 * Rounds to the nearest pixel instead of truncating: 10 dips at density 2.625 is 26.25 and
	 * becomes 26, while 3 dips at density 1.5 is 4.5 and becomes 5.
	 */
	public static int dipsToPixels(Context context, int dips) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) Math.round(dips * scale);
	}

	/**
	 * Removes every run of non-digit characters, so "(555) 010-2030" becomes "5550102030" and "+44
	 * 20" becomes "4420".
	 */
	public static String getDigitFromString(String phoneNumber) {		
		return phoneNumber.replaceAll("\\D+","");
	}
	
	/**
	 * Returns "" for a null or empty name, otherwise the first character upper-cased, e.g. "bob"
	 * gives "B".
	 */
	public static String makeOneAlphabetInitial(String name) {
		String initalStrings = "";
		
		if (TextUtils.isEmpty(name)) {
			return initalStrings;
		}
		
		initalStrings = name.substring(0, 1).toUpperCase();
		return initalStrings;
	}
	
	/**
	 * Takes the upper-cased first character of each word split on single spaces and stops once two
	 * letters are collected: "mary ann lee" gives "MA", and a one-word name such as "alice" gives
	 * just "A".
	 */
	public static String makeTwoAlphabetInitial(String name) {
		String initalStrings = "";
		
		if (TextUtils.isEmpty(name)) {
			return initalStrings;
		}
		
		String[] strings = name.split(" ");
		
		for (int i = 0; i < strings.length; i++) {
			initalStrings += strings[i].substring(0, 1).toUpperCase();
			if (initalStrings.length() >= 2) {
				break;
			}
		}

		return initalStrings;
	}

    /**
     * Shows a translucent, title-less dialog built from the one-button layout.
     * setCancelable(false) blocks the back key, so the button is the only way to close it. The
     * caller's listener, which may be null, runs before the dialog is dismissed.
     */
    public static void showOneButtonMessagePopup(Context context, String titleText, String messageText,
                                                 String buttonText, View.OnClickListener clickListener) {
        final Dialog loginDialog = new Dialog (context,
                R.style.DialogTheme);
        // requestWindowFeature must come before setContentView, which happens at the end of this
        // method; the Android framework rejects window features requested after content has been
        // set.
        loginDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        loginDialog.getWindow().setBackgroundDrawableResource(R.color.color_dialog_bg_alpha_60);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because setContentView attaches the view to the dialog's own
        // window.
        final View loginValidationView = inflater.inflate(R.layout.dialog_one_button_message_popup, null);
        TextView txtViewTitle = (TextView) loginValidationView.findViewById(R.id.tvTitle);
        txtViewTitle.setText(titleText);
        TextView txtViewMessage = (TextView) loginValidationView.findViewById(R.id.tvMessage);
        txtViewMessage.setText(messageText);
        Button btn = (Button) loginValidationView.findViewById(R.id.btnDialogOk);
        btn.setText(buttonText);
        // Wraps the caller's listener so the dialog closes after the callback even when no
        // listener was given.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }

                loginDialog.dismiss();
            }
        });
        loginDialog.setCancelable(false);
        loginDialog.setContentView(loginValidationView);
        loginDialog.show();
    }

    /**
     * Uses the same pattern as the one-button popup with two buttons: clickListener1 belongs to
     * the cancel-side button and clickListener2 to the OK button. Either may be null, and both
     * buttons dismiss the dialog after their callback.
     */
    public static void showTwoButtonMessagePopup(Context context, String titleText, String messageText, String xButtonText, String okButtonText, View.OnClickListener clickListener1, View.OnClickListener clickListener2) {
        final Dialog loginDialog = new Dialog (context,
                R.style.DialogTheme);
        loginDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        loginDialog.getWindow().setBackgroundDrawableResource(R.color.color_dialog_bg_alpha_60);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View loginValidationView = inflater.inflate(R.layout.dialog_two_button_message_popup, null);
        TextView txtViewTitle = (TextView) loginValidationView.findViewById(R.id.tvTitle);
        txtViewTitle.setText(titleText);
        TextView txtViewMessage = (TextView) loginValidationView.findViewById(R.id.tvMessage);
        txtViewMessage.setText(messageText);
        Button btn = (Button) loginValidationView.findViewById(R.id.btnDialogCancel);
        btn.setText(xButtonText);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener1 != null) {
                    clickListener1.onClick(v);
                }

                loginDialog.dismiss();
            }
        });
        Button btn2 = (Button) loginValidationView.findViewById(R.id.btnDialogOk);
        btn2.setText(okButtonText);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener2 != null) {
                    clickListener2.onClick(v);
                }

                loginDialog.dismiss();
            }
        });
        loginDialog.setCancelable(false);
        loginDialog.setContentView(loginValidationView);
        loginDialog.show();
    }

    /**
     * Unlike the message popups, neither button dismisses this dialog. The listener receives the
     * Dialog together with the text and decides whether to close it, for example keeping it open
     * after rejecting the input. okButtonPressed is false for the cancel button and true for OK.
     */
    public static void showTwoButtonInputPopup(Context context, String messageText, String hintText, String xButtonText, String okButtonText, final InputPopupButtonClickListener clickListener) {
        final Dialog loginDialog = new Dialog (context,
                R.style.DialogTheme);
        loginDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        loginDialog.getWindow().setBackgroundDrawableResource(R.color.color_dialog_bg_alpha_60);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View loginValidationView = inflater.inflate(R.layout.dialog_two_button_input_popup, null);
        TextView txtViewMessage = (TextView) loginValidationView.findViewById(R.id.tvMessage);
        txtViewMessage.setText(messageText);
        final EditText etInput = (EditText)loginValidationView.findViewById(R.id.etInput);
        etInput.setHint(hintText);
        Button btn = (Button) loginValidationView.findViewById(R.id.btnDialogCancel);
        btn.setText(xButtonText);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // Empty input falls back to the hint: with hint "Busy" and nothing typed, the
                    // listener receives "Busy" exactly as if it had been typed.
                    if (TextUtils.isEmpty(etInput.getText().toString())) {
                        clickListener.onButtonClick(v, loginDialog, etInput.getHint().toString(), false);
                    }
                    else {
                        clickListener.onButtonClick(v, loginDialog, etInput.getText().toString(), false);
                    }
                }
            }
        });
        Button btn2 = (Button) loginValidationView.findViewById(R.id.btnDialogOk);
        btn2.setText(okButtonText);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // Applies the same hint fallback as the cancel button, with okButtonPressed
                    // set to true.
                    if (TextUtils.isEmpty(etInput.getText().toString())) {
                        clickListener.onButtonClick(v, loginDialog, etInput.getHint().toString(), true);
                    }
                    else {
                        clickListener.onButtonClick(v, loginDialog, etInput.getText().toString(), true);
                    }
                }
            }
        });
        loginDialog.setCancelable(false);
        loginDialog.setContentView(loginValidationView);
        loginDialog.show();
    }

	/**
	 * Callback for both time popups, fired only on Save. From the 12-hour popup the hour comes
	 * back in a 24-hour style in which 12 AM arrives as 24; from the 24-hour popup it is the shown
	 * value, normally 0 to 23.
	 */
	public interface OnSetListener {
		public void setTime(int hour, int minute);
	}

	/**
	 * Callback for both buttons of the input popup; the dialog is handed over so the receiver owns
	 * dismissing it.
	 */
	public interface InputPopupButtonClickListener {
		public void onButtonClick(View v, Dialog dialog, String inputValue, boolean okButtonPressed);
	}
	
	/**
	 * Shows a fixed error alert with one OK button that has no action. Back and outside touches
	 * can't cancel it, and nothing is shown if the builder returns no dialog.
	 */
	public static void showGenericErrorDialog(Context context) {
		RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
		builder.setTitle(R.string.common_error_title);
		builder.setMessage(R.string.common_error_msg);		
		builder.setPositiveButton(R.string.common_btn_ok_title, null);
		builder.setCancelable(false);
		RNAlertDialog errorDialog = builder.createDialog();
		if (null != errorDialog) {
			errorDialog.setCanceledOnTouchOutside(false);
			errorDialog.show();
		}
	}
	
	/**
	 * Same product as the int version but kept as an unrounded float, e.g. 3 dips at density 1.5
	 * gives 4.5f.
	 */
	public static float dipsToPixelsFloat(Context context, int dips) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (dips * scale);
	}

	/**
	 * Counts whole days from now until end, truncated toward zero and floored at 0: 36 hours ahead
	 * gives 1, 23 hours ahead gives 0, and a past or null date gives 0.
	 */
	public static long getRemainingDays(Date end) {
		long diff = 0;
		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;
		
		if (end == null) {
			return 0;
		}

		Date today = new Date();

		diff = end.getTime() - today.getTime();
		// Integer division discards the partial day, so 47 hours (169,200,000 ms) divided by
		// 86,400,000 gives 1.
		diff = diff / daysInMilli;
		if (diff < 0) diff = 0;		

		return diff;
	}
	
	

	/**
	 * Hides the soft keyboard only when the activity has a focused view attached to a window,
	 * because hideSoftInputFromWindow needs that window token. Otherwise, or for a null activity,
	 * it does nothing.
	 */
	public static void hideKeyboard(Activity activity) {
		if (null == activity) {
			return;
		}
		
		if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null ) {
			InputMethodManager inputMgr = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMgr != null) {
				inputMgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	/**
	 * SHOW_FORCED opens the keyboard for the given view, and by the platform's rules it stays up
	 * until it is explicitly hidden. A null activity or view is ignored.
	 */
	public static void showKeyboard(Activity activity, View view){
		if (null == activity || null == view) {
			return;
		}

		InputMethodManager inputMgr = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMgr != null) {
			inputMgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}
	
	/**
	 * Inflates the body of the standard-plan upgrade popup, or returns null when the activity or
	 * plan is missing. The message is filled with, in order, the extra slot count, the plan credit
	 * and the formatted price.
	 */
	public static View getPopupViewForStandardUpgrade(Activity activity, IBillingPlan billingPlan) {
		View upgradePopupView = null;

		if (null == activity || null == billingPlan) {
			return upgradePopupView;
		}

		LayoutInflater inflater = activity.getLayoutInflater();
		upgradePopupView = inflater.inflate(R.layout.layout_popup_upgrade_billing_plan, null);
		TextView tvPlanTitle = (TextView)upgradePopupView.findViewById(R.id.tvPlan);
		tvPlanTitle.setText(R.string.people_upgrade_popup_get_standard_plan);
		TextView tvMessage = (TextView)upgradePopupView.findViewById(R.id.tvMessage);
		// Extra slots equal the plan's slot count minus the account's current maximum: a 10-slot
		// plan against 5 current slots gives 5. With no account the maximum counts as 0, so all 10
		// are shown.
		int increaseSlotCount = billingPlan.getSlotCount()-getMaxSlotCount();
		tvMessage.setText(String.format(activity.getString(R.string.popup_upgrade_to_standard_confirm_msg), increaseSlotCount, billingPlan.getCredit(), billingPlan.getCurrencySymbolAndFormattedPrice()));
		TextView tvBillingInfo = (TextView)upgradePopupView.findViewById(R.id.tvBillingInfo);
		String priceString = billingPlan.getCurrencySymbolAndFormattedPrice();
		// The same formatted price also appears in the separate billing-info line under the
		// message.
		tvBillingInfo.setText(String.format(activity.getString(R.string.people_upgrade_popup_billing_info), priceString));
		
		return upgradePopupView;
	}

	/**
	 * Returns 0 when there is no account, which makes the upgrade popups show the plan's full slot
	 * count as the increase.
	 */
	private static int getMaxSlotCount() {
		IAccount account = ListenApp.instance().getAccount();
		if (account == null) return 0;
		else {
			return account.getMaxSlotCount();
		}
	}
	
	/**
	 * Same as the standard-plan popup except for the plan title and message strings; it also
	 * returns null for a missing activity or plan.
	 */
	public static View getPopupViewForPremiumdUpgrade(Activity activity, IBillingPlan billingPlan) {
		View upgradePopupView = null;

		if (null == activity || null == billingPlan) {
			return upgradePopupView;
		}

		LayoutInflater inflater = activity.getLayoutInflater();
		upgradePopupView = inflater.inflate(R.layout.layout_popup_upgrade_billing_plan, null);
		TextView tvPlanTitle = (TextView)upgradePopupView.findViewById(R.id.tvPlan);
		tvPlanTitle.setText(R.string.people_upgrade_popup_get_premium_plan);
		TextView tvMessage = (TextView)upgradePopupView.findViewById(R.id.tvMessage);
		int increaseSlotCount = billingPlan.getSlotCount()-getMaxSlotCount();
		tvMessage.setText(String.format(activity.getString(R.string.popup_upgrade_to_premium_confirm_msg), increaseSlotCount, billingPlan.getCredit(), billingPlan.getCurrencySymbolAndFormattedPrice()));
		TextView tvBillingInfo = (TextView)upgradePopupView.findViewById(R.id.tvBillingInfo);
		tvBillingInfo.setText(String.format(activity.getString(R.string.people_upgrade_popup_billing_info), billingPlan.getCurrencySymbolAndFormattedPrice()));
		
		return upgradePopupView;
	}
	
	/**
	 * Writes the stored flag before starting the activity, so it is saved by the time the main
	 * activity runs. With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought
	 * forward and the activities above it are finished.
	 */
	public static void moveToStoreFragment(Context context) {
		ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_MUSIC.setValue(true);
        Intent intent = new Intent(context, getMainActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
	}
	
	
	/**
	 * Returns "" for a null or empty number. Otherwise the digits go into a
	 * SpannableStringBuilder, which the PhoneUtil formatters edit in place. NANP formatting runs
	 * first for every region, and then the region's formatter runs on that result: UK, DE, KR, or
	 * NANP again for any other region.
	 */
	public static String getPhoneNumberFormatted (String number){
		if (TextUtils.isEmpty(number))
			return "";
		SpannableStringBuilder formattedNumber = new SpannableStringBuilder(number);
		PhoneUtil.formatNanpNumber(formattedNumber);
		
		// The region is compared case-sensitively here, while the isRegion helpers below ignore
		// case.
		if(ListenApp.instance().getRegion().equals("UK")){
			PhoneUtil.formatUKNumber(formattedNumber);
		}else if(ListenApp.instance().getRegion().equals("DE")){
			PhoneUtil.formatDENumber(formattedNumber);
		}else if(ListenApp.instance().getRegion().equals("KR")){
			PhoneUtil.formatKRNumber(formattedNumber);
		}else{
			PhoneUtil.formatNanpNumber(formattedNumber);
		}
		return formattedNumber.toString();
	}
	
	/**
	 * Guard for actions that need a settled subscription. It shows the matching popup and returns
	 * true when the account is waiting for subscription or waiting for unsubscription; the
	 * subscription check runs first. It returns false and shows nothing otherwise.
	 */
	public static boolean checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup (Context context) {
		boolean subscritionPending = false;
		
		if (isSubscriptionPending()) {
			showSubscriptionPendingMsg(context);
			subscritionPending = true;
		} else if (isWaitingUnsubscription()) {
			showWaitingUnsubscriptionMsg(context);
			subscritionPending = true;
		}
		
		return subscritionPending;
	}
	
	/**
	 * True only for the WaitingSubscription status; false when the app instance or account is
	 * missing or the status is anything else.
	 */
	public static boolean isSubscriptionPending() {
		IListenApp listenApp = ListenApp.instance();
		if (null == listenApp) return false;
		IAccount account = listenApp.getAccount();
		if (null == account) return false;
		SubscriptionStatus subscriptionStatus = account.getSubscriptionStatus();
		switch(subscriptionStatus) {
		case WaitingSubscription:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Informational alert whose OK button only closes it.
	 */
	private static void showSubscriptionPendingMsg(Context context) {
		RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
		builder.setTitle(R.string.main_side_status_subscription_pending_title);
		builder.setMessage(R.string.main_side_status_subscription_pending_msg);
		builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	/**
	 * True only for the WaitingUnsubscription status; false when the app instance or account is
	 * missing or the status is anything else.
	 */
	public static boolean isWaitingUnsubscription() {
		IListenApp listenApp = ListenApp.instance();
		if (null == listenApp) return false;
		IAccount account = listenApp.getAccount();
		if (null == account) return false;
		SubscriptionStatus subscriptionStatus = account.getSubscriptionStatus();
		switch(subscriptionStatus) {
		case WaitingUnsubscription:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Reads the account's reserved-unsubscribe flag, which is separate from the
	 * WaitingUnsubscription status; false when the app instance or account is missing.
	 */
	public static boolean isUnsubscriptionReservation() {
		IListenApp listenApp = ListenApp.instance();
		if (null == listenApp) return false;
		IAccount account = listenApp.getAccount();
		if (null == account) return false;
		return account.isUnsubscribingReserved();
	}

	/**
	 * Informational alert whose OK button only closes it.
	 */
	private static void showWaitingUnsubscriptionMsg(Context context) {
		RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
		builder.setTitle(R.string.waiting_unsubscribe_popup_title);
		builder.setMessage(R.string.waiting_unsubscribe_popup_msg);
		builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}

	/**
	 * Region checks ignore case, so "kr" also matches; each returns false when there is no app
	 * instance.
	 */
	public static boolean isRegionKorea() {
		IListenApp instance = ListenApp.instance();
		if (null == instance) return false;
		
		return instance.getRegion().equalsIgnoreCase("KR");
	}

    public static boolean isRegionUK() {
        IListenApp instance = ListenApp.instance();
        if (null == instance) return false;

        return instance.getRegion().equalsIgnoreCase("UK");
    }

	public static boolean isRegionUS() {
		IListenApp instance = ListenApp.instance();
		if (null == instance) return false;

		return instance.getRegion().equalsIgnoreCase("US");
	}

	public static boolean isRegionDE() {
		IListenApp instance = ListenApp.instance();
		if (null == instance) return false;

		return instance.getRegion().equalsIgnoreCase("DE");
	}

	/**
	 * Formats the account's unsubscribe schedule as abbreviated month, two-digit day and
	 * four-digit year joined by hyphens, in the default locale. Returns null when there is no
	 * account or no scheduled date.
	 */
	public static String getStringFormatNextBillingDate() {
		IAccount account = ListenApp.instance().getAccount();
		if (account == null)
			return null;

		Date noticedDate = account.getUnsubscribeSchedule();
		if (noticedDate == null)
			return null;

		SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
		String stringFormatNoticedDate = sdf.format(noticedDate);
		return stringFormatNoticedDate;
	}

    /**
     * Drops every supplementary character, i.e. any code point stored as a surrogate pair such as
     * most emoji, and keeps everything else: "a" followed by an emoji and "b" gives "ab". A null
     * or empty string is returned unchanged.
     */
    public static String removeSurrogates(String str) {
        if (!TextUtils.isEmpty(str)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < str.length(); ) {
                int ich = str.codePointAt(i);
                // For a two-char code point, this extra increment plus the loop's own i++ steps
                // past both halves of the pair. An unpaired surrogate has a charCount of 1, so it
                // is appended like any other char.
                if (Character.charCount(ich) == 2) {
                    i++;
                } else {
                    sb.append(Character.toChars(ich));
                }
                i++;
            }
            return sb.toString();
        }
        return str;
    }

	/**
	 * Today's date in the device time zone, formatted as abbreviated month, unpadded day, a space,
	 * a comma and the year, for example "Mar 5 , " followed by the year.
	 */
	public static String getToday() {
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		Date todayDate = new Date(today.toMillis(false));
		SimpleDateFormat formatter = new SimpleDateFormat("MMM d , yyyy");
		return formatter.format(todayDate);
	}

	/**
	 * Binds the compact status-setting panel for one status type: three ringer buttons that act as
	 * a radio group, plus on/off buttons for auto SMS reply and auto response. Each view starts
	 * from the manager's stored setting, and each click writes back and reports an event under
	 * category "Status". Views are left untouched when there is no status manager.
	 */
	public static void drawStatusSetting(View parent, StatusType statusType, Activity activity) {
		IStatusManager statusManager = ListenApp.instance().statusManager();
		if (null == statusManager) return;

		// The prefix starts as "Manual" and the switch only renames it, so any type not listed
		// keeps "Manual".
		String strGaPrefix = "Manual";
        switch (statusType) {
            case Manual:
                strGaPrefix = "Manual";
                break;

            case Calendar:
                strGaPrefix = "Calendar";
                break;

            case Recurring:
                strGaPrefix = "Recurring";
                break;

            case Location:
                strGaPrefix = "Location";
                break;

            case Drive:
                strGaPrefix="Drive";
                break;
        }

		final ViewGroup llBtnRingerMute = (ViewGroup) parent.findViewById(R.id.llBtnRingerMute);
		final ViewGroup llBtnRingerVibrate = (ViewGroup) parent.findViewById(R.id.llBtnRingerVibrate);
		final ViewGroup llBtnRingerRing = (ViewGroup) parent.findViewById(R.id.llBtnRingerRing);
		// Only the button for the stored mode is marked selected; the other two keep their
		// inflated state, so the panel expects a freshly inflated layout with nothing selected.
		RingerMode ringerMode = statusManager.getRingerMode(statusType);
		switch (ringerMode) {
		case Silent:
			llBtnRingerMute.setSelected(true);
			break;
		case Vibrate:
			llBtnRingerVibrate.setSelected(true);
			break;
		case Sound:
			llBtnRingerRing.setSelected(true);
			break;
		default:
			break;
		}
		final String finalGAPrefix = strGaPrefix;
		// Silent needs notification-policy access. If it isn't granted, the settings screen opens
		// and the click ends before the selection or the manager changes, so the user taps again
		// after granting access.
		llBtnRingerMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!checkSilentModePermission(activity)){
					return;
				}
				// All three buttons are set explicitly so exactly one stays selected after any
				// click.
				llBtnRingerMute.setSelected(true);
				llBtnRingerVibrate.setSelected(false);
				llBtnRingerRing.setSelected(false);
				statusManager.setRingerMode(statusType, RingerMode.Silent);
				GAUtils.sendEventToGA(v.getContext(), "Status", finalGAPrefix, "Ringer", RingerMode.Silent.toString(), null);
			}
		});


		llBtnRingerVibrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llBtnRingerMute.setSelected(false);
				llBtnRingerVibrate.setSelected(true);
				llBtnRingerRing.setSelected(false);
				statusManager.setRingerMode(statusType, RingerMode.Vibrate);
				GAUtils.sendEventToGA(v.getContext(), "Status", finalGAPrefix, "Ringer", RingerMode.Vibrate.toString(), null);
			}
		});

		llBtnRingerRing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llBtnRingerMute.setSelected(false);
				llBtnRingerVibrate.setSelected(false);
				llBtnRingerRing.setSelected(true);
				statusManager.setRingerMode(statusType, RingerMode.Sound);
				GAUtils.sendEventToGA(v.getContext(), "Status", finalGAPrefix, "Ringer", RingerMode.Sound.toString(), null);
			}
		});

		// Auto SMS reply toggle; its selected state mirrors the manager's enabled flag.
		final Button btnOnOffAutoSmsReply = (Button)parent.findViewById(R.id.btnOnOffAutoSmsReply);
		btnOnOffAutoSmsReply.setSelected(statusManager.isEnabledAutoSmsReply(statusType));

		btnOnOffAutoSmsReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button still shows the old state here: the manager receives its inverse, and
				// the "Off" event is reported when it was on. Only then does the view flip and get
				// a content description of the setting label plus " On" or " Off" for screen
				// readers.
				statusManager.enableAutoSmsReply(statusType, !btnOnOffAutoSmsReply.isSelected());
				if (btnOnOffAutoSmsReply.isSelected())
					GAUtils.sendEventToGA(parent.getContext(), "Status", finalGAPrefix, "AutoSmsReplyOff", null, null);
				else
					GAUtils.sendEventToGA(parent.getContext(), "Status", finalGAPrefix, "AutoSmsReplyOn", null, null);
				boolean setSeleted = !btnOnOffAutoSmsReply.isSelected();
				String strAccessibility = setSeleted ? "On" : "Off";
				btnOnOffAutoSmsReply.setSelected(setSeleted);
				btnOnOffAutoSmsReply.setContentDescription(parent.getContext().getResources().getString(R.string.status_setting_auto_sms_reply) + " " + strAccessibility);
			}
		});

		// Auto response toggle, wired the same way as the reply toggle.
		final Button btnOnOffAutoSmsResponse = (Button)parent.findViewById(R.id.btnOnOffAutoSmsResponse);
		btnOnOffAutoSmsResponse.setSelected(statusManager.isEnabledAutoSmsResponse(statusType));
		btnOnOffAutoSmsResponse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same order as the reply toggle: update the manager with the inverse of the old
				// state, report the event, then flip the view and its description.
				statusManager.enableAutoSmsResponse(statusType, !btnOnOffAutoSmsResponse.isSelected());
				if (btnOnOffAutoSmsResponse.isSelected())
					GAUtils.sendEventToGA(parent.getContext(), "Status", finalGAPrefix, "AutoSmsResponseOff", null, null);
				else
					GAUtils.sendEventToGA(parent.getContext(), "Status", finalGAPrefix, "AutoSmsResponseOn", null, null);
				boolean setSeleted = !btnOnOffAutoSmsResponse.isSelected();
				String strAccessibility = setSeleted ? "On" : "Off";
				btnOnOffAutoSmsResponse.setSelected(setSeleted);
				btnOnOffAutoSmsResponse.setContentDescription(parent.getContext().getResources().getString(R.string.status_setting_auto_response_incoming_call) + " " + strAccessibility);
			}
		});
	}

	/**
	 * From Android M, changing the ringer to silent depends on notification-policy
	 * (do-not-disturb) access. Without it, this opens the system screen for granting that access
	 * and returns false. Below M, or once access is granted, it returns true.
	 */
	public static boolean checkSilentModePermission(Context context){
        NotificationManager n = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(!n.isNotificationPolicyAccessGranted()){
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                context.startActivity(intent);
                return false;
            }
        }
        return true;
    }

	/**
	 * Fuller variant of the status panel. It has the same ringer radio group but reports events
	 * under category "General" with short prefixes. It adds editable reply and response messages
	 * whose enabled state follows the on/off toggles, plus an "extra" check option for each.
	 * Depending on the status type and region it hides the extra options and sets the section
	 * titles. Nothing is bound when there is no status manager.
	 */
	public static void drawStatusSetting2(View parent, final StatusType statusType, final Activity activity) {
        final IStatusManager statusManager = ListenApp.instance().statusManager();
        if (null == statusManager) return;

        // "SSM" is the default and the Manual case, so any type not listed also reports as "SSM".
        String strGaPrefix = "SSM";
        switch (statusType) {
            case Manual:
                strGaPrefix = "SSM";
                break;

            case Calendar:
                strGaPrefix = "SSC";
                break;

            case Recurring:
                strGaPrefix = "SSR";
                break;

            case Location:
                strGaPrefix = "SSL";
                break;

            case Drive:
                strGaPrefix="DriveSetting";
                break;
        }

        final ViewGroup llBtnRingerMute = (ViewGroup) parent.findViewById(R.id.llBtnRingerMute);
        final ViewGroup llBtnRingerVibrate = (ViewGroup) parent.findViewById(R.id.llBtnRingerVibrate);
        final ViewGroup llBtnRingerRing = (ViewGroup) parent.findViewById(R.id.llBtnRingerRing);
        RingerMode ringerMode = statusManager.getRingerMode(statusType);
        switch (ringerMode) {
		case Silent:
			llBtnRingerMute.setSelected(true);
			break;
		case Vibrate:
			llBtnRingerVibrate.setSelected(true);
			break;
		case Sound:
			llBtnRingerRing.setSelected(true);
			break;
		default:
			break;
		}

        final String finalGAPrefix = strGaPrefix;
        llBtnRingerMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission gate as the compact panel: without access the settings screen
                // opens and nothing changes.
                if(!checkSilentModePermission(activity)){
                    return;
                }
                llBtnRingerMute.setSelected(true);
                llBtnRingerVibrate.setSelected(false);
                llBtnRingerRing.setSelected(false);
                statusManager.setRingerMode(statusType, RingerMode.Silent);
                GAUtils.sendEventToGA(v.getContext(), "General", finalGAPrefix, "Ringer", RingerMode.Silent.toString(), null);
            }
        });

        // Holds the same value as finalGAPrefix; the vibrate and ring listeners use this copy.
        final String finalGAPrefix1 = strGaPrefix;
        llBtnRingerVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llBtnRingerMute.setSelected(false);
				llBtnRingerVibrate.setSelected(true);
				llBtnRingerRing.setSelected(false);
				statusManager.setRingerMode(statusType, RingerMode.Vibrate);
				GAUtils.sendEventToGA(v.getContext(), "General", finalGAPrefix1, "Ringer", RingerMode.Vibrate.toString(), null);
			}
		});

        llBtnRingerRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llBtnRingerMute.setSelected(false);
                llBtnRingerVibrate.setSelected(false);
                llBtnRingerRing.setSelected(true);
                statusManager.setRingerMode(statusType, RingerMode.Sound);
                GAUtils.sendEventToGA(v.getContext(), "General", finalGAPrefix1, "Ringer", RingerMode.Sound.toString(), null);
            }
        });

        // A saved message is shown only when it is non-empty; otherwise the editor keeps whatever
        // text or hint the layout gives it.
        final EditText etAutoSmsReply = (EditText) parent.findViewById(R.id.etAutoSmsReply);
        String smsReplyMsg = statusManager.getSmsReplyMsg(statusType);
        // The saved text is set before the TextWatcher is attached below, so loading it does not
        // write the same text back to the manager.
        if (!TextUtils.isEmpty(smsReplyMsg)) {
        	etAutoSmsReply.setText(smsReplyMsg);
        }

        // Focus swaps to the input background with dark text while editing, and restores the plain
        // background with mid-grey text afterwards.
        etAutoSmsReply.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                	etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box_input);
                	etAutoSmsReply.setTextColor(Color.parseColor("#333333"));

                } else {
                	etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
                	etAutoSmsReply.setTextColor(Color.parseColor("#888888"));
                }
            }
        });

        etAutoSmsReply.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
            		int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
            		int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
				// Writes the message to the manager after every change, so there is no separate
				// save step and the manager holds the text as currently typed.
				if (s != null && s.toString() != null) {
                    statusManager.setSmsReplyMsg(statusType, s.toString());
				}
            }
        });



    	// When auto reply is on, the editor is enabled with mid-grey text; when off, it is
    	// disabled with light-grey text. The background is the same in both states.
    	final Button btnOnOffAutoSmsReply = (Button)parent.findViewById(R.id.btnOnOffAutoSmsReply);
		btnOnOffAutoSmsReply.setSelected(statusManager.isEnabledAutoSmsReply(statusType));

        if (statusManager.isEnabledAutoSmsReply(statusType)) {
        	etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
	       	etAutoSmsReply.setTextColor(Color.parseColor("#888888"));
	       	etAutoSmsReply.setEnabled(true);
        } else {
        	etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
	       	etAutoSmsReply.setTextColor(Color.parseColor("#cccccc"));
	       	etAutoSmsReply.setEnabled(false);
        }

        final String finalGAPrefix2 = strGaPrefix;
        btnOnOffAutoSmsReply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button still shows the old state: if it was on, the reply is being turned
                // off, so the editor is disabled and greyed and "AutoSmsReplyOff" is reported;
                // otherwise the editor is enabled. The view flips afterwards.
                statusManager.enableAutoSmsReply(statusType, !btnOnOffAutoSmsReply.isSelected());
                if(btnOnOffAutoSmsReply.isSelected()){
                	etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
                	etAutoSmsReply.setTextColor(Color.parseColor("#cccccc"));
                	etAutoSmsReply.setEnabled(false);
                    GAUtils.sendEventToGA(parent.getContext(), "General", finalGAPrefix2, "AutoSmsReplyOff", null, null);
                }else{
                	etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
                	etAutoSmsReply.setTextColor(Color.parseColor("#888888"));
                	etAutoSmsReply.setEnabled(true);
                    GAUtils.sendEventToGA(parent.getContext(), "General", finalGAPrefix2, "AutoSmsReplyOn", null, null);
                }
				boolean setSeleted = !btnOnOffAutoSmsReply.isSelected();
				String strAccessibility = setSeleted ? "On" : "Off";
				btnOnOffAutoSmsReply.setSelected(setSeleted);
				btnOnOffAutoSmsReply.setContentDescription(parent.getContext().getResources().getString(R.string.status_setting_auto_sms_reply) + " " + strAccessibility);
            }
        });

        // An ImageView used as a checkbox, where the selected state is the check mark. The manager
        // receives the inverse of the current state before the view flips.
        final ImageView cbAutoSmsReplyExtra = (ImageView) parent.findViewById(R.id.cbAutoSmsReplyExtra);
        cbAutoSmsReplyExtra.setSelected(statusManager.isEnabledAutoSmsReplyExtra(statusType));
        cbAutoSmsReplyExtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusManager.enableAutoSmsReplayExtra(statusType, !cbAutoSmsReplyExtra.isSelected());
				v.setSelected(!v.isSelected());
			}
		});

        // Response message editor, loaded and wired like the reply editor; its text is also set
        // before its watcher is attached.
        final EditText etAutoSmsResponse = (EditText) parent.findViewById(R.id.etAutoSmsResponse);
        String smsResponseMsg = statusManager.getSmsResponseMsg(statusType);
        if (!TextUtils.isEmpty(smsResponseMsg)) {
        	etAutoSmsResponse.setText(smsResponseMsg);
        }
        etAutoSmsResponse.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                	etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box_input);
                	etAutoSmsResponse.setTextColor(Color.parseColor("#333333"));

                } else {
                	etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
                	etAutoSmsResponse.setTextColor(Color.parseColor("#888888"));
                }
            }
        });

        etAutoSmsResponse.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
            		int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
            		int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
				// Saves the response message on every change, just like the reply editor.
				if (s != null && s.toString() != null) {
					statusManager.setSmsResponseMsg(statusType, s.toString());
				}
            }
        });

    	// The response toggle drives its editor's enabled state and colours the same way the reply
    	// toggle does.
    	final Button btnOnOffAutoSmsResponse = (Button)parent.findViewById(R.id.btnOnOffAutoSmsResponse);
		btnOnOffAutoSmsResponse.setSelected(statusManager.isEnabledAutoSmsResponse(statusType));

        if (statusManager.isEnabledAutoSmsResponse(statusType)) {
        	etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
        	etAutoSmsResponse.setTextColor(Color.parseColor("#888888"));
        	etAutoSmsResponse.setEnabled(true);
        } else {
        	etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
        	etAutoSmsResponse.setTextColor(Color.parseColor("#cccccc"));
        	etAutoSmsResponse.setEnabled(false);
        }

		final String finalGAPrefix3 = strGaPrefix;
		btnOnOffAutoSmsResponse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The old state decides the branch: if it was on, the editor is disabled and
                // "AutoSmsResponseOff" is reported; otherwise the editor is enabled. The view then
                // flips.
                statusManager.enableAutoSmsResponse(statusType, !btnOnOffAutoSmsResponse.isSelected());
                if(btnOnOffAutoSmsResponse.isSelected()){
                	etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
                	etAutoSmsResponse.setTextColor(Color.parseColor("#cccccc"));
                	etAutoSmsResponse.setEnabled(false);
                    GAUtils.sendEventToGA(parent.getContext(), "General", finalGAPrefix3, "AutoSmsResponseOff", null, null);
                }else{
                	etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
                	etAutoSmsResponse.setTextColor(Color.parseColor("#888888"));
                	etAutoSmsResponse.setEnabled(true);
                    GAUtils.sendEventToGA(parent.getContext(), "General", finalGAPrefix3, "AutoSmsResponseOn", null, null);
                }
				boolean setSeleted = !btnOnOffAutoSmsResponse.isSelected();
				String strAccessibility = setSeleted ? "On" : "Off";
				btnOnOffAutoSmsResponse.setSelected(setSeleted);
				btnOnOffAutoSmsResponse.setContentDescription(parent.getContext().getResources().getString(R.string.status_setting_auto_response_incoming_call) + " " + strAccessibility);
            }
        });

        // Check option for the response, with the manager updated before the view flips, as in the
        // reply option.
        final ImageView cbAutoSmsResponseExtra = (ImageView) parent.findViewById(R.id.cbAutoSmsResponseExtra);
        cbAutoSmsResponseExtra.setSelected(statusManager.isEnabledAutoSmsResponseExtra(statusType));
        cbAutoSmsResponseExtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusManager.enableAutoSmsResponseExtra(statusType, !cbAutoSmsResponseExtra.isSelected());
				v.setSelected(!v.isSelected());
			}
		});

        // Extra options are hidden for Location and Drive statuses and, separately, in the Korea
        // region. Nothing here sets them visible again, so in the remaining cases they show the
        // layout's own visibility.
        if (statusType == StatusType.Location || statusType == StatusType.Drive) {
			ViewGroup llAutoSmsReplayExtra = (ViewGroup) parent.findViewById(R.id.llAutoSmsReplayExtra);
			llAutoSmsReplayExtra.setVisibility(View.GONE);
			
			ViewGroup llAutoSmsResponseExtra = (ViewGroup) parent.findViewById(R.id.llAutoSmsResponseExtra);
			llAutoSmsResponseExtra.setVisibility(View.GONE);
		}

        if (UiUtils.isRegionKorea()) {
			ViewGroup llAutoSmsReplayExtra = (ViewGroup) parent.findViewById(R.id.llAutoSmsReplayExtra);
			llAutoSmsReplayExtra.setVisibility(View.GONE);
			
			ViewGroup llAutoSmsResponseExtra = (ViewGroup) parent.findViewById(R.id.llAutoSmsResponseExtra);
			llAutoSmsResponseExtra.setVisibility(View.GONE);
        }

		// Drive keeps the layout's section titles; each other listed type gets its own SMS and
		// incoming-call titles.
		if(statusType!=StatusType.Drive){
			TextView tvStatusSettingSMSTitle = (TextView) parent.findViewById(R.id.tvStatusSettingSMSTitle);
			TextView tvStatusSettingInComingCallTitle = (TextView) parent.findViewById(R.id.tvStatusSettingInComingCallTitle);
			switch(statusType) {
				case Manual:
					tvStatusSettingSMSTitle.setText(R.string.status_setting_sms_title_manual);
					tvStatusSettingInComingCallTitle.setText(R.string.status_setting_incoming_title_manual);
					break;
				case Calendar:
					tvStatusSettingSMSTitle.setText(R.string.status_setting_sms_title_calendar);
					tvStatusSettingInComingCallTitle.setText(R.string.status_setting_incoming_title_calendar);
					break;
				case Recurring:
					tvStatusSettingSMSTitle.setText(R.string.status_setting_sms_title_recurring);
					tvStatusSettingInComingCallTitle.setText(R.string.status_setting_incoming_title_recurring);
					break;
				case Location:
					tvStatusSettingSMSTitle.setText(R.string.status_setting_sms_title_Location);
					tvStatusSettingInComingCallTitle.setText(R.string.status_setting_incoming_title_Location);
				default:
					break;
			}
		}
    }

	/**
	 * True when every non-empty slot and the slot for others have status play enabled for this
	 * type. Empty slots are skipped, so with no assigned slots the result depends only on the
	 * others slot. Returns false when there is no slot manager.
	 */
	public static boolean isAllSlotsStatusEnabled(StatusType statusType) {
		ISlotManager slotManager = ListenApp.instance().slotManager();
		if (null == slotManager) return false;
		
		ISlotList slotList = slotManager.getSlots();
		for (ISlot slot : slotList) {
			if (slot.isEmpty()) continue; 
			if (!slot.isStatusPlayEnabled(statusType)) return false;
		}
		
		ISlot slotForOthers = slotManager.getSlotForOthers();
		if (!slotForOthers.isStatusPlayEnabled(statusType)) return false;
		
		return true;
	}
	
	/**
	 * Returns a text telling who will hear the status RBT of the given status type.
	 */
	public static String getWhoHearsStatusStr(Context context, StatusType statusType) {
		// Returns "" without a slot manager. Counts the non-empty slots that play this status and
		// remembers the first one's person name. That count, plus whether the others slot also
		// plays it, selects the message built below.
		ISlotManager slotManager = ListenApp.instance().slotManager();
		if (null == slotManager) return "";
		
		ISlotList slotList = slotManager.getSlots();
		String firstSlotName = "";
		int count = 0;
		boolean isFirst = true;
		for (ISlot slot : slotList) {
			if (slot.isEmpty()) continue; 
			if (!slot.isStatusPlayEnabled(statusType)) continue;
			if (isFirst) {
				isFirst = false;
				firstSlotName = slot.getAssignedPeople().getName();
				// Names of ten or more characters are cut to their first ten with "..." appended,
				// so a 12-character name becomes 10 characters plus "...". A name of exactly ten
				// characters also gets "...".
				if (firstSlotName.length() >= 10) {
					firstSlotName = firstSlotName.substring(0, 10)+"...";
				}
			}
			count++;
		}
		
		String whoHearsStr = "";
		
		ISlot slotForOthers = ListenApp.instance().slotManager().getSlotForOthers();
		// With no enabled people slots, the text is either the others-only message or "nobody",
		// depending on the others slot.
		if (count == 0) {
			if (slotForOthers.isStatusPlayEnabled(statusType)) {
				return context.getString(R.string.status_settings_people_who_will_hear_others);
			}
			else {
				return context.getString(R.string.nobody);
			}
		} else if (count == slotList.getAssignedSlotCount() && slotForOthers.isStatusPlayEnabled(statusType)) {
			return context.getString(R.string.status_settings_people_everyone_hear);
		} 
		
		// One enabled slot uses the single-name message. Otherwise the first name and the number
		// of remaining people are used: three enabled slots with first name "Sam" format "Sam"
		// with 2.
		if (count == 1) {
			whoHearsStr = String.format(context.getString(R.string.status_settings_people_who_will_hear_msg_1), firstSlotName);
		} else {
			whoHearsStr = String.format(context.getString(R.string.status_settings_people_who_will_hear_msg), firstSlotName, count-1);
		}
		
		// When the others slot also plays the status, the others text is appended after a
		// separator string.
		if (slotForOthers.isStatusPlayEnabled(statusType)) {
			return whoHearsStr + context.getString(R.string.status_settings_people_who_will_hear_space)
					+context.getString(R.string.status_settings_people_who_will_hear_others);
		}
		
		return whoHearsStr;
	} 
	
	/**
	 * Fills the card for the running status: artwork, a preview player, title and artist, a
	 * remaining-time line for timed types, ringer and auto-reply icons, and type-specific info
	 * with weekday chips for recurring statuses. It returns early when the activity, parent view,
	 * active status or its IStatus is null.
	 */
	public static void drawStatusWorkingView(Activity activity, View parentView, final IActiveStatus activeStatus) {
		if (null == activity) return;
		if (null == parentView) return;
		
		if (null == activeStatus) return;
		
		UiUtils.log("UiUtils", "drawStatusWorkingView() activeStatus = " + activeStatus);

		IStatus status = activeStatus.getStatus();
		if (null == status) return;

		StatusType statusType = activeStatus.getStatusType();

		ImageView ivRbt = (ImageView)parentView.findViewById(R.id.ivRbt);
		// Drawing cache is turned off so the view renders the image drawn next instead of a
		// previously cached bitmap.
		ivRbt.setDrawingCacheEnabled(false);
		status.drawImage(ivRbt, false);
		
		ImageView ivRbtBackground = (ImageView)parentView.findViewById(R.id.ivRbtBackground);
		ivRbtBackground.setDrawingCacheEnabled(false);
		// The second drawImage call, with true, draws the background version of the same artwork.
		status.drawImage(ivRbtBackground, true);

		final ToggleButton btnAudioPlay = (ToggleButton)parentView.findViewById(R.id.btnAudioPlay);
		final IndicatorView ivIndicator = (IndicatorView) parentView.findViewById(R.id.ivIndicator);
		// A new controller is created on each redraw, with one audio entry at index 0 holding the
		// RBT's URL and id. The play button and indicator take their initial state from it, and
		// each click hands the toggle to the controller.
		final SimpleMediaPlayerUiController simpleMediaPlayerUiController = new SimpleMediaPlayerUiController();
		simpleMediaPlayerUiController.setAudioUrl(0, status.getRbt().getAudioUrl(), status.getRbt().getId());
		btnAudioPlay.setChecked(simpleMediaPlayerUiController.isPlayButtonEnabled(0));
		ivIndicator.setEnabled(simpleMediaPlayerUiController.isIndicatorEnabled(0));
		btnAudioPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				simpleMediaPlayerUiController.setOnPlayButtonClickListener(0, btnAudioPlay);
			}
		});

		TextView tvTitle = (TextView)parentView.findViewById(R.id.tvStatusRbtTitle);
		tvTitle.setText(status.getTitle());
		
		TextView tvArtist = (TextView)parentView.findViewById(R.id.tvStatusRbtArtist);
		tvArtist.setText(status.getRbt().getArtist());
		// The artist line is hidden in the Korea region and shown everywhere else.
		if (UiUtils.isRegionKorea()) {
			tvArtist.setVisibility(View.GONE);
		}
		else {
			tvArtist.setVisibility(View.VISIBLE);
		}

		TextView tvInfo = (TextView)parentView.findViewById(R.id.tvStatusRbtInfo);
		// Only Calendar and Recurring show the remaining-time line; every other type hides it.
		switch (statusType) {
			case Calendar:
				tvInfo.setVisibility(View.VISIBLE);
				break;

			case Recurring:
				tvInfo.setVisibility(View.VISIBLE);
				break;

			case Location:
				tvInfo.setVisibility(View.GONE);
				break;

			case Drive:
				tvInfo.setVisibility(View.GONE);
				break;

			default:
				tvInfo.setVisibility(View.GONE);
				break;
		}

		// The running timer is kept in the text view's tag under that view's id, so redrawing the
		// same card cancels the old timer before a new one starts. Without this, two timers would
		// keep writing into the same TextView.
		Object previousTimer = tvInfo.getTag(R.id.tvStatusRbtInfo);
		if (previousTimer instanceof CountDownTimer) {
			((CountDownTimer) previousTimer).cancel();
			tvInfo.setTag(R.id.tvStatusRbtInfo, null);
		}

		if (tvInfo.getVisibility() == View.VISIBLE) {
			int min = status.getDurationInMin();
			// a duration of 0 means the status stays on until stopped
			if (min == 0) {
				tvInfo.setText(activity.getString(R.string.appwidget_status_remains_keep_on_msg));
			} else {
				long now = new Date().getTime();
				// Remaining time is activation time plus duration minus now: a 30-minute status
				// activated 12 minutes ago leaves 18 × 60,000 = 1,080,000 ms, updated each second.
				// If that is already zero or negative, CountDownTimer.start() calls onFinish at
				// once and the stop text appears.
				long remains = (activeStatus.getActivatedTime().getTime() + min*60*1000) - now;
				
				String strFormat;
				// Korea shows 18 minutes left as "0:18:00"; other regions show "0h:18m:00s".
				if (isRegionKorea())
					strFormat = "H:mm:ss";
				else
					strFormat = "H'h':mm'm':ss's'";

				CountDownTimer countDownTimer = new CountDownTimer(remains, 1000) {
					public void onTick(long millisUntilFinished) {
						// The shown value comes from activeStatus.getRemainingTime(), not from
						// millisUntilFinished; the timer only sets the pace of the updates.
						tvInfo.setText(activeStatus.getRemainingTime().format(strFormat));
					}
	
					public void onFinish() {
						tvInfo.setText(R.string.status_popup_stop);
					}
				};
				tvInfo.setTag(R.id.tvStatusRbtInfo, countDownTimer);
				countDownTimer.start();
			}

		}
		
		// The ringer icon reflects the stored mode for this type; an unknown mode leaves the
		// current image.
		ImageView ivStatusSettingIcon = (ImageView)parentView.findViewById(R.id.ivStatusSettingIcon);
		IStatusManager statusManager = ListenApp.instance().statusManager();
		RingerMode ringerMode = statusManager.getRingerMode(statusType);
		switch (ringerMode) {
		case Silent:
			ivStatusSettingIcon.setImageResource(R.drawable.btn_status_mute_normal);
			break;
		case Vibrate:
			ivStatusSettingIcon.setImageResource(R.drawable.btn_status_vibration_normal);
			break;
		case Sound:
			ivStatusSettingIcon.setImageResource(R.drawable.btn_status_ring_normal);
			break;
		default:
			break;
		}

		// The reply and response icons are visible only while the matching auto-SMS setting is
		// enabled.
		ImageView ivStatusSettingAutoReply = (ImageView)parentView.findViewById(R.id.ivStatusSettingAutoReply);
		if (statusManager.isEnabledAutoSmsReply(statusType)) ivStatusSettingAutoReply.setVisibility(View.VISIBLE);
		else ivStatusSettingAutoReply.setVisibility(View.GONE);
		
		ImageView ivStatusSettingAutoResponse = (ImageView)parentView.findViewById(R.id.ivStatusSettingAutoResponse);
		if (statusManager.isEnabledAutoSmsResponse(statusType)) ivStatusSettingAutoResponse.setVisibility(View.VISIBLE);
		else ivStatusSettingAutoResponse.setVisibility(View.GONE);

		// Recurring shows its day-and-time block in place of the general info block; every other
		// type shows the general block.
		ViewGroup llStatusInfo = (ViewGroup) parentView.findViewById(R.id.llStatusInfo);
		ViewGroup llRecurringInfo = (ViewGroup) parentView.findViewById(R.id.llRecurringInfo);
		switch (statusType) {
		case Recurring:
			llRecurringInfo.setVisibility(View.VISIBLE);
			llStatusInfo.setVisibility(View.GONE);
			break;

		case Calendar:
			llRecurringInfo.setVisibility(View.GONE);
			llStatusInfo.setVisibility(View.VISIBLE);
			break;

		case Location:
			llRecurringInfo.setVisibility(View.GONE);
			llStatusInfo.setVisibility(View.VISIBLE);
			break;

		case Manual:
		default:
			llRecurringInfo.setVisibility(View.GONE);
			llStatusInfo.setVisibility(View.VISIBLE);
			break;
		}
		
		// Only Calendar and Location replace the playing icon; other types keep the image already
		// in the view.
		ImageView ivStatusPlayingIcon = (ImageView) parentView.findViewById(R.id.ivStatusPlayingIcon);
		switch (statusType) {
		case Calendar:
			ivStatusPlayingIcon.setImageResource(R.drawable.icon_status_playing_calendar);
			break;

		case Location:
			ivStatusPlayingIcon.setImageResource(R.drawable.icon_status_playing_location);
			break;

		case Manual:
		default:
			break;
		}
		
		
		TextView tvStatusPlayingInfo = (TextView)parentView.findViewById(R.id.tvStatusPlayingInfo);
		TextView tvStatusPlayingSubInfo = (TextView)parentView.findViewById(R.id.tvStatusPlayingSubInfo);
		// Recurring statuses set both info lines without a visibility check and fill the weekday
		// chips and time range. Location, calendar and any other status hide the sub-info line
		// when its text is empty and show it otherwise.
		if (status instanceof RecurringStatus) {
			RecurringStatus recurringStatus = (RecurringStatus)status;
			tvStatusPlayingInfo.setText(recurringStatus.getStatusPlayingInfo());
			tvStatusPlayingSubInfo.setText(recurringStatus.getSubStatusPlayingInfo());
			
			TextView tvWeekDaySun = (TextView)parentView.findViewById(R.id.tvWeekDaySun);
			TextView tvWeekDayMon = (TextView)parentView.findViewById(R.id.tvWeekDayMon);
			TextView tvWeekDayTue = (TextView)parentView.findViewById(R.id.tvWeekDayTue);
			TextView tvWeekDayWed = (TextView)parentView.findViewById(R.id.tvWeekDayWed);
			TextView tvWeekDayThu = (TextView)parentView.findViewById(R.id.tvWeekDayThu);
			TextView tvWeekDayFri = (TextView)parentView.findViewById(R.id.tvWeekDayFri);
			TextView tvWeekDaySat = (TextView)parentView.findViewById(R.id.tvWeekDaySat);
			
			RecurringDateTime dateTime = recurringStatus.getDateTime();
			// Each chip is set in both directions, selected with white text when the day is in the
			// recurring set and unselected with light-grey text otherwise, so a redraw leaves no
			// chip in an earlier state.
			if (dateTime.days.get(RecurringDateTime.DAY.SUN)) {
				tvWeekDaySun.setSelected(true);
				tvWeekDaySun.setTextColor(Color.WHITE);
			} else {
				tvWeekDaySun.setSelected(false);
				tvWeekDaySun.setTextColor(Color.LTGRAY);
			}
			if (dateTime.days.get(RecurringDateTime.DAY.MON)) {
				tvWeekDayMon.setSelected(true);
				tvWeekDayMon.setTextColor(Color.WHITE);
			} else {
				tvWeekDayMon.setSelected(false);
				tvWeekDayMon.setTextColor(Color.LTGRAY);
			}
			if (dateTime.days.get(RecurringDateTime.DAY.TUE)) {
				tvWeekDayTue.setSelected(true);
				tvWeekDayTue.setTextColor(Color.WHITE);
			} else {
				tvWeekDayTue.setSelected(false);
				tvWeekDayTue.setTextColor(Color.LTGRAY);
			}
			if (dateTime.days.get(RecurringDateTime.DAY.WED)) {
				tvWeekDayWed.setSelected(true);
				tvWeekDayWed.setTextColor(Color.WHITE);
			} else {
				tvWeekDayWed.setSelected(false);
				tvWeekDayWed.setTextColor(Color.LTGRAY);
			}
			if (dateTime.days.get(RecurringDateTime.DAY.THU)) {
				tvWeekDayThu.setSelected(true);
				tvWeekDayThu.setTextColor(Color.WHITE);
			} else {
				tvWeekDayThu.setSelected(false);
				tvWeekDayThu.setTextColor(Color.LTGRAY);
			}
			if (dateTime.days.get(RecurringDateTime.DAY.FRI)) {
				tvWeekDayFri.setSelected(true);
				tvWeekDayFri.setTextColor(Color.WHITE);
			} else {
				tvWeekDayFri.setSelected(false);
				tvWeekDayFri.setTextColor(Color.LTGRAY);
			}
			if (dateTime.days.get(RecurringDateTime.DAY.SAT)) {
				tvWeekDaySat.setSelected(true);
				tvWeekDaySat.setTextColor(Color.WHITE);
			} else {
				tvWeekDaySat.setSelected(false);
				tvWeekDaySat.setTextColor(Color.LTGRAY);
			}
			
			// The start and end text comes from the recurring date-time object as a single string.
			TextView tvStart = (TextView)parentView.findViewById(R.id.tvTimeStart);
			tvStart.setText(dateTime.getStartAndEndDate());
		} else if (status instanceof LocationStatus) {
			LocationStatus locationStatus = (LocationStatus)status;
			tvStatusPlayingInfo.setText(locationStatus.getStatusPlayingInfo());
		
			if(TextUtils.isEmpty(locationStatus.getSubStatusPlayingInfo())){
				tvStatusPlayingSubInfo.setVisibility(View.GONE);
			}else{
				tvStatusPlayingSubInfo.setText(locationStatus.getSubStatusPlayingInfo());
				tvStatusPlayingSubInfo.setVisibility(View.VISIBLE);
			}
		} else if (status instanceof CalendarStatus) {
			CalendarStatus calendarStatus = (CalendarStatus)status;
			tvStatusPlayingInfo.setText(calendarStatus.getStatusPlayingInfo());
		
			if(TextUtils.isEmpty(calendarStatus.getSubStatusPlayingInfo())){
				tvStatusPlayingSubInfo.setVisibility(View.GONE);
			}else{
				tvStatusPlayingSubInfo.setText(calendarStatus.getSubStatusPlayingInfo());
				tvStatusPlayingSubInfo.setVisibility(View.VISIBLE);
			}
		} else {
			tvStatusPlayingInfo.setText(status.getStatusPlayingInfo());
			if(TextUtils.isEmpty(status.getSubStatusPlayingInfo())){
				tvStatusPlayingSubInfo.setVisibility(View.GONE);
			}else{
				tvStatusPlayingSubInfo.setText(status.getSubStatusPlayingInfo());
				tvStatusPlayingSubInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Twelve-hour time picker. The dialog is shown first and its arrows wired afterwards. Back can
	 * cancel it but outside touches can't. Cancel closes it without a callback, and Save closes it
	 * and reports the converted time to onSetListener if one was given.
	 */
	public static void showRecurringTimePopup(final Context context, int hour, int minute, final OnSetListener onSetListener) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_recurring_time, null);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);

		final ImageView ivRecurringHourUp = (ImageView)view.findViewById(R.id.ivRecurringHourUp);
		final ImageView ivRecurringHourDown = (ImageView)view.findViewById(R.id.ivRecurringHourDown);
		final TextView tvRecurringHour = (TextView)view.findViewById(R.id.tvRecurringHour);
		
		final ImageView ivRecurringMinuteUp = (ImageView)view.findViewById(R.id.ivRecurringMinuteUp);
		final ImageView ivRecurringMinuteDown = (ImageView)view.findViewById(R.id.ivRecurringMinuteDown);
		final TextView tvRecurringMinute = (TextView)view.findViewById(R.id.tvRecurringMinute);
		
		final ImageView ivRecurringAmPmUp = (ImageView)view.findViewById(R.id.ivRecurringAmPmUp);
		final ImageView ivRecurringAmPmDown = (ImageView)view.findViewById(R.id.ivRecurringAmPmDown);
		final TextView tvRecurringAmPm = (TextView)view.findViewById(R.id.tvRecurringAmPm);
		
		// Opening values map onto the 12-hour face. Hour 0 or below shows as 12 AM, 15 shows as 03
		// PM, 12 itself shows as 12 PM, and 24 (midnight as saved below) shows as 12 AM.
		if (minute <= 0) minute = 0;
		
		boolean isPm = false;
		if (hour > 12) {
			hour -= 12;
			isPm = hour < 12;
		} else if (hour == 12) {
			isPm = true;
		}
		if (hour <= 0) hour = 12;
		
		// Opening values are zero-padded to two digits, e.g. 3 shows as "03". The arrows later
		// write unpadded values such as "4", which parseInt reads back the same way.
		tvRecurringHour.setText(String.format("%1$02d", hour));
		tvRecurringMinute.setText(String.format("%1$02d", minute));
		if (isPm) {
			tvRecurringAmPm.setText(context.getString(R.string.recurring_time_PM));
		} else {
			tvRecurringAmPm.setText(context.getString(R.string.recurring_time_AM));
		}
		
		ivRecurringHourUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hour up wraps 12 to 1: 12 is reset to 0 and incremented to 1, while 11 becomes
				// 12. The AM/PM label is not changed by crossing 12.
				int hour = Integer.parseInt(tvRecurringHour.getText().toString());
				if (hour<=0 || hour>=12) hour=0;
				
				
				if (hour >= 0) {
					hour++;
					tvRecurringHour.setText(String.valueOf(hour));
				}
			}
		});
		ivRecurringHourDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hour down wraps 1 to 12: values of 1 or less become 13 and then decrement to 12,
				// while 5 becomes 4.
				int hour = Integer.parseInt(tvRecurringHour.getText().toString());
				if (hour<=1) {
					hour=13;
				}
				
				if (hour > 0) {
					hour--;
					tvRecurringHour.setText(String.valueOf(hour));
				}
			}
		});

		ivRecurringMinuteUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minute up steps by 10: 20 becomes 30 and 45 becomes 55, while 50 or more wraps
				// to "00". A starting minute that is not a multiple of ten keeps its offset until
				// it wraps.
				int min = Integer.parseInt(tvRecurringMinute.getText().toString());
				StringBuilder minLabel = new StringBuilder();
				if (min>=0 && min<50) {
					min += 10;
					if (min < 10) tvRecurringMinute.setText(minLabel.append("0").append(min).toString());
					else tvRecurringMinute.setText(String.valueOf(min));
				}
				else if (min>=50) {
					tvRecurringMinute.setText(minLabel.append("0").append(0).toString());
				}
				else {
					tvRecurringMinute.setText(minLabel.append("0").append(0).toString());
				}
			}
		});

		ivRecurringMinuteDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minute down steps by 10: 30 becomes 20 and 10 becomes "00", while 0 wraps to 50.
				int min = Integer.parseInt(tvRecurringMinute.getText().toString());
				StringBuilder minLabel = new StringBuilder();
				if (min>0 && min<=59) {
					min -= 10;
					if (min < 10) tvRecurringMinute.setText(minLabel.append("0").append(min).toString());
					else tvRecurringMinute.setText(String.valueOf(min));
				} else {
					tvRecurringMinute.setText(String.valueOf(50));
				}
			}
		});
		
		ivRecurringAmPmUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both AM/PM arrows simply toggle the label, comparing against the localised AM
				// string and ignoring case.
				if (tvRecurringAmPm.getText().toString().equalsIgnoreCase(context.getString(R.string.recurring_time_AM)))
					tvRecurringAmPm.setText(context.getString(R.string.recurring_time_PM));
				else 
					tvRecurringAmPm.setText(context.getString(R.string.recurring_time_AM));
			}
		});
		
		ivRecurringAmPmDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tvRecurringAmPm.getText().toString().equalsIgnoreCase(context.getString(R.string.recurring_time_AM)))
					tvRecurringAmPm.setText(context.getString(R.string.recurring_time_PM));
				else 
					tvRecurringAmPm.setText(context.getString(R.string.recurring_time_AM));
				
			}
		});
		
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		final Dialog finalDialog = dialog;
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finalDialog.dismiss();
			}
		});
		
		Button btnSave = (Button)view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes first; the hour and minute are read from the text views and
				// passed on only when a listener exists.
				finalDialog.dismiss();
				if (null != onSetListener) {
					int hour = Integer.parseInt(tvRecurringHour.getText().toString());
					// Since && binds tighter than ||, this reads as two cases. A PM hour other
					// than 12 adds 12, so 3 PM gives 15. 12 AM adds 12 to give 24. 12 PM stays 12
					// and other AM hours stay as shown, so 7 AM gives 7.
					if (hour != 12 && tvRecurringAmPm.getText().toString().equalsIgnoreCase(context.getString(R.string.recurring_time_PM))
							|| hour == 12 && tvRecurringAmPm.getText().toString().equalsIgnoreCase(context.getString(R.string.recurring_time_AM)))
						hour += 12;
					int min = Integer.parseInt(tvRecurringMinute.getText().toString());
					onSetListener.setTime(hour, min);
				}
			}
		});
	}
	
	/**
	 * Twenty-four-hour picker with zero-padded hours and the same ten-minute arrows as the 12-hour
	 * picker. Save passes the shown hour and minute through unchanged, and Cancel closes without a
	 * callback.
	 */
	public static void showRecurringTimePopupBased24Hours(final Context context, int hour, int minute, final OnSetListener onSetListener) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_recurring_time_24_hour, null);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);

		final ImageView ivRecurringHourUp = (ImageView)view.findViewById(R.id.ivRecurringHourUp);
		final ImageView ivRecurringHourDown = (ImageView)view.findViewById(R.id.ivRecurringHourDown);
		final TextView tvRecurringHour = (TextView)view.findViewById(R.id.tvRecurringHour);
		
		final ImageView ivRecurringMinuteUp = (ImageView)view.findViewById(R.id.ivRecurringMinuteUp);
		final ImageView ivRecurringMinuteDown = (ImageView)view.findViewById(R.id.ivRecurringMinuteDown);
		final TextView tvRecurringMinute = (TextView)view.findViewById(R.id.tvRecurringMinute);
		
		// Negative inputs are clamped to 0; there is no upper clamp, so an opening hour above 23
		// is shown as given.
		if (hour < 0) hour = 0;
		if (minute < 0) minute = 0;
		
		tvRecurringHour.setText(String.format("%1$02d", hour));
		tvRecurringMinute.setText(String.format("%1$02d", minute));
		
		ivRecurringHourUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hour up wraps 23 to "00" and keeps two-digit padding.
				int hour = Integer.parseInt(tvRecurringHour.getText().toString()) + 1;
				if (hour >= 24) hour=0;
				tvRecurringHour.setText(String.format("%1$02d", hour));
			}
		});
		ivRecurringHourDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hour down wraps "00" to 23; any other value just decrements.
				int hour = Integer.parseInt(tvRecurringHour.getText().toString());
				if (hour<=0) {
					hour=24;
				}
				
				if (hour > 0) {
					hour--;
					tvRecurringHour.setText(String.format("%1$02d", hour));
				}
			}
		});

		ivRecurringMinuteUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int min = Integer.parseInt(tvRecurringMinute.getText().toString());
				StringBuilder minLabel = new StringBuilder();
				if (min>=0 && min<50) {
					min += 10;
					if (min < 10) tvRecurringMinute.setText(minLabel.append("0").append(min).toString());
					else tvRecurringMinute.setText(String.valueOf(min));
				}
				else if (min>=50) {
					tvRecurringMinute.setText(minLabel.append("0").append(0).toString());
				}
				else {
					tvRecurringMinute.setText(minLabel.append("0").append(0).toString());
				}
			}
		});

		ivRecurringMinuteDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int min = Integer.parseInt(tvRecurringMinute.getText().toString());
				StringBuilder minLabel = new StringBuilder();
				if (min>0 && min<=59) {
					min -= 10;
					if (min < 10) tvRecurringMinute.setText(minLabel.append("0").append(min).toString());
					else tvRecurringMinute.setText(String.valueOf(min));
				} else {
					tvRecurringMinute.setText(String.valueOf(50));
				}
			}
		});
		
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button btnSave = (Button)view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (null != onSetListener) {
					int hour = Integer.parseInt(tvRecurringHour.getText().toString());
					int min = Integer.parseInt(tvRecurringMinute.getText().toString());
					onSetListener.setTime(hour, min);
				}
			}
		});
	}

	/**
	 * Returns MainActivity's class, which moveToStoreFragment uses as its launch target.
	 */
	public static Class getMainActivityClass() {
		Class mainActivityClass = MainActivity.class;
		
		return mainActivityClass;
	}
	
	/**
	 * Applies the active status's ringer mode to the device as silent, vibrate or normal. It does
	 * nothing without a status manager or an active status. Any exception, such as a
	 * SecurityException when do-not-disturb access is missing, is printed and swallowed.
	 */
	public static void setRingerModeOnDevice(){
		try{
			IStatusManager statusManager = ListenApp.instance().statusManager();
			if (null == statusManager){
				return;
			}
			IActiveStatus status = statusManager.getActiveStatus();
			if(status==null)
				return;
			RingerMode ringerMode = statusManager.getRingerMode(status.getStatusType());
			AudioManager audioManager = (AudioManager) ListenApp.instance().context().getSystemService(Context.AUDIO_SERVICE);
			switch(ringerMode){
			case Silent:
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				// After silent is set, a one-shot daemon timer checks again after 1000 ms and sets
				// silent again if the device reports any other mode. The task cancels its own
				// timer, so the timer thread ends after that single run.
				final Timer timer = new Timer(true);
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						timer.cancel();
						AudioManager audioManager = (AudioManager) ListenApp.instance().context().getSystemService(Context.AUDIO_SERVICE);
						if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
						{
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						}
					}
				}, 1000);
				break;
			case Vibrate:
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				break;
			case Sound:
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				break;
			default:
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The body is empty, so log calls produce no output; callers still build their message strings
	 * before calling.
	 */
	public static void log(String tag, String msg){
	}

    /**
     * Returns the best cached fix without requesting a new one. The network fix is read first, and
     * a non-null GPS fix replaces it. It returns ListenLocation(0, 0) for a null context, no
     * location service, both providers off, no cached fix, or a SecurityException when location
     * permission is missing. A real fix at 0, 0 looks the same as these fallbacks.
     */
    public static ListenLocation getLastKnownLocation(Context mContext) {
        if (mContext == null) {
            return new ListenLocation(0, 0);
        }
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return new ListenLocation(0, 0);
        }

        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        log("Location","getLastKnownLocation() isGPSEnabled = " + isGPSEnabled + " isNetworkEnabled = " + isNetworkEnabled);

        Location location = null;
        if (isGPSEnabled || isNetworkEnabled) {
            try {
                if (isNetworkEnabled) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                // When both providers are enabled, a cached GPS fix replaces the network one.
                if (isGPSEnabled) {
                    Location gpsLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) {
                        location = gpsLocation;
                    }
                }
                if (location != null){
                    return new ListenLocation(location.getLatitude(),
                            location.getLongitude());
                }

            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        return new ListenLocation(0,0);
    }
	
	/**
	 * Builds a new Gson on each call, with dates written as "yyyy-MM-dd'T'HH:mm:ss.SSSZ": the
	 * date, a literal T, the time with milliseconds, and a numeric zone offset such as +0900.
	 * Stored history has to be read back with the same pattern it was written with, which
	 * clearAutoSmsHistoryWithout10Mins does by using this method for both.
	 */
	public static Gson getGson() {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
	}

    /**
     * Prunes the stored auto-SMS history to entries from the last ten minutes. While a status is
     * active, only entries of that status type survive. The list is read from the preference as
     * JSON, filtered, and written back to the same preference.
     */
    public static void clearAutoSmsHistoryWithout10Mins(){
        String strHistoryList;

        Gson gson = getGson();

        List<AutoSmsHistory> histories = new ArrayList<AutoSmsHistory>();

        try {
			List<AutoSmsHistory> originHistories = null;
			strHistoryList = ListenAppConfig.Preference.AUTO_SMS_HISTORY_LIST.getValue();
			// A missing or empty stored string gives an empty list. The TypeToken passes the
			// generic list type so Gson builds AutoSmsHistory objects rather than plain maps.
			if(!TextUtils.isEmpty(strHistoryList)){
				Type type = new TypeToken<ArrayList<AutoSmsHistory>>() {}.getType();
				originHistories = gson.fromJson(strHistoryList, type);
			}
			if(originHistories==null){
				originHistories = new ArrayList<AutoSmsHistory>();
			}

			boolean fIsDataAvailable = false;
			// The initial Calendar value is only compared when fIsDataAvailable is true, and that
			// flag is set only after an active status has replaced it.
			StatusType curStatusType = StatusType.Calendar;
			IStatusManager statusManager = ListenApp.instance().statusManager();
			if (statusManager != null) {
				IActiveStatus activeStatus = statusManager.getActiveStatus();
				if (activeStatus != null) {
					curStatusType = activeStatus.getStatusType();
					fIsDataAvailable = true;
				}
			}

			long currentTime = System.currentTimeMillis();
			// The cutoff is now minus 600,000 ms and only strictly newer entries are kept: with
			// now at 5,000,000 ms the cutoff is 4,400,000, so an entry at 4,400,001 survives and
			// one at 4,400,000 is dropped.
			currentTime -= 1000 * 60 * 10;
			for (AutoSmsHistory originHistory : originHistories) {
				if (originHistory.getTimestamp() > currentTime) {
					if (fIsDataAvailable) {
						if (originHistory.getStatusType() == curStatusType)
							histories.add(originHistory);
					}
					else {
						histories.add(originHistory);
					}
				}
			}
            // The list is written back only after parsing and filtering both succeed; any
            // exception leaves the stored list as it was.
            String strHistories = gson.toJson(histories);
            ListenAppConfig.Preference.AUTO_SMS_HISTORY_LIST.setValue(strHistories);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	
	/**
	 * Returns the rbt list matching the given rbt id list
	 * @param rbtIdList ids of the rbts to look up
	 * @return the rbts found for the ids
	 */
	public static IRbtList getRbtListFromRbtIds(List<String> rbtIdList) {
		// Builds a search pool of, in order, the all-shuffle entry, ring-ring-ring, purchased
		// music and jukebox RBTs, purchased status RBTs and user-made RBTs. Each null source list
		// is skipped.
		IRbtList rbtList = new RbtList();

		List<IRbt> searchRBTList = new LinkedList<IRbt>();

		// Because the first match wins, earlier sources take precedence when two entries share an
		// id.
		Rbt shuffleRbt = Rbt.createAllShuffle();
		IRbt ringRingRing = ListenApp.instance().getRingRingRing();

		searchRBTList.add(shuffleRbt);
		searchRBTList.add(ringRingRing);

		IPurchasedRbtList purchasedRbtList = ListenApp.instance().store().getMergedPurchasedMusicAndJukeboxRbts();
		if(purchasedRbtList != null){
			for(IPurchasedRbt purchasedRbt : purchasedRbtList){
				searchRBTList.add(purchasedRbt.getRbt());
			}
		}

		IPurchasedRbtList statusRbts = ListenApp.instance().store().getPurchasedStatusRbts();
		if(statusRbts != null){
			for(IPurchasedRbt statusRbt : statusRbts){
				searchRBTList.add(statusRbt.getRbt());
			}
		}

		IPurchasedRbtList ugcRbts = ListenApp.instance().store().getUgcRbts();
		if(ugcRbts != null){
			for(IPurchasedRbt ugcRbt : ugcRbts){
				searchRBTList.add(ugcRbt.getRbt());
			}
		}

		//making RBT List from rbtIdList
		for (String rbtId : rbtIdList) {
			for (IRbt rbt : searchRBTList) {
				if (rbtId.equalsIgnoreCase(rbt.getId())) {
					rbtList.addRbt(rbt);
					break;
				}
			}
		}

		return rbtList;
	}

	/**
	 * True only if every listed runtime permission is granted to the app context. &= evaluates
	 * each check even after one fails, and nothing is requested here.
	 */
	public static boolean permissionCheck(){
		boolean fCheck = true;

		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		fCheck &= ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		return fCheck;
	}
	
}
