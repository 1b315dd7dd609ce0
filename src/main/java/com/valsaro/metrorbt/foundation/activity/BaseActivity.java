package com.valsaro.metrorbt.foundation.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsaro.metrorbt.IListenApp;
import com.valsaro.metrorbt.ListenApp;

/**
 * Base of the app's plain activities. Each instance is listed in Activities from onCreate to
 * onDestroy, so ListenApp.finish() can close every open screen through Activities.closeAll().
 * While a screen is in front it shows ListenApp's notice of an unread reply to a support request.
 */
public class BaseActivity extends Activity implements IBaseActivity {

    private BroadcastReceiver mNewMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activities.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mNewMessageReceiver = registerNewMessageReceiver(this);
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
     * Screens behind the splash screen need the data the initializer loads. When the process was
     * recreated straight into such a screen (or the app instance is missing), the screen finishes
     * instead of working on empty managers.
     */
    @Override
    public void finishIfListenAppNotInitialized() {
        if (!isListenAppInitialized()) {
            finish();
        }
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * False when there is no app instance, when its initializer is missing, or when the
     * initialization has not finished.
     */
    static boolean isListenAppInitialized() {
        try {
            IListenApp app = ListenApp.instance();
            return app != null && app.isInitialized();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /** Lets the screen in front show ListenApp's unread-reply dialog when the polling finds a reply. */
    static BroadcastReceiver registerNewMessageReceiver(final Activity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ListenApp.instance().showHaveNewMessageDialog(activity);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
                new IntentFilter(ListenApp.ACTION_SHOW_NEW_MESSAGE_FOR_TICKET));
        return receiver;
    }
}
