package com.valsaro.metrorbt.ui.zendesk;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.network.Retryable;
import com.zendesk.sdk.network.SubmissionListener;
import com.zendesk.sdk.util.NetworkUtils;
import com.zendesk.service.ErrorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hosts ContactUsWithZdFragment, the Zendesk ticket form opened from the help screen with request
 * code 1111. A completed submission finishes with RESULT_OK, which makes the help screen open the
 * request list and show the success toast; leaving any other way gives RESULT_CANCELED.
 *
 * The fragment puts its send and attachment buttons in the options menu, so this screen uses the
 * window's action bar (its theme must have one) with an up button instead of the app's own title
 * bar. As the Retryable host it shows the fragment's retry prompts, and it tells the fragment when
 * the network comes and goes.
 */
public class ContactUsWithZdActivity extends BaseFragmentActivity implements Retryable {
    private static final String LOG_TAG = ContactUsWithZdActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = "ContactUsWithZdFragment";

    private ContactUsWithZdFragment mContactFragment;

    private ViewGroup mRetryView;
    private TextView mTvRetryMessage;
    private Button mBtnRetry;
    private TextView mTvNetworkUnavailable;

    private BroadcastReceiver mNetworkReceiver;
    /**
     * Last known connectivity. The fragment is only told about changes, so the sticky broadcast
     * that arrives on registration does not restart its settings load.
     */
    private boolean mIsNetworkConnected;

    /**
     * Fixed request details passed to the fragment. Phone number, plan and account ids travel in
     * the custom fields set by HelpActivity, so only device and app details are added here.
     */
    private class ContactUsFeedbackConfiguration implements ZendeskFeedbackConfiguration {
        @Override public List<String> getTags() {
            List<String> tags = new ArrayList<>();
            tags.add("android");
            tags.add("contact_us");
            return tags;
        }

        @Override public String getAdditionalInfo() {
            return String.format(Locale.US, "App version: %s, Android %s (API %d), Device: %s %s",
                    getAppVersionName(), Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                    Build.MANUFACTURER, Build.MODEL);
        }

        @Override public String getRequestSubject() {
            return getString(R.string.contact_us_zendesk_request_subject);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();

        setContentView(R.layout.activity_contact_us_with_zd);
        initTitleBar();
        initRetryView();

        if (!initContactFragment()) {
            // Without a form there is nothing to show.
            finish();
            return;
        }

        GAUtils.sendEventToGA(this, "General", "Help", "ContactUsZendesk", null, null);
    }

    private void initTitleBar() {
        setTitle(R.string.contact_us_title);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initRetryView() {
        mRetryView = (ViewGroup) findViewById(R.id.llContactUsRetry);
        mTvRetryMessage = (TextView) findViewById(R.id.tvContactUsRetryMessage);
        mBtnRetry = (Button) findViewById(R.id.btnContactUsRetry);
        mTvNetworkUnavailable = (TextView) findViewById(R.id.tvContactUsNetworkUnavailable);
        mTvNetworkUnavailable.setText(R.string.contact_us_network_unavailable_msg);

        mRetryView.setVisibility(View.GONE);
        mTvNetworkUnavailable.setVisibility(View.GONE);
    }

    /**
     * The fragment retains its instance, so after a configuration change the one already in the
     * fragment manager is reused rather than replaced; its pending uploads stay with it.
     */
    private boolean initContactFragment() {
        Fragment existing = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (existing instanceof ContactUsWithZdFragment) {
            mContactFragment = (ContactUsWithZdFragment) existing;
        } else {
            mContactFragment = ContactUsWithZdFragment.newInstance(new ContactUsFeedbackConfiguration());
            if (mContactFragment == null) {
                Logger.e(LOG_TAG, "Cannot create the contact fragment");
                return false;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flContactUsFragmentContainer, mContactFragment, FRAGMENT_TAG)
                    .commit();
        }

        mContactFragment.setFeedbackListener(new SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
                // A new attempt replaces any earlier retry prompt.
                onRetryUnavailable();
            }

            @Override
            public void onSubmissionCompleted() {
                GAUtils.sendEventToGA(ContactUsWithZdActivity.this, "General", "Help", "ContactUsSubmit", null, null);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onSubmissionError(ErrorResponse errorResponse) {
                // The fragment re-enables its form and offers a retry through onRetryAvailable.
                Logger.e(LOG_TAG, "Submission failed: " + (errorResponse == null ? "" : errorResponse.getReason()));
            }
        });

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerNetworkReceiver();
    }

    @Override
    protected void onPause() {
        unregisterNetworkReceiver();

        // Attachments uploaded for a ticket that is never sent are removed when the screen goes
        // away for good.
        if (isFinishing() && mContactFragment != null) {
            mContactFragment.deleteUnusedAttachmentsBeforeShutdown();
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /*
     * Retryable
     */

    @Override
    public void onRetryAvailable(String message, final View.OnClickListener retryListener) {
        if (mRetryView == null) {
            return;
        }

        mTvRetryMessage.setText(message);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRetryView.setVisibility(View.GONE);
                if (retryListener != null) {
                    retryListener.onClick(v);
                }
            }
        });
        mRetryView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRetryUnavailable() {
        if (mRetryView == null) {
            return;
        }

        mBtnRetry.setOnClickListener(null);
        mRetryView.setVisibility(View.GONE);
    }

    /*
     * Network state
     */

    private void registerNetworkReceiver() {
        mIsNetworkConnected = NetworkUtils.isConnected(this);
        updateNetworkView(mIsNetworkConnected);

        if (mNetworkReceiver == null) {
            mNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onNetworkStateChanged(NetworkUtils.isConnected(context));
                }
            };
        }
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkReceiver() {
        if (mNetworkReceiver == null) {
            return;
        }

        try {
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mNetworkReceiver = null;
    }

    private void onNetworkStateChanged(boolean isConnected) {
        if (isConnected == mIsNetworkConnected) {
            return;
        }
        mIsNetworkConnected = isConnected;
        updateNetworkView(isConnected);

        if (mContactFragment == null || !mContactFragment.isAdded()) {
            return;
        }

        // The fragment's views exist only when an identity was stored; its handlers then touch
        // them, so a failure here is printed rather than closing the screen.
        try {
            if (isConnected) {
                mContactFragment.onNetworkAvailable();
            } else {
                mContactFragment.onNetworkUnavailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateNetworkView(boolean isConnected) {
        if (mTvNetworkUnavailable != null) {
            mTvNetworkUnavailable.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        }
    }

    private String getAppVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
