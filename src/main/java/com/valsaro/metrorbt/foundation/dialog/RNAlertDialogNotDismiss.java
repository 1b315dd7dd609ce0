package com.valsaro.metrorbt.foundation.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * An RNAlertDialog whose buttons do not dismiss it by themselves: a button with a listener only
 * calls that listener, which calls dismiss() when the input is accepted (for example a form that
 * stays open until its fields are valid). A button given without a listener still dismisses.
 */
public class RNAlertDialogNotDismiss extends RNAlertDialog {

    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnClickListener mNeutralListener;

    protected RNAlertDialogNotDismiss(Context context) {
        super(context);
    }

    /**
     * The buttons exist once AlertDialog.onCreate has built the content, so their click handling
     * is replaced here, before the dialog is first shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keepOpenOnClick(BUTTON_POSITIVE, mPositiveListener);
        keepOpenOnClick(BUTTON_NEGATIVE, mNegativeListener);
        keepOpenOnClick(BUTTON_NEUTRAL, mNeutralListener);
    }

    private void keepOpenOnClick(final int which, final DialogInterface.OnClickListener listener) {
        if (listener == null) {
            return;
        }

        Button button = getButton(which);
        if (button == null) {
            return;
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(RNAlertDialogNotDismiss.this, which);
            }
        });
    }

    public static class Builder extends RNAlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(int titleId) {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public Builder setTitle(CharSequence title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public Builder setMessage(int messageId) {
            super.setMessage(messageId);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setView(View view) {
            super.setView(view);
            return this;
        }

        @Override
        public Builder setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
            super.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(text, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            return this;
        }

        @Override
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNeutralButton(textId, listener);
            return this;
        }

        @Override
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setNeutralButton(text, listener);
            return this;
        }

        @Override
        public Builder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            return this;
        }

        @Override
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            super.setOnCancelListener(listener);
            return this;
        }

        @Override
        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            super.setOnDismissListener(listener);
            return this;
        }

        @Override
        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            super.setOnKeyListener(listener);
            return this;
        }

        @Override
        public RNAlertDialogNotDismiss createDialog() {
            RNAlertDialogNotDismiss dialog = new RNAlertDialogNotDismiss(mContext);
            apply(dialog);

            dialog.mPositiveListener = mPositiveButtonText != null ? mPositiveButtonListener : null;
            dialog.mNegativeListener = mNegativeButtonText != null ? mNegativeButtonListener : null;
            dialog.mNeutralListener = mNeutralButtonText != null ? mNeutralButtonListener : null;

            return dialog;
        }

        @Override
        public RNAlertDialogNotDismiss show() {
            RNAlertDialogNotDismiss dialog = createDialog();
            dialog.show();
            return dialog;
        }
    }
}
