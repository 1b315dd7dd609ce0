package com.valsaro.metrorbt.ui.common;

import android.os.Bundle;

import com.valsaro.metrorbt.foundation.activity.BaseActivity;

/**
 * Host screen for the token-expire dialog, for callers without an activity of their own on screen
 * (services, the application context) and for screens that open it directly. It has no content of
 * its own (meant for a translucent theme) and finishes when OK is pressed, or at once when the
 * dialog is already showing on another screen.
 */
public class DialogTokenExpireActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!DialogTokenExpire.showDialog(this, true)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A re-created instance (e.g. after rotation) shows the dialog again in onCreate.
        DialogTokenExpire.dismissDialog(this);
        super.onDestroy();
    }

}
