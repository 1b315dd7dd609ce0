package com.valsaro.metrorbt.ui.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

/**
 * Update notices. The forced one (the server rejected this app version) only offers the store
 * page and then finishes the app; the recommended one (a newer build exists) can be put off.
 */
public class DialogUpdateApp {

    private static final String MARKET_URL = "market://details?id=";
    private static final String WEB_STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Not cancelable: the only way on is the store page, after which the app finishes, since this
     * version can no longer be used.
     */
    public static void forceUpdate(final Activity activity) {
        if (activity == null) {
            return;
        }

        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(activity);
            builder.setTitle(R.string.update_app_popup_title);
            builder.setMessage(R.string.update_app_popup_force_update_msg);

            builder.setPositiveButton(R.string.update_app_popup_btn_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        openStorePage(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ListenApp.instance().finish();
                }
            });

            builder.setCancelable(false);

            RNAlertDialog alertDialog = builder.createDialog();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "Update" opens the store page, "Later" (or Back) just closes the notice. Either way the
     * notice counts as seen: onNoticed runs once the dialog is dismissed.
     */
    public static void recommendedUpdate(final Activity activity, final Runnable onNoticed) {
        if (activity == null) {
            return;
        }

        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(activity);
            builder.setTitle(R.string.update_app_popup_title);
            builder.setMessage(R.string.update_app_popup_recommended_update_msg);

            builder.setPositiveButton(R.string.update_app_popup_btn_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        openStorePage(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.setNegativeButton(R.string.update_app_popup_btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (onNoticed != null) {
                        onNoticed.run();
                    }
                }
            });

            builder.setCancelable(true);

            RNAlertDialog alertDialog = builder.createDialog();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This app's page in the store app, or in the browser when no store app is installed.
     */
    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE_URL + packageName)));
        }
    }

}
