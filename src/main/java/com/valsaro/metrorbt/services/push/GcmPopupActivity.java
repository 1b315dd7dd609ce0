package com.valsaro.metrorbt.services.push;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.sub.ListenAccountActivity;
import com.valsaro.metrorbt.ui.sub.MyLibraryActivity;

/**
 * Popup for a push message. The app is started first; only then is the dialog text and button set
 * chosen from the intent extras by the ticker value.
 */
public class GcmPopupActivity extends BaseActivity {
    private Bundle mPushData;
    private String mTicker = null;

    private ViewGroup mRootView;
    private TextView mTitle;
    private TextView mMessage;
    private Button mBtnLeftGray;
    private Button mBtnRightTeal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            initContentView();
            // The progress dialog stays up until the app start callback runs, and is hidden on
            // both outcomes.
            final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
            ListenApp.instance().start(new IStarterCallback() {

                @Override
                public void onComplete(boolean success) {
                    try {
                        dialog.hide();
                        // If the app could not start, SplashActivity is opened and the popup views
                        // are never filled in.
                        if(success == false) {
                            Intent i = new Intent(GcmPopupActivity.this, SplashActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            // handleIntent must run first, because initMessageAndButtonEvent reads
                            // the mTicker and mPushData it sets.
                            handleIntent();
                            initMessageAndButtonEvent();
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
            // requestWindowFeature only works before content is set and throws afterwards, so it
            // stays ahead of setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            final Window window = getWindow();
            if(window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
            // The popup layout is inflated into the default root view, so the findViewById calls
            // below search both layouts.
            getLayoutInflater().inflate(R.layout.layout_gcm_popup, mRootView);
            setContentView(mRootView);

            mTitle = (TextView) mRootView.findViewById(R.id.tvTitle);
            mMessage = (TextView) mRootView.findViewById(R.id.tvMessage);
            mBtnLeftGray = (Button) mRootView.findViewById(R.id.btnLeftGray);
            mBtnRightTeal = (Button) mRootView.findViewById(R.id.btnRightTeal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void handleIntent() {
        final Intent currentIntent = this.getIntent();
        mPushData = currentIntent.getExtras();
        // With no extras, mTicker stays null and initMessageAndButtonEvent leaves the popup empty.
        if(mPushData == null) return;
        mTicker = mPushData.getString("ticker");
    }

    private void initMessageAndButtonEvent() {
        // A null or unrecognised ticker leaves the views as inflated, with no text and no click
        // listeners.
        if(mTicker == null) return;
        if(mTicker.equals("subscription")) {
            recvSubscription();
        } else if(mTicker.equals("user_notification")) {
            recvUserNotification();
        } else if(mTicker.equals("music_expiration")) {
            recvMusicExpiration();
        } else if(mTicker.equals("unsubscribe")) {
            recvUnsubscribe();
        }
    }

    private void recvSubscription() {

        Boolean success = true;

        if(success) {
            mTitle.setText(R.string.msg_title_subscription_success);
            mMessage.setText(R.string.msg_subscription_success);
            mBtnLeftGray.setText(R.string.common_btn_ok_title);
            mBtnLeftGray.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mBtnRightTeal.setVisibility(View.GONE);
        } else {
            mTitle.setText(R.string.msg_title_subscription_failure);
            mMessage.setText(R.string.msg_subscription_failure);
            mBtnLeftGray.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mBtnRightTeal.setVisibility(View.GONE);
        }
    }

    private void recvUserNotification() {
        mTitle.setText(R.string.msg_title_user_notification);
        // If the "message" extra is absent, getString returns null and the TextView shows empty
        // text.
        mMessage.setText(mPushData.getString("message"));
        mBtnLeftGray.setText(R.string.common_btn_ok_title);
        mBtnLeftGray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtnRightTeal.setVisibility(View.GONE);
    }

    private void recvMusicExpiration() {
        // For this ticker the "title" extra carries the playlist and "message" carries the
        // station.
        final String playlist = mPushData.getString("title");
        final String station = mPushData.getString("message");

        String message = getString(R.string.msg_music_expiration);
        // The resource must take three placeholders in this order: period, playlist, station. For
        // example, ("1 week", playlist, station) fills them in turn.
        message = String.format(message, "1 week", playlist, station);

        mTitle.setText(R.string.msg_title_music_expiration);
        mMessage.setText(message);

        mBtnLeftGray.setText(R.string.common_btn_close_title);
        mBtnLeftGray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtnRightTeal.setText(R.string.common_btn_detail_title);
        mBtnRightTeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is finished so that Back from the library does not return to it.
                // finish only takes effect after this handler returns, so the start below still
                // runs.
                finish();
                Intent i = new Intent(GcmPopupActivity.this, MyLibraryActivity.class);
                startActivity(i);
            }
        });
    }

    private void recvUnsubscribe() {
        String message = getString(R.string.msg_unsubscribe);
        // The resource must take exactly one placeholder, filled here with the period text.
        message = String.format(message, "1 week");

        mTitle.setText(R.string.msg_title_unsubscribe);
        mMessage.setText(message);

        mBtnLeftGray.setText(R.string.common_btn_close_title);
        mBtnLeftGray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtnRightTeal.setText(R.string.common_btn_detail_title);
        mBtnRightTeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // mRootView's context is this activity, so the account screen is launched from it.
                ListenAccountActivity.viewAccount(mRootView.getContext());
            }
        });
    }
}
