// Stand-in for the Zendesk SDK 1.x interface com.zendesk.sdk.network.SubmissionListener: only the members this app calls.
package com.zendesk.sdk.network;

import com.zendesk.service.ErrorResponse;

/**
 * Told about the stages of sending a request from the contact form.
 */
public interface SubmissionListener {

    void onSubmissionStarted();

    void onSubmissionCompleted();

    void onSubmissionError(ErrorResponse errorResponse);
}
