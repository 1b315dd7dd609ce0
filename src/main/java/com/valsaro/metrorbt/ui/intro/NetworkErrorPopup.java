/*
 * Shows a network-failure alert that can only be closed by choosing to open Wi-Fi settings,
 * choosing to exit the app, or cancelling with back. Each handler dismisses the dialog itself, and
 * the exit choice also calls the app-level finish.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

public class NetworkErrorPopup {
    public static void show(final Context context) {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
        builder.setTitle(R.string.error_network_failure_title);
        builder.setMessage(R.string.error_network_failure_msg);
        // Settings are opened before the dialog is dismissed, so the dialog is still up when the
        // settings screen is launched.
        builder.setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showNetworkSetting(context);
                dialogInterface.dismiss();
            }
        });
        // Dismisses first, then calls the app-level finish on ListenApp.
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                ListenApp.instance().finish();
            }
        });
        // Cancelling, for example with back, only dismisses and neither exits nor opens settings.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        RNAlertDialog dialog = builder.createDialog();
        // Touches outside the dialog do not close it, so the user must pick a button or cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void showNetworkSetting(Context context) {
        // Launches the system Wi-Fi settings page from the given context.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(intent);
    }
}
