// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.feedback.ZendeskFeedbackConnector: only the members this app calls.
package com.zendesk.sdk.feedback;

import android.content.Context;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns the text of the contact form into a new request: subject and tags from the configuration,
 * the additional info appended to the description, the custom fields and identity email from
 * ZendeskConfig, then hands it to the request provider.
 */
public class ZendeskFeedbackConnector {

    private static final String LOG_TAG = "ZendeskFeedbackConnector";
    private static final String ADDITIONAL_INFO_SEPARATOR = "\n\n------------------------------\n\n";
    private static final int SUBJECT_LENGTH = 50;

    private final Context mContext;
    private final ZendeskFeedbackConfiguration mConfiguration;
    private final List<String> mAdditionalTags;

    private ZendeskFeedbackConnector(Context context, ZendeskFeedbackConfiguration configuration,
                                     List<String> additionalTags) {
        mContext = context;
        mConfiguration = configuration;
        mAdditionalTags = additionalTags == null ? new ArrayList<String>()
                : new ArrayList<>(additionalTags);
    }

    public static ZendeskFeedbackConnector defaultConnector(Context context,
                                                            ZendeskFeedbackConfiguration configuration,
                                                            List<String> additionalTags) {
        return new ZendeskFeedbackConnector(context, configuration, additionalTags);
    }

    public boolean isValid() {
        return mConfiguration != null;
    }

    public void sendFeedback(String feedback, List<String> attachments,
                             ZendeskCallback<CreateRequest> callback) {
        if (mConfiguration == null) {
            Logger.e(LOG_TAG, "Configuration is null, cannot send feedback");
            if (callback != null) {
                callback.onError(new ErrorResponseAdapter("Configuration is null, cannot send feedback"));
            }
            return;
        }
        if (!StringUtils.hasLength(feedback)) {
            if (callback != null) {
                callback.onError(new ErrorResponseAdapter("Feedback text is empty"));
            }
            return;
        }

        CreateRequest request = new CreateRequest();

        String subject = mConfiguration.getRequestSubject();
        if (!StringUtils.hasLength(subject)) {
            String firstLine = feedback.trim().split("\n", 2)[0];
            subject = firstLine.length() > SUBJECT_LENGTH
                    ? firstLine.substring(0, SUBJECT_LENGTH) : firstLine;
        }
        request.setSubject(subject);

        String additionalInfo = mConfiguration.getAdditionalInfo();
        request.setDescription(StringUtils.hasLength(additionalInfo)
                ? feedback + ADDITIONAL_INFO_SEPARATOR + additionalInfo : feedback);

        Set<String> tags = new LinkedHashSet<>();
        addTags(tags, mConfiguration.getTags());
        addTags(tags, mAdditionalTags);
        request.setTags(new ArrayList<>(tags));

        request.setAttachments(attachments);
        request.setCustomFields(ZendeskConfig.INSTANCE.getCustomFields());

        Identity identity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();
        if (identity instanceof AnonymousIdentity) {
            request.setEmail(((AnonymousIdentity) identity).getEmail());
        }

        ZendeskConfig.INSTANCE.provider().requestProvider().createRequest(request, callback);
    }

    private static void addTags(Set<String> into, List<String> tags) {
        if (tags == null) {
            return;
        }
        for (String tag : tags) {
            if (StringUtils.hasLength(tag)) {
                into.add(tag.trim());
            }
        }
    }
}
