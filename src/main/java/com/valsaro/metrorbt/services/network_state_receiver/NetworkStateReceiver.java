/*
 * Starts the app when a connectivity broadcast arrives and the device is online. Broadcasts are
 * ignored while there is no network or once ListenApp reports itself initialized; otherwise
 * ListenApp.start runs with a callback that only logs whether startup succeeded.
 */
package com.valsaro.metrorbt.services.network_state_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.foundation.network.NetworkUtil;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.e(TAG, "onReceive()");
        if (false == NetworkUtil.isNetworkConnected(context)) {
            Log.e(TAG, "onReceive() network is not connected...");
            return;
        }

        // Connectivity broadcasts can repeat, so this check keeps start from running again once
        // the app is already up.
        if (ListenApp.instance().isInitialized()) {
            Log.e(TAG, "onReceive() already initialized...");
            return;
        }

        Log.e(TAG, "onReceive() network is connected!! starting Listen...");
        ListenApp.instance().start(new IStarterCallback() {
            @Override
            public void onComplete(boolean started) {
                Log.e(TAG, "onReceive() Listen initialization is completed...");
                Log.e(TAG, "onReceive() Listen is [" + (started ? "STARTED" : "NOT STARTED") + "]");
            }
        });
    }
}
