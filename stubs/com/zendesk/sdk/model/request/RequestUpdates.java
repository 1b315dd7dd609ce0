// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.model.request.RequestUpdates: only the members this app calls.
package com.zendesk.sdk.model.request;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Comments the user has not seen yet, per request id.
 */
public class RequestUpdates {

    private final Map<String, Integer> mRequestsWithUpdates;

    public RequestUpdates(Map<String, Integer> requestsWithUpdates) {
        mRequestsWithUpdates = requestsWithUpdates == null
                ? new LinkedHashMap<String, Integer>()
                : new LinkedHashMap<>(requestsWithUpdates);
    }

    /** Total number of unseen comments over all requests. */
    public int getUpdateCount() {
        int count = 0;
        for (Integer value : mRequestsWithUpdates.values()) {
            if (value != null) {
                count += value;
            }
        }
        return count;
    }

    public boolean hasUpdatedRequests() {
        return !mRequestsWithUpdates.isEmpty();
    }

    /** Request id to number of unseen comments; only requests with at least one are listed. */
    public Map<String, Integer> getRequestsWithUpdates() {
        return Collections.unmodifiableMap(mRequestsWithUpdates);
    }
}
