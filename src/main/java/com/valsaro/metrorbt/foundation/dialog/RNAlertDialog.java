/*
 * Collects dialog settings in a Builder and copies them onto a new RNAlertDialog. Each setter only
 * stores a value and returns the Builder for chaining; createDialog constructs the dialog and runs
 * apply, and show() adds a call to dialog.show(). apply skips settings left at null, so for those
 * the dialog keeps AlertDialog's own defaults, while cancelable is always applied.
 * RNAlertDialogNotDismiss.Builder reuses the stored fields: it overrides createDialog and reads
 * the button texts and listeners after apply.
 */
package com.valsaro.metrorbt.foundation.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The app's alert dialog. It is an AlertDialog, so setTitle, setMessage, setView and the button
 * setters also work on an instance; the nested Builder collects the same settings and creates the
 * dialog with createDialog() or show(). Every button dismisses the dialog after its listener has
 * run (see RNAlertDialogNotDismiss for buttons that leave that to the listener).
 */
public class RNAlertDialog extends AlertDialog {

    /**
     * Protected: outside this package and its subclasses, instances come from
     * Builder.createDialog.
     */
    protected RNAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        /**
         * Used both to construct the dialog and to resolve resource ids in the int setters, so ids
         * are looked up when the setter is called, not in createDialog.
         */
        protected final Context mContext;

        protected CharSequence mTitle;
        protected CharSequence mMessage;

        protected View mView;
        /**
         * Chooses which AlertDialog.setView overload apply calls; the one-argument setView resets
         * it to false, so a later call drops spacing given earlier.
         */
        protected boolean mViewSpacingSpecified = false;
        protected int mViewSpacingLeft;
        protected int mViewSpacingTop;
        protected int mViewSpacingRight;
        protected int mViewSpacingBottom;

        /**
         * A button is added only when its text is non-null, so a listener stored without text is
         * never used, while text with a null listener is passed on with a null listener.
         */
        protected CharSequence mPositiveButtonText;
        protected DialogInterface.OnClickListener mPositiveButtonListener;
        protected CharSequence mNegativeButtonText;
        protected DialogInterface.OnClickListener mNegativeButtonListener;

        /**
         * Unlike the other settings, this is applied on every createDialog, so the dialog is
         * cancelable unless setCancelable(false) was called.
         */
        protected boolean mCancelable = true;
        protected DialogInterface.OnCancelListener mOnCancelListener;
        protected DialogInterface.OnDismissListener mOnDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            // getText keeps any styling in the resource string; an id missing from mContext's
            // resources makes getText throw here, at call time.
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            mViewSpacingSpecified = false;
            return this;
        }

        /**
         * The view with the given spacing (pixels) around it.
         */
        public Builder setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
            mView = view;
            mViewSpacingSpecified = true;
            mViewSpacingLeft = viewSpacingLeft;
            mViewSpacingTop = viewSpacingTop;
            mViewSpacingRight = viewSpacingRight;
            mViewSpacingBottom = viewSpacingBottom;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            // Resolves the text now and delegates, so a later setPositiveButton call with either
            // overload replaces both the text and the listener.
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeButtonText = text;
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        /**
         * Creates the dialog without showing it. Each call creates a new dialog.
         */
        public RNAlertDialog createDialog() {
            // A new dialog is built on each call, so the Builder can be reused, but the same View
            // object stored by setView is handed to each dialog.
            RNAlertDialog dialog = new RNAlertDialog(mContext);
            apply(dialog);
            return dialog;
        }

        /**
         * Creates the dialog and shows it.
         */
        public RNAlertDialog show() {
            // Goes through createDialog, so a subclass override such as
            // RNAlertDialogNotDismiss.Builder's also decides which dialog is shown and returned.
            RNAlertDialog dialog = createDialog();
            dialog.show();
            return dialog;
        }

        /**
         * Copies the collected settings into the dialog.
         */
        protected void apply(RNAlertDialog dialog) {
            // The null checks leave AlertDialog's defaults in place for unset values instead of
            // clearing them.
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mView != null) {
                if (mViewSpacingSpecified) {
                    dialog.setView(mView, mViewSpacingLeft, mViewSpacingTop, mViewSpacingRight, mViewSpacingBottom);
                } else {
                    dialog.setView(mView);
                }
            }
            if (mPositiveButtonText != null) {
                // BUTTON_POSITIVE and BUTTON_NEGATIVE come from DialogInterface through
                // AlertDialog.
                dialog.setButton(BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonListener);
            }
            if (mNegativeButtonText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeButtonText, mNegativeButtonListener);
            }

            dialog.setCancelable(mCancelable);
            if (mOnCancelListener != null) {
                dialog.setOnCancelListener(mOnCancelListener);
            }
            if (mOnDismissListener != null) {
                dialog.setOnDismissListener(mOnDismissListener);
            }
        }
    }
}
