// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.model.request.Request: only the members this app calls.
package com.zendesk.sdk.model.request;

import java.util.Date;

/**
 * A support request as listed under "my requests".
 */
public class Request {

    private final String mId;
    private final String mSubject;
    private final String mDescription;
    private final String mStatus;
    private final Date mCreatedAt;
    private final int mCommentCount;

    public Request(String id, String subject, String description, String status, Date createdAt,
                   int commentCount) {
        mId = id;
        mSubject = subject;
        mDescription = description;
        mStatus = status;
        mCreatedAt = createdAt == null ? null : new Date(createdAt.getTime());
        mCommentCount = commentCount;
    }

    public String getId() {
        return mId;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getStatus() {
        return mStatus;
    }

    public Date getCreatedAt() {
        return mCreatedAt == null ? null : new Date(mCreatedAt.getTime());
    }

    public Integer getCommentCount() {
        return mCommentCount;
    }
}
