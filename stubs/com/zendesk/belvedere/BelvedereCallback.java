// Stand-in for the Belvedere library (Zendesk file picker) class com.zendesk.belvedere.BelvedereCallback: only the members this app calls.
package com.zendesk.belvedere;

/**
 * Receives the picked files. After {@link #cancel()} nothing is delivered any more.
 */
public abstract class BelvedereCallback<T> {

    private volatile boolean mCanceled;

    public abstract void success(T result);

    /** Called by Belvedere; passes the result on unless the callback was cancelled. */
    public void internalSuccess(T result) {
        if (!mCanceled) {
            success(result);
        }
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
