// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.model.request.UploadResponse: only the members this app calls.
package com.zendesk.sdk.model.request;

/**
 * The answer to an attachment upload: the token a new request refers to the attachment by.
 */
public class UploadResponse {

    private final String mToken;

    public UploadResponse(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
