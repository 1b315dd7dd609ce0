package com.valsaro.metrorbt.foundation.activity;

import android.app.Activity;
import android.os.Bundle;

import com.valsaro.metrorbt.IListenApp;
import com.valsaro.metrorbt.ListenApp;

/**
 * Base of the app's plain activities. Each instance is listed in Activities from onCreate to
 * onDestroy, so ListenApp.finish() can close every open screen through Activities.closeAll().
 */
public class BaseActivity extends Activity implements IBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activities.add(this);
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
}
