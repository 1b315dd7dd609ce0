package com.valsaro.metrorbt.services.push;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.components.store.IPagedNoticeList;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.notice.INotice;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.sub.NoticeDetailActivity;

import java.util.Iterator;

/**
 * Opens the target of a push directly instead of showing a popup. Only "user_notification" leads
 * anywhere; the other tickers fall through with no action.
 */
public class GcmWakeUpActivity extends BaseActivity {
    private Bundle mPushData;

    private ViewGroup mRootView;
    private TextView mTitle;
    private TextView mMessage;
    private Button mBtnLeftGray;
    private Button mBtnRightTeal;

    // INIT DATA
    private String mTicker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            initContentView();
            final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

            ListenApp.instance().start(new IStarterCallback() {

                @Override
                public void onComplete(boolean success) {
                    try {
                        dialog.hide();
                        if(success == false) {
                            Intent i = new Intent(GcmWakeUpActivity.this, SplashActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            handleIntent();
                            openPushTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initContentView() {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            final Window window = getWindow();
            if(window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // Only the empty default view is set. With the transparent background, it acts as a
            // backdrop behind the progress dialogs.
            mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
            setContentView(mRootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void handleIntent() {
        try {
            final Intent currentIntent = this.getIntent();
            mPushData = currentIntent.getExtras();
            if(mPushData == null) return;
            mTicker = mPushData.getString("ticker");
            // The received ticker is overridden with a fixed one
            mTicker = "user_notification";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires mTicker to be non-null. handleIntent sets it only when the intent has extras.
     */
    private void openPushTarget() {
        if(mTicker.equals("subscription")) {
        } else if(mTicker.equals("user_notification")) {
            openNoticeDetail();
        } else if(mTicker.equals("music_expiration")) {
        } else if(mTicker.equals("auto_holiday")) {
        } else if(mTicker.equals("special_occasion")) {
        } else if(mTicker.equals("unsubscribe")) {
        }
    }

    private void openNoticeDetail() {
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_loading_msg);
        // Requests a page of up to 10 notices, but only the first one returned is opened.
        ListenApp.instance().store().getNotices(10, new IStoreResultCallback<IPagedNoticeList>() {
            @Override
            public void onComplete(StoreRequest storeRequest, StoreError storeError, IPagedNoticeList iPagedNoticeList) {
                dialog.hide();
                if (storeError == StoreError.NONE) {
                    Iterator<INotice> iterator = iPagedNoticeList.iterator();
                    // An empty list hides the dialog and leaves this transparent activity open
                    // with nothing on screen.
                    if(iterator.hasNext()) {
                        INotice e = iterator.next();
                        NoticeDetailActivity.showNotice(GcmWakeUpActivity.this, e);
                        // Finishing after the detail screen starts keeps this blank activity off
                        // the back stack.
                        finish();
                    }
                } else if (storeError == StoreError.INVALID_TOKEN) {
                    DialogTokenExpire.show(GcmWakeUpActivity.this);
                } else if (storeError == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                    ExceptionCasesActivity.suspendedCustomerException(GcmWakeUpActivity.this);
                } else if (storeError == StoreError.SUSPENDED_MSISDN) {
                    ExceptionCasesActivity.suspendedMsisdnException(GcmWakeUpActivity.this);
                } else {
                    // Any other error falls back to the generic dialog, which shows the enum name.
                    DialogGenericError.show(GcmWakeUpActivity.this, storeError.toString());
                }
            }
        });
    }
}
