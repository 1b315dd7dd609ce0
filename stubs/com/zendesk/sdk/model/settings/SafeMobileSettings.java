// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.model.settings.SafeMobileSettings: only the members this app calls.
package com.zendesk.sdk.model.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The account's mobile SDK settings, with a safe value for every setting.
 */
public class SafeMobileSettings {

    private final List<String> mContactZendeskTags;
    private final boolean mConversationsEnabled;
    private final boolean mAttachmentsEnabled;
    private final long mMaxAttachmentSize;
    private final boolean mCoppaEnabled;

    public SafeMobileSettings(List<String> contactZendeskTags, boolean conversationsEnabled,
                              boolean attachmentsEnabled, long maxAttachmentSize,
                              boolean coppaEnabled) {
        mContactZendeskTags = contactZendeskTags == null ? new ArrayList<String>()
                : new ArrayList<>(contactZendeskTags);
        mConversationsEnabled = conversationsEnabled;
        mAttachmentsEnabled = attachmentsEnabled;
        mMaxAttachmentSize = maxAttachmentSize;
        mCoppaEnabled = coppaEnabled;
    }

    /** Tags added to every request sent from the contact form. Never null. */
    public List<String> getContactZendeskTags() {
        return Collections.unmodifiableList(mContactZendeskTags);
    }

    /** True when users can see their requests and the replies to them. */
    public boolean isConversationsEnabled() {
        return mConversationsEnabled;
    }

    public boolean isAttachmentsEnabled() {
        return mAttachmentsEnabled;
    }

    /** Largest attachment accepted, in bytes. */
    public long getMaxAttachmentSize() {
        return mMaxAttachmentSize;
    }

    public boolean isCoppaEnabled() {
        return mCoppaEnabled;
    }
}
