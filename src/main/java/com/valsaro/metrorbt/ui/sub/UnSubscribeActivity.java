/*
 * Runs the subscription-cancel screen, which has two paths. The No button sends an analytics event
 * and shows a confirmation dialog, then a second reserve popup whose text depends on carrier
 * billing, and only then requests an unsubscribe reservation. The Yes button shows one popup and
 * then requests a downgrade reservation. Both server callbacks hide the progress dialog, close the
 * screen with a toast on success, map known errors to their own dialogs and fall back to a generic
 * error dialog. The dialogs are built from the current account, and each path stops early when
 * there is no account.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogPurchaseBlockContentError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UnSubscribeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen app 전역객체가 초기화 되어 있지 않은 경우 finish.
        finishIfListenAppNotInitialized();

        initContentView();
        initTitleBar();
    }

    /**
     * 해당 Activity에서 사용할 Content View Layout 연결
     */
    private void initContentView() {
        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootView);
        getLayoutInflater().inflate(R.layout.activity_unsubscribe, rootView);
        setContentView(rootView);
    }

    /**
     * 타이틀바에 대한 내용 setting(Back 버튼, 타이틀명 등)
     */
    private void initTitleBar() {
        // 화면 타이틀 설정
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(getString(R.string.unsubscribe_title));

        // 이전 화면으로 back.
        Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The button listeners are bound here rather than in onCreate, so they are bound again on
        // every resume. The views exist because onCreate already set the content view.
        initWidget();
    }

    private void initWidget() {
        Button btnNo = (Button) findViewById(R.id.btnNo);
        btnNo.setOnClickListener(btnNoClickListener);

        Button btnYes = (Button) findViewById(R.id.btnYes);
        btnYes.setOnClickListener(btnYesClickListener);
    }

    /**
     * Despite the button name, this listener starts the unsubscribe path. It needs two
     * confirmations, this dialog and the reserve popup, before the request is sent.
     */
    final View.OnClickListener btnNoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GAUtils.sendEventToGA(UnSubscribeActivity.this, "General","Accounts","UnsubscribePress",null, null);

            IAccount account = ListenApp.instance().getAccount();
            if(account == null) {
                return;
            }

            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(UnSubscribeActivity.this);

            builder.setTitle(R.string.unsubscribe_confirm_popup_title);
            // The format arguments are plan name, then date; the Yes dialog passes date, then plan
            // name. Each string resource must use its placeholders in that order. If there is no
            // scheduled date, String.format inserts the text "null".
            builder.setMessage(String.format(getString(R.string.unsubscribe_confirm_popup_new_msg),
                    account.getBillingPlanType().name(),
                    getStringFormatNextBillingDate()));

            builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });

            // The opt-out button opens the second, reserve popup and does not contact the server
            // itself.
            builder.setPositiveButton(R.string.listen_account_btn_opt_out, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openUnsubscribeReservePopup();
                }
            });

            builder.show();
        }
    };

    /**
     * Starts the downgrade path. This dialog has only a positive button, so the request is sent on
     * OK and the user can otherwise only dismiss the dialog.
     */
    final View.OnClickListener btnYesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IAccount account = ListenApp.instance().getAccount();
            if(account == null) {
                return;
            }

            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(UnSubscribeActivity.this);
            builder.setTitle(R.string.unsubscribe_downgrade_to_freemium_popup_title);
            builder.setMessage(String.format(getString(R.string.unsubscribe_downgrade_to_freemium_popup_msg),
                    getStringFormatNextBillingDate(),
                    account.getBillingPlanType().name()));

            builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    downgradeReservation();
                }
            });

            builder.show();
        }
    };

    /**
     * Returns null when there is no account or no scheduled unsubscribe date. The dialogs use this
     * unsubscribe schedule as the date they display.
     */
    private String getStringFormatNextBillingDate() {
        IAccount account = ListenApp.instance().getAccount();
        if(account == null) {
            return null;
        }

        Date unSubscribeDate = account.getUnsubscribeSchedule();
        if(unSubscribeDate == null) {
            return null;
        }

        // Gives an abbreviated month name, a two-digit day and a four-digit year joined by
        // hyphens. The month name follows the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("MMM-dd-yyyy");
        return format.format(unSubscribeDate);

    }

    private void unsubscribeReservation() {
        // The progress dialog is shown before the request and hidden first thing in the callback,
        // whatever the result.
        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(UnSubscribeActivity.this, R.string.common_indicator_please_wait_msg);

        ListenApp.instance().authentication().unsubscribingReservation(new IAuthenticationCallback() {
            @Override
            public void onComplete(AuthenticationError error) {
                if(dialogProgress != null) {
                    dialogProgress.hide();
                }

                // A null result is ignored after the progress dialog is hidden, and the user sees
                // no message.
                if(error == null) {
                    return;
                }

                // Success records the event, shows the toast and finishes the activity, which
                // returns the user to the previous screen.
                if(error == AuthenticationError.NONE) {

                    GAUtils.sendEventToGA(UnSubscribeActivity.this, "General","Accounts","UnsubscribeSuccess" ,null, null);

                    Toast.makeText(UnSubscribeActivity.this, R.string.unsubscribe_unsubscription_success_toast, Toast.LENGTH_SHORT).show();
                    finish();

                } else if(error == AuthenticationError.INVALID_TOKEN) {
                    DialogTokenExpire.show(UnSubscribeActivity.this);

                } else if(error == AuthenticationError.USER_BLOCK_CONTENT_DOWNLOAD) {
                    DialogPurchaseBlockContentError.show(UnSubscribeActivity.this, null);

                } else if(error == AuthenticationError.SUSPENDED_MSISDN) {
                    ExceptionCasesActivity.suspendedMsisdnException(UnSubscribeActivity.this);

                } else if(error == AuthenticationError.INVALID_BILLING_TOKEN) {
                    DialogMessage.show(UnSubscribeActivity.this,
                            R.string.exception_cases_msg_invalid_billing_token_title,
                            R.string.exception_cases_msg_invalid_billing_token,
                            R.string.common_btn_ok_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, true);

                } else {
                    if(error.toString() == null){
                        DialogGenericError.show(UnSubscribeActivity.this);
                    }else {
                        DialogGenericError.show(UnSubscribeActivity.this, error.toString());
                    }
                }

            }

            @Override
            public void onComplete(AuthenticationErrorState error) {
            }
        });
    }

    /**
     * Mirrors unsubscribeReservation, with the same error mapping. It differs only in the server
     * call, the analytics label and the success toast.
     */
    private void downgradeReservation() {
        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(UnSubscribeActivity.this, R.string.common_indicator_please_wait_msg);

        ListenApp.instance().authentication().downgradingReservation(new IAuthenticationCallback() {
            @Override
            public void onComplete(AuthenticationError error) {
                if(dialogProgress != null) {
                    dialogProgress.hide();
                }

                if(error == null) {
                    return;
                }

                if(error == AuthenticationError.NONE) {

                    GAUtils.sendEventToGA(UnSubscribeActivity.this, "General","Accounts","TryFreemium" ,null, null);

                    Toast.makeText(UnSubscribeActivity.this, R.string.unsubscribe_downgrade_to_freemium_success_toast, Toast.LENGTH_SHORT).show();
                    finish();

                } else if(error == AuthenticationError.INVALID_TOKEN) {
                    DialogTokenExpire.show(UnSubscribeActivity.this);

                } else if(error == AuthenticationError.USER_BLOCK_CONTENT_DOWNLOAD) {
                    DialogPurchaseBlockContentError.show(UnSubscribeActivity.this, null);

                } else if(error == AuthenticationError.SUSPENDED_MSISDN) {
                    ExceptionCasesActivity.suspendedMsisdnException(UnSubscribeActivity.this);

                } else if(error == AuthenticationError.INVALID_BILLING_TOKEN) {
                    DialogMessage.show(UnSubscribeActivity.this,
                            R.string.exception_cases_msg_invalid_billing_token_title,
                            R.string.exception_cases_msg_invalid_billing_token,
                            R.string.common_btn_ok_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, true);

                } else {
                    if(error.toString() == null){
                        DialogGenericError.show(UnSubscribeActivity.this);
                    }else {
                        DialogGenericError.show(UnSubscribeActivity.this, error.toString());
                    }
                }

            }
            @Override
            public void onComplete(AuthenticationErrorState error) {
            }
        });
    }

    private void openUnsubscribeReservePopup() {

        IAccount account = ListenApp.instance().getAccount();
        if(account == null) {
            return;
        }

        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(UnSubscribeActivity.this);

        builder.setTitle(R.string.unsubscribe_confirm_popup_title);

        String strInfoMsg = null;
        // Accounts billed through the carrier get one reserve message; all others get the
        // in-app-purchase variant. Both are formatted with plan name, then date.
        if (account.isCarrierBillingSupported()) {
            strInfoMsg = getString(R.string.unsubscribe_reserve_popup_new_msg);
        } else {
            strInfoMsg = getString(R.string.unsubscribe_reserve_popup_new_msg_iap);
        }
        strInfoMsg =  String.format(strInfoMsg,
                account.getBillingPlanType().name(),
                getStringFormatNextBillingDate());
        builder.setMessage(strInfoMsg);

        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only this OK button sends the unsubscribe request; dismissing the popup sends
                // nothing.
                unsubscribeReservation();
            }
        });

        builder.show();
    }
}
