package com.valsaro.metrorbt.foundation.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base of the app's fragment-hosting activities. Each instance is listed in Activities from
 * onCreate to onDestroy, so ListenApp.finish() can close every open screen through
 * Activities.closeAll(). While a screen is in front it shows ListenApp's unread-reply notice, as
 * BaseActivity does.
 */
public class BaseFragmentActivity extends FragmentActivity implements IBaseActivity {

    private BroadcastReceiver mNewMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activities.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mNewMessageReceiver = BaseActivity.registerNewMessageReceiver(this);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewMessageReceiver);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Activities.remove(this);

        super.onDestroy();
    }

    /**
     * Finishes the screen when the app has not finished its initialization (for example when the
     * process was recreated straight into this screen); see BaseActivity.
     */
    @Override
    public void finishIfListenAppNotInitialized() {
        if (!BaseActivity.isListenAppInitialized()) {
            finish();
        }
    }

    @Override
    public void close() {
        finish();
    }
}
