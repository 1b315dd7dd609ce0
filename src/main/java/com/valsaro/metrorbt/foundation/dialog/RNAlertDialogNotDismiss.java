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
        public RNAlertDialogNotDismiss createDialog() {
            RNAlertDialogNotDismiss dialog = new RNAlertDialogNotDismiss(mContext);
            apply(dialog);

            dialog.mPositiveListener = mPositiveButtonText != null ? mPositiveButtonListener : null;
            dialog.mNegativeListener = mNegativeButtonText != null ? mNegativeButtonListener : null;

            return dialog;
        }
    }
}
