// Stand-in for the Zendesk SDK 1.x interface com.zendesk.sdk.model.access.Identity: only the members this app calls.
package com.zendesk.sdk.model.access;

/**
 * The end user on whose behalf requests are sent to Zendesk.
 */
public interface Identity {
}
