// Stand-in for the in-app billing helper's result class (Play In-app Billing v3 helper, IabResult): only the members this app calls.
package com.valsaro.metrorbt.util;

/**
 * The outcome of a billing operation: a response code (0 is success) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        String description = IabHelper.getResponseDesc(response);
        if (message == null || message.trim().length() == 0) {
            mMessage = description;
        } else {
            mMessage = message + " (response: " + description + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
