// Stand-in for the Zendesk SDK 1.x class com.zendesk.service.ErrorResponseAdapter: only the members this app calls.
package com.zendesk.service;

/**
 * An ErrorResponse built locally from a reason, with no HTTP response behind it.
 */
public class ErrorResponseAdapter implements ErrorResponse {

    /** Status reported when no HTTP response exists. */
    public static final int NO_STATUS = -1;

    private final String mReason;
    private final int mStatus;
    private final boolean mNetworkError;

    public ErrorResponseAdapter(String reason) {
        this(reason, NO_STATUS, false);
    }

    public ErrorResponseAdapter(String reason, int status, boolean networkError) {
        mReason = reason;
        mStatus = status;
        mNetworkError = networkError;
    }

    /** An error for a call that could not reach the service. */
    public static ErrorResponseAdapter networkError(String reason) {
        return new ErrorResponseAdapter(reason, NO_STATUS, true);
    }

    @Override
    public boolean isNetworkError() {
        return mNetworkError;
    }

    @Override
    public String getReason() {
        return mReason;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "ErrorResponse{reason=" + mReason + ", status=" + mStatus
                + ", networkError=" + mNetworkError + "}";
    }
}
