/*
 * Shows a screen telling the user they cannot go on, with one button that opens the store listing
 * for a fixed package and then ends the app. Leaving the screen with Back also ends the app
 * through ListenApp, so both exits close the whole application rather than returning to an earlier
 * screen.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;

public class AuthNotSupportedUserActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_not_supported_user);
        initGoToAppStoreBtn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * If the activity fails to start, any exception is only logged, and the caller gets no signal.
     */
    public static void show(Context context) {
        try {
            Intent intent = new Intent(context, AuthNotSupportedUserActivity.class);
            context.startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The normal back handling closes this activity first, and then the whole app is ended.
        ListenApp.instance().finish();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Go to app store button
    private static void openMarketActivity(Context context) {
        // With a null context nothing happens: the store is not opened and the app is not
        // finished.
        if(context == null){
            return;
        }

        // If no app handles the market: URI, the store is not opened but the app is still finished.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.valsaro.callertunes")));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        ListenApp.instance().finish();
    }

    private void initGoToAppStoreBtn() {
        // The view is cast to ViewGroup, so the layout element with this id must be a ViewGroup or
        // the cast throws ClassCastException.
        ViewGroup btn = (ViewGroup) findViewById(R.id.btn_go_to_app_store);
        btn.setOnClickListener(new View.OnClickListener() {
            //go_to_app_store
            @Override
            public void onClick(View v) {
                openMarketActivity(AuthNotSupportedUserActivity.this);
            }
        });
    }
    ////////////////////////////////////////////////////////////////////////////
}
