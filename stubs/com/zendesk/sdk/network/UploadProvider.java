// Stand-in for the Zendesk SDK 1.x attachment upload provider: only the members this app calls.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.io.File;

/**
 * Uploads attachments to the Zendesk server. There is no server behind this stand-in, so every
 * call fails with a network error, as the SDK does when the server cannot be reached.
 */
public class UploadProvider {

    private static final String NO_SERVICE = "The Zendesk attachment service cannot be reached";

    public void uploadAttachment(String fileName, File file, String mimeType,
                                 ZendeskCallback<UploadResponse> callback) {
        if (file == null || !file.isFile()) {
            MainThread.error(callback, new ErrorResponseAdapter("No such file: " + file));
            return;
        }
        MainThread.error(callback, ErrorResponseAdapter.networkError(NO_SERVICE));
    }

    public void deleteAttachment(String token, ZendeskCallback<Void> callback) {
        MainThread.error(callback, ErrorResponseAdapter.networkError(NO_SERVICE));
    }
}
