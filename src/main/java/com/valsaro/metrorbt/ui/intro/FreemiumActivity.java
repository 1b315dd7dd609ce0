/*
 * Lets a subscriber either switch to the free tier or unsubscribe, each through an asynchronous
 * call on ListenApp's authentication component. Each button shows a progress dialog, starts the
 * call, and in the callback hides the dialog. It then maps the returned AuthenticationError to a
 * result popup, a token-expiry dialog, an exception screen or a generic error dialog. The single
 * dialogProgress field is shared by both flows, onPause, onDestroy and the start popup, which
 * shows it again after resuming authentication. A successful downgrade leads to a popup that
 * resumes authentication, while a successful unsubscribe leads to a popup that ends the app.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogPurchaseBlockContentError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;

public class FreemiumActivity extends BaseActivity {

    /**
     * Kept as a field so callbacks, onPause, onDestroy and the start popup all reach the same
     * dialog; it is replaced, after the old one is dismissed, on each button press.
     */
    private DialogProgress dialogProgress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The content view must exist before initTitleBar and initButtons, since both look up
        // views in it.
        initContentView();
        initTitleBar();
        initButtons();
    }
    
    public static void show(Context context){
        context.startActivity(new Intent(context, FreemiumActivity.class));
    }
    
    @Override
    protected void onDestroy() {
        // Dismisses rather than hides, so the dialog window does not outlive the activity.
        if (dialogProgress != null)
            dialogProgress.dismiss();
        super.onDestroy();
    }
    
    private void initContentView() {
        // The default view is inflated detached, then the title bar and the screen content are
        // added to it as children in that order, and only then is the assembled root set as the
        // content view.
        ViewGroup rootLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootLayout);
        getLayoutInflater().inflate(R.layout.activity_freemium, rootLayout);
        setContentView(rootLayout);
    }
    
    private void initTitleBar() {
        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(getString(R.string.freemium_title));
        Button backBtn = (Button) findViewById(R.id.btn_title_bar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the custom exit animation applies.
                onBackPressed();
            }
        });
    }
    
    private void initButtons() {
        Button btnTryFreemium = (Button) findViewById(R.id.btn_try_freemium);
        btnTryFreemium.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                downgradeNow();
            }
        });
        
        
        Button btnUnsubscribe = (Button) findViewById(R.id.btn_unsubscribe);
        btnUnsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unsubscribeNow();
            }
        });
        
        
    }
    
    
    private void downgradeNow(){
        // Any earlier progress dialog is dismissed before a new one is created and stored, so the
        // field does not drop a dialog that is still showing.
        if (dialogProgress != null)
            dialogProgress.dismiss();
        dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        
        // Results arrive through onComplete(AuthenticationError): a null error is ignored once the
        // progress dialog is hidden, and NONE means success.
        ListenApp.instance().authentication().downgradeNow(new IAuthenticationCallback() {
            
            @Override
            public void onComplete(AuthenticationError error) {
                // hide, not dismiss, keeps the dialog so showAlertStartPopup can show it again.
                if (dialogProgress != null)
                    dialogProgress.hide();
                
                if (error == null)
                    return;
                
                if (error == AuthenticationError.NONE) {
                    showAlertStartPopup();
                } else if (error == AuthenticationError.INVALID_TOKEN) {
                    DialogTokenExpire.show(FreemiumActivity.this);
                } else if (error == AuthenticationError.USER_BLOCK_CONTENT_DOWNLOAD) {
                    // Only the downgrade flow handles the blocked-content-download error
                    // separately; in unsubscribeNow it reaches the generic dialog.
                    DialogPurchaseBlockContentError.show(FreemiumActivity.this, null);
                } else if (error == AuthenticationError.SUSPENDED_MSISDN) {
                    ExceptionCasesActivity.suspendedMsisdnException(FreemiumActivity.this);
                } else if (error == AuthenticationError.INVALID_BILLING_TOKEN) {
                    // An invalid billing token shows a message dialog whose OK only dismisses it,
                    // leaving the user on this screen.
                    DialogMessage.show(FreemiumActivity.this, R.string.exception_cases_msg_invalid_billing_token_title, 
								R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                    	@Override
		                public void onClick(DialogInterface dialog, int which) {
		                	dialog.dismiss();
		                }
                    }, true);
                } else {
                    // Any other error shows the generic dialog, passing the error's toString text
                    // when that is non-null.
                    if (error.toString() == null) {
                        DialogGenericError.show(FreemiumActivity.this);
                    } else {
                        DialogGenericError.show(FreemiumActivity.this, error.toString());
                    }
                }
            }
            
            @Override
            public void onComplete(AuthenticationErrorState errorState) {
                
            }
        });
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is only hidden here, so the same instance remains for onDestroy to
        // dismiss.
        if (dialogProgress != null)
            dialogProgress.hide();
    }
    
    
    /**
     * A blocking success popup: it cannot be cancelled by back or by an outside touch, so OK is
     * the only way out. OK resumes authentication and re-shows the progress dialog hidden by the
     * downgrade callback; exceptions from building the dialog or from resume are printed and
     * swallowed.
     */
    private void showAlertStartPopup(){
        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
            builder.setTitle(R.string.freemium_popoup_start_title);
            builder.setMessage(R.string.freemium_popoup_start_msg);
            builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ListenApp.instance().authentication().resume();
                        if (dialogProgress != null)
                            dialogProgress.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
            builder.setCancelable(false);

            final RNAlertDialog dialog = builder.createDialog();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Follows the same pattern as downgradeNow but calls unsubscribeNow and has no separate
     * blocked-content-download branch.
     */
    private void unsubscribeNow(){
        if (dialogProgress != null)
            dialogProgress.dismiss();
        dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        
        ListenApp.instance().authentication().unsubscribeNow(new IAuthenticationCallback() {
            
            @Override
            public void onComplete(AuthenticationError error) {
                if (dialogProgress != null)
                    dialogProgress.hide();
                
                if (error == null)
                    return;
                
                if (error == AuthenticationError.NONE) {
                    // A successful unsubscribe leads to the farewell popup instead of the start
                    // popup.
                    showAlertByePopup();
                } else if (error == AuthenticationError.INVALID_TOKEN) {
                    DialogTokenExpire.show(FreemiumActivity.this);
                } else if (error == AuthenticationError.SUSPENDED_MSISDN) {
                    ExceptionCasesActivity.suspendedMsisdnException(FreemiumActivity.this);
                } else if (error == AuthenticationError.INVALID_BILLING_TOKEN) {
                    DialogMessage.show(FreemiumActivity.this, R.string.exception_cases_msg_invalid_billing_token_title, 
						R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                    	@Override
		                public void onClick(DialogInterface dialog, int which) {
		                	dialog.dismiss();
		                }
                    }, true);
                } else {
                    if (error.toString() == null) {
                        DialogGenericError.show(FreemiumActivity.this);
                    } else {
                        DialogGenericError.show(FreemiumActivity.this, error.toString());
                    }
                }
            }
            
            @Override
            public void onComplete(AuthenticationErrorState errorState) {
                
            }
        });
    }
    
    
    /**
     * Like the start popup, it closes only through OK, which ends the app through ListenApp.
     */
    private void showAlertByePopup(){
        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
            builder.setTitle(R.string.freemium_popoup_bye_title);
            builder.setMessage(R.string.freemium_popoup_bye_msg);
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
            
            builder.setCancelable(false);

            final RNAlertDialog dialog = builder.createDialog();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called right after super, so finishing this activity uses the given enter and exit
		// animations.
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}
}
