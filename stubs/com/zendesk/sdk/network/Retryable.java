// Stand-in for the Zendesk SDK 1.x interface com.zendesk.sdk.network.Retryable: only the members this app calls.
package com.zendesk.sdk.network;

import android.view.View;

/**
 * Implemented by a screen that can offer the user a retry of a failed call.
 */
public interface Retryable {

    /** Shows the message with a retry action that runs the given listener. */
    void onRetryAvailable(String message, View.OnClickListener retryAction);

    /** Hides the retry action again. */
    void onRetryUnavailable();
}
