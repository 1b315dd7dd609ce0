// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.model.request.CreateRequest: only the members this app calls.
package com.zendesk.sdk.model.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A new support request: what is submitted, and what comes back with the id it was given.
 */
public class CreateRequest {

    private String mId;
    private String mSubject;
    private String mDescription;
    private String mEmail;
    private List<String> mTags = new ArrayList<>();
    private List<String> mAttachments = new ArrayList<>();
    private List<CustomField> mCustomFields = new ArrayList<>();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public List<String> getTags() {
        return Collections.unmodifiableList(mTags);
    }

    public void setTags(List<String> tags) {
        mTags = tags == null ? new ArrayList<String>() : new ArrayList<>(tags);
    }

    /** Upload tokens of the attachments. */
    public List<String> getAttachments() {
        return Collections.unmodifiableList(mAttachments);
    }

    public void setAttachments(List<String> attachments) {
        mAttachments = attachments == null ? new ArrayList<String>() : new ArrayList<>(attachments);
    }

    public List<CustomField> getCustomFields() {
        return Collections.unmodifiableList(mCustomFields);
    }

    public void setCustomFields(List<CustomField> customFields) {
        mCustomFields = customFields == null ? new ArrayList<CustomField>()
                : new ArrayList<>(customFields);
    }
}
