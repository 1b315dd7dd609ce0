/*
 * Shows a screen for a suspended subscriber that offers to renew the subscription or to continue
 * with the free tier. onCreate reads the plan type from the launching intent and then asks the
 * app's store for carrier plans of that type. Only when the store answers without error and
 * returns a first plan are the two buttons wired and the price texts filled; a store error closes
 * the screen. The renew button shows a progress dialog and asks the authentication component to
 * resume the suspended account, and the result decides whether the screen resumes authentication
 * and closes or opens an exception screen. The progress dialog field is shared by the renew click,
 * the authentication callback and onPause.
 */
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
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.ui.common.DialogProgress;

public class IAPSuspendedUserActivity extends BaseFragmentActivity {
    private final static String PARAM_BILLING_PLAN_ID = "param_billing_plan_id";
    /**
     * Intent extra key that show writes and parseIntent reads; its value is the name of a
     * BillingPlanType constant.
     */
    private final static String PARAM_BILLING_PLAN_TYPE = "param_billing_plan_type";
    private final static String PARAM_SERVICE_TYPE = "param_service_type";
    /**
     * Created by the renew click and hidden both when authentication answers and in onPause.
     */
    private DialogProgress dialogProgress;

    /**
     * Filled from the launching intent; stays null when the extra is absent.
     */
    private BillingPlanType billingPlanType;
    /**
     * First plan from the store's answer; both price texts read it, so the init methods run only
     * after it is set.
     */
    private IBillingPlan billingPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iapsupendeduser);

        // Must run before getBillingPlan, because the store request is built from billingPlanType.
        parseIntent();

        getBillingPlan();
    }

    private void getBillingPlan() {
        ListenApp.instance().store().getBillingPlansForCarrierMRC(billingPlanType.toString(),
                new IStoreResultCallback<IBillingPlanList>() {
            @Override
            public void onComplete(StoreRequest request, StoreError e, IBillingPlanList billingPlanList) {
                if(e == StoreError.NONE) {
                    // A successful answer with no plan at index 0 returns early, leaving the
                    // screen open with no button handlers and no price text.
                    if (billingPlanList == null || billingPlanList.getBillingPlan(0) == null)
                        return;

                    // Assigned before the init calls below, since initRenewItNowBtn and
                    // initBottomMsg read its formatted price.
                    billingPlan = billingPlanList.getBillingPlan(0);
                    initRenewItNowBtn();
                    initNoThankYouBtn();
                    initBottomMsg();
                } else {
                    // Any store error closes the screen instead of showing it without prices.
                    finish();
                }
            }
        });
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra(PARAM_BILLING_PLAN_TYPE)) {
            // valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException.
            billingPlanType = BillingPlanType.valueOf(intent.getStringExtra(PARAM_BILLING_PLAN_TYPE));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Besides closing this screen, back also calls the app-level finish on ListenApp.
        ListenApp.instance().finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is hidden on pause so it is not left showing while the activity is in the
        // background.
        if (dialogProgress != null) {
            dialogProgress.hide();
        }
    }

    /**
     * A null or empty plan type starts the activity with no type extra; exceptions from
     * startActivity are printed and swallowed.
     */
    public static void show(Context context,
                            String billingPlanType) {
        try {
            Intent intent = new Intent(context, IAPSuspendedUserActivity.class);
            if (!TextUtils.isEmpty(billingPlanType)) {
                intent.putExtra(PARAM_BILLING_PLAN_TYPE, billingPlanType);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBottomMsg() {
        try {
            // The region is compared ignoring case, so "uk" or "UK" picks the UK text and every
            // other region gets the US text; the formatted price is the only format argument.
            String str = String.format(getString((ListenApp.instance().getRegion().equalsIgnoreCase("UK")) ? R.string.iapsuspendeduser_bottom_msg_uk : R.string.iapsuspendeduser_bottom_msg_us),
                    billingPlan.getCurrencySymbolAndFormattedPrice()
            );
            TextView tvBottomMsg = (TextView) findViewById(R.id.tvBottomMsg);
            tvBottomMsg.setText(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initNoThankYouBtn() {
        Button btnNoThankYou = (Button) findViewById(R.id.btn_no_thank_you);
        btnNoThankYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the free-tier screen without finishing this one.
                FreemiumActivity.show(IAPSuspendedUserActivity.this);
            }
        });
    }

    private void initRenewItNowBtn() {
        try {
            Button btnRenewItNow = (Button) findViewById(R.id.btn_renew_it_now);
            btnRenewItNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Kept in the field so the authentication callback and onPause can hide it.
                    dialogProgress = DialogProgress.createAndShowDialogWithMessage(IAPSuspendedUserActivity.this, R.string.common_indicator_please_wait_msg);

                    ListenApp.instance().authentication().resumeApplePassSuspended(new
                                                                                           IAuthenticationCallback(
                                                                                                    ){
                                           @Override
                                           public void onComplete(
                                                   AuthenticationErrorState authenticationErrorState
                                           ){
                                               if( dialogProgress != null ){
                                                   dialogProgress.hide();
                                               }

                                               // NONE resumes authentication and closes the screen;
                                               // a content-download block opens its own exception
                                               // screen; every other error opens the suspended
                                               // exception screen with the error's name.
                                               switch( authenticationErrorState.getAuthenticationError() ){
                                                   case NONE:
                                                       ListenApp.instance().authentication().resume();

                                                       finish();
                                                       break;
                                                   case USER_BLOCK_CONTENT_DOWNLOAD:
                                                       ExceptionCasesActivity.userBlockContentDownloadException(IAPSuspendedUserActivity.this);
                                                       break;
                                                   default:
                                                       ExceptionCasesActivity.appleSuspendedException(IAPSuspendedUserActivity.this, authenticationErrorState.getAuthenticationError().toString( ));
                                               }
                                           }
                                           // This overload does nothing; only the state-based
                                           // onComplete drives this screen.
                                           @Override public void onComplete(
                                                   AuthenticationError authenticationError ){ }
                                       } );
                }
            });

            // Fills the monthly price line under the renew button from the same plan price.
            String str = String.format(getString(R.string.iapsuspendeduser_how_much_a_month),
                    billingPlan.getCurrencySymbolAndFormattedPrice()
            );
            TextView tvSubscriptionBtnInfo = (TextView) findViewById(R.id.tvSubscriptionBtnInfo);
            tvSubscriptionBtnInfo.setText(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
