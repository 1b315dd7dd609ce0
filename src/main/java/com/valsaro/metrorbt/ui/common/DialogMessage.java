/*
 * Every public show overload ends in the private show, which builds an RNAlertDialog and wraps
 * each button's listener so that the dialog is dismissed after it. The resource-id forms first
 * turn ids into text through getString, where an id of 0 becomes null. Null then decides the
 * layout: a null title is left out, a null negative text gives a single button, and a null
 * positive text falls back to OK. One-button forms default to not cancelable and two-button forms
 * are always cancelable. Any failure while building or showing is printed and dropped, so callers
 * get no signal that nothing appeared.
 */
package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

/**
 * Message dialog with one or two buttons. The int forms take string resource ids. A button's
 * dialog is dismissed after its listener has run; a null listener just dismisses it.
 *
 * One-button dialogs can be cancelled (Back, outside touch) only when asked for, since their
 * button often moves the flow on. Two-button dialogs can be cancelled, which counts as neither
 * button.
 */
public class DialogMessage {

    public static void show(Context context, int titleResId, int messageResId, int buttonResId,
                            DialogInterface.OnClickListener listener) {
        DialogMessage.show(context, titleResId, messageResId, buttonResId, listener, false);
    }

    public static void show(Context context, int titleResId, int messageResId, int buttonResId,
                            DialogInterface.OnClickListener listener, boolean cancelable) {
        // Null negative text and listener make this a one-button dialog, and there is no key
        // listener.
        DialogMessage.show(context, getString(context, titleResId), getString(context, messageResId),
                getString(context, buttonResId), listener, null, null, cancelable, null);
    }

    public static void show(Context context, int titleResId, int messageResId,
                            int positiveButtonResId, DialogInterface.OnClickListener positiveListener,
                            int negativeButtonResId, DialogInterface.OnClickListener negativeListener) {
        DialogMessage.show(context, titleResId, messageResId, positiveButtonResId, positiveListener,
                negativeButtonResId, negativeListener, null);
    }

    /**
     * The key listener sees every key event the dialog receives; when it returns false the dialog
     * handles the key itself as usual (Back cancels it).
     */
    public static void show(Context context, int titleResId, int messageResId,
                            int positiveButtonResId, DialogInterface.OnClickListener positiveListener,
                            int negativeButtonResId, DialogInterface.OnClickListener negativeListener,
                            DialogInterface.OnKeyListener keyListener) {
        // A negative id of 0 becomes null here and removes the second button, yet the dialog stays
        // cancelable. For example, ids (title, msg, ok, 0) give a single OK button, and Back still
        // closes the dialog without calling either listener.
        DialogMessage.show(context, getString(context, titleResId), getString(context, messageResId),
                getString(context, positiveButtonResId), positiveListener,
                getString(context, negativeButtonResId), negativeListener, true, keyListener);
    }

    public static void show(Context context, String title, String message, String button,
                            DialogInterface.OnClickListener listener) {
        // Same as the int one-button form without the cancelable flag: it cannot be cancelled.
        DialogMessage.show(context, title, message, button, listener, null, null, false, null);
    }

    public static void show(Context context, String title, String message,
                            String positiveButton, DialogInterface.OnClickListener positiveListener,
                            String negativeButton, DialogInterface.OnClickListener negativeListener) {
        DialogMessage.show(context, title, message, positiveButton, positiveListener,
                negativeButton, negativeListener, true, null);
    }

    /**
     * A null or empty title leaves the dialog without a title; a null negative button text means a
     * one-button dialog.
     */
    private static void show(Context context, CharSequence title, CharSequence message,
                             CharSequence positiveButton, final DialogInterface.OnClickListener positiveListener,
                             CharSequence negativeButton, final DialogInterface.OnClickListener negativeListener,
                             boolean cancelable, DialogInterface.OnKeyListener keyListener) {
        // A null context shows nothing and returns silently.
        if (context == null) {
            return;
        }

        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            // The message is set even when null. Only the title is skipped when empty.
            builder.setMessage(message);

            // Null text falls back to the common OK label, so every dialog has at least one
            // button.
            builder.setPositiveButton(positiveButton != null ? positiveButton : context.getString(R.string.common_btn_ok_title),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The caller's listener runs before dismiss, so it still sees the
                            // dialog open. Exceptions are caught here and never reach the click
                            // dispatch.
                            try {
                                if (positiveListener != null) {
                                    positiveListener.onClick(dialog, which);
                                }
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // Only null leaves out the second button. An empty string still adds a button with a
            // blank label.
            if (negativeButton != null) {
                builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (negativeListener != null) {
                                negativeListener.onClick(dialog, which);
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            builder.setCancelable(cancelable);

            RNAlertDialog alertDialog = builder.createDialog();
            // Outside-touch cancelling follows the same flag as Back, so the two always agree.
            alertDialog.setCanceledOnTouchOutside(cancelable);
            // Without a key listener the dialog keeps the default key handling.
            if (keyListener != null) {
                alertDialog.setOnKeyListener(keyListener);
            }
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id 0 stands for "no text" and returns null, which later means no title, no negative button,
     * or the OK label. Any nonzero id is resolved through the context.
     */
    private static String getString(Context context, int resId) {
        return resId == 0 ? null : context.getString(resId);
    }

}
