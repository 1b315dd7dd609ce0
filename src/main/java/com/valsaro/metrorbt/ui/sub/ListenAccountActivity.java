/*
 * Shows the signed-in account's phone number, monthly price and any pending downgrade or
 * unsubscription, and lets the user opt out now or withdraw a pending change. onCreate builds the
 * layout once, while onResume calls refreshViews, which reads the account from the ListenApp
 * singleton on every call and chooses which of four click listeners the opt-out button gets. Each
 * listener either goes straight to a result popup or shows a progress dialog, calls an
 * authentication method with a callback, hides the dialog, and then maps the returned
 * AuthenticationError to a success popup or an error dialog or screen. The thank-you and bye
 * popups can only be closed with OK, which calls ListenApp.instance().finish().
 */
package com.valsaro.metrorbt.ui.sub;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.SubscriptionStatus;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.currency.CurrencyUtils;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogPurchaseBlockContentError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.NotificationOnGoing;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.intro.IntroUtils;

/**
 * Account screen built on BaseActivity. Its only fields are the four listener fields, so every
 * value shown on screen comes from the account that refreshViews reads.
 */
public class ListenAccountActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishIfListenAppNotInitialized();

        // The layout must be set before initTitleBar runs, because initTitleBar finds the title
        // text and back button with findViewById inside this layout; reversing the two calls would
        // give null views.
        initContentView();
        initTitleBar();
    }

    /**
     * Static entry point, so callers open this screen with only a Context; no extras are put on
     * the Intent. Since no FLAG_ACTIVITY_NEW_TASK is added, the Context passed in is expected to
     * be an Activity.
     */
    public static void viewAccount(Context context) {
        Intent intent = new Intent(context, ListenAccountActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate makes the screen re-read the account each time
        // the activity resumes, including the first start right after onCreate.
        refreshViews();
    }

    private void initContentView() {
        // Three layouts go into one container in a fixed order: the default frame is inflated
        // without a parent, and then the title bar and this screen's body are attached to it as
        // children.
        ViewGroup layoutContentView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, layoutContentView);

        // The body is attached after the title bar, so it follows the title bar in the container's
        // child order.
        getLayoutInflater().inflate(R.layout.activity_listen_account, layoutContentView);
        setContentView(layoutContentView);
    }

    /**
     * Sets the title text and routes the title-bar back button to onBackPressed, so that the
     * button acts like the system back key.
     */
    private void initTitleBar() {
        ((TextView)findViewById(R.id.tv_title_bar_title)).setText(getString(R.string.listen_account_title));

        Button btnTitleBarBack = (Button)findViewById(R.id.btn_title_bar_back);
        btnTitleBarBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Uses the default back behaviour, which finishes this activity.
        super.onBackPressed();
    }

    /**
     * Rebuilds every shown value from the current account and picks the opt-out button's label,
     * visibility and listener. It runs on resume and again after a successful withdrawal, so
     * repeated calls must each reset visibilities both ways instead of assuming the state the
     * layout started with.
     */
    private void refreshViews() {
        IAccount account = ListenApp.instance().getAccount();
        // With no account there is nothing to show, so the screen closes before any field is read
        // from null.
        if (account == null) {
            finish();
            return;
        }

        TextView tvPhoneNumber = (TextView)findViewById(R.id.tvPhoneNumber);
        TextView tvPrice = (TextView)findViewById(R.id.tvPrice);
        Button btnOptOut = (Button)findViewById(R.id.btnOptOut);

        tvPhoneNumber.setText(account.getPhoneNumberFormatted());

        ViewGroup llLevelReserveInfo = (ViewGroup)findViewById(R.id.llLevelReserveInfo);
        View viewLevelReserveInfoDivider = findViewById(R.id.viewLevelReserveInfoDivider);
        TextView tvLevelReserveInfo = (TextView)findViewById(R.id.tvLevelReserveInfo);
        // The reserve banner and its divider appear when either a downgrade or an unsubscription
        // is pending. In every other case they are set to GONE, so a banner left by an earlier
        // refresh does not stay on screen.
        if (account.isDowngradingReserved() || account.isUnsubscribingReserved()) {
            llLevelReserveInfo.setVisibility(View.VISIBLE);
            viewLevelReserveInfoDivider.setVisibility(View.VISIBLE);

            // currentPlan and reserveDate are passed to String.format in that order, so the
            // resource's placeholders are filled in that order.
            String reserveDate = UiUtils.getStringFormatNextBillingDate();
            String GatedInfo = getString(R.string.listen_account_reserve_info_msg);
            String currentPlan;
            // In the Korea region the plan name comes from string resources, and any plan type
            // other than STANDARD or PREMIUM gets the free label. In other regions the enum
            // constant's name() is shown as it is, for example PREMIUM.
            if (UiUtils.isRegionKorea()) {
                switch (account.getBillingPlanType()) {
                case STANDARD:
                    currentPlan = getString(R.string.listen_standard_plan);
                    break;
                case PREMIUM:
                    currentPlan = getString(R.string.listen_premium_plan);
                    break;
                default:
                    currentPlan = getString(R.string.free);
                    break;
                }
            } else {
                currentPlan = account.getBillingPlanType().name();
            }

            GatedInfo = String.format(GatedInfo, currentPlan, reserveDate);
            tvLevelReserveInfo.setText(GatedInfo);
        } else {
            llLevelReserveInfo.setVisibility(View.GONE);
            viewLevelReserveInfoDivider.setVisibility(View.GONE);
        }

        String strLevel;
        // strLevel is chosen the same way, except that outside Korea the listen_account_listen
        // string is put before the enum name, giving for example that text followed by STANDARD.
        if (UiUtils.isRegionKorea()) {
            switch (account.getBillingPlanType()) {
            case STANDARD:
                strLevel = getString(R.string.listen_standard_plan);
                break;
            case PREMIUM:
                strLevel = getString(R.string.listen_premium_plan);
                break;
            default:
                strLevel = getString(R.string.free);
                break;
            }
        } else {
            String strListen = getString(R.string.listen_account_listen);
            strLevel = strListen + account.getBillingPlanType().name();
        }

        String strPrice = IntroUtils.getCurrencySymbol(account.getBillingPlanCurrency()) + account.getBillingPlanPrice();

        // The price line fills the common_price_month_lowercase format with the symbol and
        // formatted price that CurrencyUtils builds from the account's billing currency and plan
        // price.
        tvPrice.setText(String.format(getString(R.string.common_price_month_lowercase),
                CurrencyUtils.getCurrencySymbolAndFormattedPrice(account.getBillingPlanCurrency(), account.getBillingPlanPrice())));
        // Made visible first so that a button hidden by an earlier refresh shows again; the
        // paid-user branches below may hide it once more.
        btnOptOut.setVisibility(View.VISIBLE);

        // Freemium users always get the plain opt-out label wired to the freemium listener. Paid
        // users with a pending unsubscription or downgrade get a withdraw button only when carrier
        // billing is supported; otherwise the button is hidden. Paid users with nothing pending
        // get the regular opt-out.
        if(account.isFreeminumUser()){
            btnOptOut.setText(R.string.listen_account_btn_opt_out);
            btnOptOut.setOnClickListener(btnOptOutForFreemiumClickListener);
        }
        else {
            // Unsubscription is checked before downgrade, so when both flags are set the withdraw
            // button cancels the unsubscription.
            if (account.isUnsubscribingReserved()) {
                if (account.isCarrierBillingSupported()) {
                    String msg = String.format(getString(R.string.listen_account_unsubscribe_reserve_text), UiUtils.getStringFormatNextBillingDate());
                    btnOptOut.setText(R.string.listen_account_btn_withdrawal_opt_out);
                    btnOptOut.setOnClickListener(btnWithdrawalUnsubClickListener);
                } else {
                    String msg = String.format(getString(R.string.listen_account_unsubscribe_reserve_text), UiUtils.getStringFormatNextBillingDate());
                    btnOptOut.setVisibility(View.GONE);
                }
            } else if (account.isDowngradingReserved()) {
                if (account.isCarrierBillingSupported()) {
                    String msg = String.format(getString(R.string.listen_account_downgrade_reserve_text), UiUtils.getStringFormatNextBillingDate());
                    btnOptOut.setText(R.string.listen_account_btn_withdrawal_opt_out);
                    btnOptOut.setOnClickListener(btnWithdrawalDowngradeClickListener);
                } else {
                    String msg = String.format(getString(R.string.listen_account_downgrade_reserve_text),UiUtils.getStringFormatNextBillingDate());
                    btnOptOut.setVisibility(View.GONE);
                }
            } else {
                btnOptOut.setText(R.string.listen_account_btn_opt_out);
                btnOptOut.setOnClickListener(btnOptOutClickListener);
            }
        }
    }

    /**
     * Freemium opt-out: logs an analytics event, asks for confirmation, then unsubscribes at once.
     * In this dialog the positive button carries the cancel label and does nothing, and the
     * negative button carries the opt-out label and sends the request.
     */
    final View.OnClickListener btnOptOutForFreemiumClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // show Ga event
            GAUtils.sendEventToGA(ListenAccountActivity.this, "General", "Accounts", "Unsubscribe", null, null);

            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(ListenAccountActivity.this);
            builder.setTitle(R.string.listen_account_opt_out_popup_title);
            builder.setMessage(R.string.listen_account_opt_out_popup_msg);
            builder.setPositiveButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton(R.string.listen_account_btn_opt_out, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The progress dialog is shown before the request starts and hidden first in
                    // the callback, before the error is examined, so it is hidden whatever the
                    // outcome.
                    final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(ListenAccountActivity.this, R.string.common_indicator_please_wait_msg);
                    ListenApp.instance().authentication().unsubscribeNow(new IAuthenticationCallback() {

                        @Override
                        public void onComplete(AuthenticationError err) {
                            if (dialogProgress != null) {dialogProgress.hide();}

                            // A null error ends the callback with no dialog, and NONE means
                            // success. INVALID_TOKEN, USER_BLOCK_CONTENT_DOWNLOAD,
                            // SUSPENDED_MSISDN and INVALID_BILLING_TOKEN each get their own dialog
                            // or screen, and every other value reaches the generic error dialog.
                            if (err == null) {
                                return;
                            } else if (err == AuthenticationError.NONE) {
                                // Remove cache
                                ListenApp.instance().removeCache();
                                // Clears the cache and cancels the ongoing notification before the
                                // thank-you popup, whose OK then ends the app.
                                NotificationOnGoing.cancel();

                                // show thank you popup
                                showThankYouPopup();
                            } else if (err == AuthenticationError.INVALID_TOKEN) {
                                DialogTokenExpire.show(ListenAccountActivity.this);
                            } else if (err == AuthenticationError.USER_BLOCK_CONTENT_DOWNLOAD) {
                                DialogPurchaseBlockContentError.show(ListenAccountActivity.this, null);
                            } else if (err == AuthenticationError.SUSPENDED_MSISDN) {
                                ExceptionCasesActivity.suspendedMsisdnException(ListenAccountActivity.this);
                            } else if (err == AuthenticationError.INVALID_BILLING_TOKEN) {
                                // This message dialog's OK only dismisses it, so the user stays on
                                // the account screen.
                                DialogMessage.show(ListenAccountActivity.this, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, true);
                            } else {
                                // When the error text is null the generic dialog is shown with no
                                // text; otherwise err.toString() is passed in for it to show.
                                if (err.toString() == null) {
                                    DialogGenericError.show(ListenAccountActivity.this);
                                } else {
                                    DialogGenericError.show(ListenAccountActivity.this, err.toString());
                                }
                            }
                        }

                        // The state-based overload has an empty body, so this flow reacts only to
                        // the AuthenticationError overload.
                        @Override
                        public void onComplete(AuthenticationErrorState authenticationErrorState) {

                        }
                    });
                    // show Ga event
                    GAUtils.sendEventToGA(ListenAccountActivity.this, "General", "Accounts", "UnsubscribeNow", null, null);
                }
            });
            builder.show();
        }
    };


    /**
     * Regular opt-out for paid users. When the subscription is already waiting for unsubscription,
     * no confirmation is shown and no request is sent from here; otherwise an analytics event is
     * logged and the confirmation popup opens.
     */
    final View.OnClickListener btnOptOutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Reads the account again from the singleton, so the check sees the state at click
            // time; this line expects the account to still be non-null.
            if(ListenApp.instance().getAccount().getSubscriptionStatus() == SubscriptionStatus.WaitingUnsubscription) {
                // OptOut을 눌렀을때 WaitingUnsubscription이면 바로 탈퇴팝업으로 직행
                // Remove cache
                ListenApp.instance().removeCache();
                NotificationOnGoing.cancel();

                // show thank you popup
                showThankYouPopup();
                return;
            }

            GAUtils.sendEventToGA(ListenAccountActivity.this, "General", "Accounts", "UnsubscribeAccess", null, null);
            showUnsubConfrimationPopup();
        }
    };

    /**
     * Cancels a pending unsubscription. On success it logs an analytics event, calls refreshViews
     * so that the banner and button show the new state, and then shows the success popup.
     */
    final View.OnClickListener btnWithdrawalUnsubClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(ListenAccountActivity.this, R.string.common_indicator_please_wait_msg);
            ListenApp.instance().authentication().withdrawUnsubscribingReserved(new IAuthenticationCallback() {

                @Override
                public void onComplete(AuthenticationError err) {
                    if (dialogProgress != null) {
                        dialogProgress.hide();
                    }

                    // The errors are mapped as in the freemium opt-out: null ends silently, the
                    // four known errors get their own dialog or screen, and any other error gets
                    // the generic dialog.
                    if (err == null) {
                        return;
                    } else if (err == AuthenticationError.NONE) {
                        // show Ga event
                        GAUtils.sendEventToGA(ListenAccountActivity.this, "General", "Accounts", "WithdrawUnsubscription", null, null);

                        // refresh screen
                        refreshViews();

                        // show popup for success
                        showWithdrawalUnsubscribePopup();
                    } else if (err == AuthenticationError.INVALID_TOKEN) {
                        DialogTokenExpire.show(ListenAccountActivity.this);
                    } else if (err == AuthenticationError.USER_BLOCK_CONTENT_DOWNLOAD) {
                        DialogPurchaseBlockContentError.show(ListenAccountActivity.this, null);
                    } else if (err == AuthenticationError.SUSPENDED_MSISDN) {
                        ExceptionCasesActivity.suspendedMsisdnException(ListenAccountActivity.this);
                    } else if (err == AuthenticationError.INVALID_BILLING_TOKEN) {
                        DialogMessage.show(ListenAccountActivity.this, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true);
                    } else {
                        if (err.toString() == null) {
                            DialogGenericError.show(ListenAccountActivity.this);
                        } else {
                            DialogGenericError.show(ListenAccountActivity.this, err.toString());
                        }
                    }

                }

                @Override
                public void onComplete(AuthenticationErrorState authenticationErrorState) {

                }
            });
        }
    };

    /**
     * Same flow as the unsubscription withdrawal, but it calls withdrawDowngradingReserved, logs a
     * different analytics event and shows the downgrade success popup.
     */
    final View.OnClickListener btnWithdrawalDowngradeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(ListenAccountActivity.this, R.string.common_indicator_please_wait_msg);
            ListenApp.instance().authentication().withdrawDowngradingReserved(new IAuthenticationCallback() {

                @Override
                public void onComplete(AuthenticationError err) {
                    if (dialogProgress != null) {
                        dialogProgress.hide();
                    }

                    // After NONE, refreshViews runs before the popup, so the screen behind the
                    // popup already shows the downgrade as withdrawn.
                    if (err == null) {
                        return;
                    } else if (err == AuthenticationError.NONE) {
                        // show Ga event
                        GAUtils.sendEventToGA(ListenAccountActivity.this, "General", "Accounts", "WithdrawDowngrade", null, null);

                        // refresh screen
                        refreshViews();

                        // show popup for success
                        showWithdrawalUnsubscribeDowngradePopup();
                    } else if (err == AuthenticationError.INVALID_TOKEN) {
                        DialogTokenExpire.show(ListenAccountActivity.this);
                    } else if (err == AuthenticationError.USER_BLOCK_CONTENT_DOWNLOAD) {
                        DialogPurchaseBlockContentError.show(ListenAccountActivity.this, null);
                    } else if (err == AuthenticationError.SUSPENDED_MSISDN) {
                        ExceptionCasesActivity.suspendedMsisdnException(ListenAccountActivity.this);
                    } else if (err == AuthenticationError.INVALID_BILLING_TOKEN) {
                        DialogMessage.show(ListenAccountActivity.this, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true);
                    } else {
                        if (err.toString() == null) {
                            DialogGenericError.show(ListenAccountActivity.this);
                        } else {
                            DialogGenericError.show(ListenAccountActivity.this, err.toString());
                        }
                    }

                }

                @Override
                public void onComplete(AuthenticationErrorState authenticationErrorState) {

                }
            });
        }
    };

    /**
     * Confirmation for the paid opt-out: the positive button calls unsubscribeNow, and the
     * negative button's handler is empty.
     */
    private void showUnsubConfrimationPopup() {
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
     * Paid unsubscribe request. Unlike the freemium path, success here shows the bye popup without
     * clearing the cache or cancelling the notification. USER_BLOCK_CONTENT_DOWNLOAD has no branch
     * of its own, so that error reaches the generic error dialog.
     */
    private void unsubscribeNow() {
        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        ListenApp.instance().authentication().unsubscribeNow(new IAuthenticationCallback() {

            @Override
            public void onComplete(AuthenticationError err) {
                // The progress dialog is hidden before any outcome is handled, so a popup or error
                // dialog never appears on top of it.
                if (dialogProgress != null) {
                    dialogProgress.hide();
                }

                if (err == null) {
                    return;
                } else if (err == AuthenticationError.NONE) {
                    // show bye popup
                    showAlertByePopup();
                } else if (err == AuthenticationError.INVALID_TOKEN) {
                    DialogTokenExpire.show(ListenAccountActivity.this);
                } else if (err == AuthenticationError.SUSPENDED_MSISDN) {
                    ExceptionCasesActivity.suspendedMsisdnException(ListenAccountActivity.this);
                } else if (err == AuthenticationError.INVALID_BILLING_TOKEN) {
                    DialogMessage.show(ListenAccountActivity.this, R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, true);
                } else {
                    if (err.toString() == null) {
                        DialogGenericError.show(ListenAccountActivity.this);
                    } else {
                        DialogGenericError.show(ListenAccountActivity.this, err.toString());
                    }
                }

            }

            @Override
            public void onComplete(AuthenticationErrorState authenticationErrorState) {

            }
        });
    }

    /**
     * Final popup after a paid unsubscribe. OK calls ListenApp.instance().finish(), and any
     * exception from that call is printed rather than thrown.
     */
    private void showAlertByePopup() {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(R.string.popup_bye_msg);
        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    ListenApp.instance().finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Not cancelable on the builder, and not cancelled by a touch outside on the created
        // dialog, which leaves OK as the only way to close it.
        builder.setCancelable(false);
        RNAlertDialog alert = builder.createDialog();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Sets the STATUS_POST_ON_MY_FACEBOOK preference to false; any exception from setValue is
     * printed and swallowed.
     */
    private void resetFacebookInfo() {
        try {
            ListenAppConfig.Preference.STATUS_POST_ON_MY_FACEBOOK.setValue(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Success popup after an unsubscription is withdrawn. OK has an empty handler, so the screen,
     * which has already been refreshed, stays open.
     */
    private void showWithdrawalUnsubscribePopup() {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
        builder.setTitle(R.string.listen_account_opt_out_withdrawal_success_popup_title);
        builder.setMessage(R.string.listen_account_opt_out_withdrawal_success_popup_msg);
        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Success popup after a downgrade is withdrawn. As with the unsubscription popup, OK does
     * nothing further.
     */
    private void showWithdrawalUnsubscribeDowngradePopup() {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
        builder.setTitle(R.string.listen_account_opt_out_withdrawal_success_downgrade_popup_title);
        builder.setMessage(R.string.listen_account_opt_out_withdrawal_success_downgrade_popup_msg);
        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Shown after an opt-out that has already cleared the cache. It updates the app widget before
     * the popup appears, and OK ends the app through ListenApp.instance().finish(), printing any
     * exception from that call.
     */
    private void showThankYouPopup() {

        ListenApp.updateAppWidget(this);

        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
        builder.setTitle(R.string.listen_account_thank_you_popup_title);
        builder.setMessage(R.string.listen_account_thank_you_popup_msg);
        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    ListenApp.instance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Dialog alert = builder.createDialog();

        // Unlike showAlertByePopup, both cancel flags are set on the created Dialog rather than on
        // the builder. Back and outside touches then cannot close it, so the user has to press OK.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

}
