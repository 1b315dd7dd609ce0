package com.valsaro.metrorbt.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;

import com.valsaro.metrorbt.IListenApp;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

import java.lang.ref.WeakReference;

/**
 * Tells the user that the sign-in has expired. Its only button signs the user out (access token
 * and personal data removed) and restarts the app at the splash screen, where sign-in starts
 * again.
 */
public class DialogTokenExpire {

    /**
     * Several requests can fail with an expired token at the same time; only the first one shows
     * the dialog. Both are cleared when the dialog is dismissed.
     */
    private static RNAlertDialog sDialog = null;
    private static WeakReference<Activity> sOwner = null;

    /**
     * An activity context shows the dialog on that activity. Any other context (a service, the
     * application) opens DialogTokenExpireActivity in a new task while the app is in the
     * foreground; in the background the cache is cleared and the app is finished without a dialog.
     */
    public static void show(Context context) {
        if (context == null) {
            return;
        }

        try {
            Activity activity = findActivity(context);
            if (activity != null && !activity.isFinishing()) {
                DialogTokenExpire.showDialog(activity, false);
                return;
            }

            if (isDialogShowing()) {
                return;
            }

            if (UiUtils.isAppOnForeground(context)) {
                Intent intent = new Intent(context, DialogTokenExpireActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                ListenApp.instance().removeCache();
                ListenApp.instance().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity behind the context, also through wrappers such as a themed view context; null
     * for the application or a service.
     */
    private static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    /**
     * Shows the dialog on the given activity. Returns false when one is already showing. With
     * finishActivity the activity is finished when OK is pressed (DialogTokenExpireActivity has
     * nothing else to show).
     */
    static boolean showDialog(final Activity activity, final boolean finishActivity) {
        if (isDialogShowing()) {
            return false;
        }

        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(activity);
            builder.setTitle(R.string.token_expire_popup_title);
            builder.setMessage(R.string.token_expire_popup_msg);

            builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        if (finishActivity) {
                            activity.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    DialogTokenExpire.signOutAndRestart(activity);
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialog == sDialog) {
                        sDialog = null;
                        sOwner = null;
                    }
                }
            });

            // The expired token cannot be used any further, so the dialog only closes through OK.
            builder.setCancelable(false);

            RNAlertDialog alertDialog = builder.createDialog();
            alertDialog.setCanceledOnTouchOutside(false);
            sDialog = alertDialog;
            sOwner = new WeakReference<Activity>(activity);
            alertDialog.show();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            sDialog = null;
            sOwner = null;
            return false;
        }
    }

    /**
     * Dismisses the dialog if the given activity shows it; for an activity being destroyed, so the
     * dialog's window does not outlive it.
     */
    static void dismissDialog(Activity activity) {
        try {
            if (sDialog != null && sOwner != null && sOwner.get() == activity) {
                sDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sOwner != null && sOwner.get() == activity) {
            sDialog = null;
            sOwner = null;
        }
    }

    /**
     * A dialog counts as showing only while its activity is still alive; one whose activity went
     * away without dismissing it no longer blocks a new one.
     */
    private static boolean isDialogShowing() {
        if (sDialog == null || sOwner == null) {
            return false;
        }
        Activity owner = sOwner.get();
        if (owner == null || owner.isFinishing() || owner.isDestroyed()) {
            return false;
        }
        return sDialog.isShowing();
    }

    /**
     * Removes the token and personal data, clears the ongoing notification and logs the widgets
     * out, then restarts at the splash screen (the process ends here).
     */
    static void signOutAndRestart(Context context) {
        IListenApp app = ListenApp.instance();

        app.removeCache();
        NotificationOnGoing.cancel();
        ListenApp.logoutAppWidget(context.getApplicationContext());

        if (app instanceof ListenApp) {
            ((ListenApp) app).restart();
        } else {
            app.finish();
        }
    }

}
