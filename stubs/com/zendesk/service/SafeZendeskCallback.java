// Stand-in for the Zendesk SDK 1.x class com.zendesk.service.SafeZendeskCallback: only the members this app calls.
package com.zendesk.service;

/**
 * Wraps a callback so it can be cancelled: once {@link #cancel()} ran, results are dropped and
 * the wrapped callback is released.
 */
public class SafeZendeskCallback<T> extends ZendeskCallback<T> {

    private volatile boolean mCancelled;
    private ZendeskCallback<T> mCallback;

    public SafeZendeskCallback(ZendeskCallback<T> callback) {
        mCallback = callback;
    }

    public static <T> SafeZendeskCallback<T> from(ZendeskCallback<T> callback) {
        return new SafeZendeskCallback<>(callback);
    }

    @Override
    public void onSuccess(T result) {
        final ZendeskCallback<T> callback = mCallback;
        if (!mCancelled && callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    public void onError(ErrorResponse error) {
        final ZendeskCallback<T> callback = mCallback;
        if (!mCancelled && callback != null) {
            callback.onError(error);
        }
    }

    public void cancel() {
        mCancelled = true;
        mCallback = null;
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
