// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.model.request.CustomField: only the members this app calls.
package com.zendesk.sdk.model.request;

/**
 * A value for one of the account's ticket fields, sent with every new request.
 */
public class CustomField {

    private final Long mId;
    private final String mValue;

    public CustomField(Long id, String value) {
        mId = id;
        mValue = value;
    }

    public Long getId() {
        return mId;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mId + "=" + mValue;
    }
}
