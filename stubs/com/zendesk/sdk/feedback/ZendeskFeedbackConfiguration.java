// Stand-in for the Zendesk SDK 1.x interface com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration: only the members this app calls.
package com.zendesk.sdk.feedback;

import java.util.List;

/**
 * What the contact form adds to every request it sends.
 */
public interface ZendeskFeedbackConfiguration {

    List<String> getTags();

    String getAdditionalInfo();

    String getRequestSubject();
}
