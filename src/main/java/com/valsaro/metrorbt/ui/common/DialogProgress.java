package com.valsaro.metrorbt.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valsaro.metrorbt.R;

/**
 * Spinner dialog with a one-line message, shown while a request runs. Without a cancel listener it
 * cannot be cancelled by the user: only the caller's hide() or dismiss() closes it.
 */
public class DialogProgress extends Dialog {

    private final Context mContext;
    private TextView mTvMessage;
    private ProgressBar mProgressBar;

    public DialogProgress(Context context) {
        super(context, R.style.SimplePopupDialog);
        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        setContentView(R.layout.dialog_progress);

        mTvMessage = (TextView) findViewById(R.id.tvMessage);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setIndeterminate(true);
    }

    public static DialogProgress createDialogWithMessage(Context context, int messageResId) {
        return DialogProgress.createDialogWithMessage(context, messageResId, null);
    }

    /**
     * With a cancel listener the dialog can be cancelled with Back (not by touching outside), and
     * the listener runs then; without one it cannot be cancelled.
     */
    public static DialogProgress createDialogWithMessage(Context context, int messageResId, DialogInterface.OnCancelListener onCancelListener) {
        DialogProgress dialog = new DialogProgress(context);
        dialog.setMessage(messageResId);

        if (onCancelListener != null) {
            dialog.setCancelable(true);
            dialog.setOnCancelListener(onCancelListener);
        } else {
            dialog.setCancelable(false);
        }
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public static DialogProgress createAndShowDialogWithMessage(Context context, int messageResId) {
        DialogProgress dialog = DialogProgress.createDialogWithMessage(context, messageResId);
        dialog.show();
        return dialog;
    }

    /**
     * A resource id of 0 hides the message line.
     */
    public void setMessage(int messageResId) {
        if (messageResId == 0) {
            setMessage(null);
        } else {
            setMessage(mContext.getString(messageResId));
        }
    }

    public void setMessage(CharSequence message) {
        if (message == null || message.length() == 0) {
            mTvMessage.setText("");
            mTvMessage.setVisibility(View.GONE);
        } else {
            mTvMessage.setText(message);
            mTvMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the owning activity is already finishing or the window can no longer be
     * added (for example a context without a window token), since the caller only waits on its own
     * request and later calls hide() anyway.
     */
    @Override
    public void show() {
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }

        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers hide the indicator when their request completes and may show() it again for a
     * following request. It is taken off the window completely, so that an activity finishing
     * after the request does not leak the window; show() adds it back.
     */
    @Override
    public void hide() {
        dismiss();
    }

    /**
     * Safe to call when not showing, or after the owning activity's window is gone.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // The window was already removed together with its activity.
            e.printStackTrace();
        }
    }

}
