// Stand-in for the Zendesk SDK 1.x interface com.zendesk.service.ErrorResponse: only the members this app calls.
package com.zendesk.service;

/**
 * Describes why a call to the Zendesk service failed.
 */
public interface ErrorResponse {

    /** True when the call failed because the service could not be reached. */
    boolean isNetworkError();

    /** A readable reason for the failure. */
    String getReason();

    /** The HTTP status of the failed call, or -1 when there was no HTTP response. */
    int getStatus();
}
