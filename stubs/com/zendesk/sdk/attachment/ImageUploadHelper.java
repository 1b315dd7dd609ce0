// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.attachment.ImageUploadHelper: only the members this app calls.
package com.zendesk.sdk.attachment;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.UploadProvider;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the images attached to the contact form: which are still uploading, which are uploaded
 * and under which token. Used from the main thread.
 */
public class ImageUploadHelper {

    public interface ImageUploadProgressListener {

        void allImagesUploaded(Map<File, UploadResponse> successfulUploads);

        void imageUploaded(UploadResponse response, BelvedereResult file);

        void imageUploadError(ErrorResponse errorResponse, BelvedereResult file);
    }

    private final UploadProvider mUploadProvider;
    private final Map<File, BelvedereResult> mPending = new LinkedHashMap<>();
    private final Map<File, UploadResponse> mUploaded = new LinkedHashMap<>();
    private ImageUploadProgressListener mListener;

    public ImageUploadHelper(ImageUploadProgressListener listener, UploadProvider uploadProvider) {
        mListener = listener;
        mUploadProvider = uploadProvider;
    }

    public void setImageUploadProgressListener(ImageUploadProgressListener listener) {
        mListener = listener;
    }

    /** Starts uploading the file unless it is already uploading or uploaded. */
    public void uploadImage(final BelvedereResult result, String mimeType) {
        final File file = result == null ? null : result.getFile();
        if (file == null || mPending.containsKey(file) || mUploaded.containsKey(file)) {
            return;
        }
        mPending.put(file, result);
        mUploadProvider.uploadAttachment(file.getName(), file, mimeType,
                new ZendeskCallback<UploadResponse>() {
                    @Override
                    public void onSuccess(UploadResponse response) {
                        if (mPending.remove(file) == null) {
                            // Removed while it was uploading: drop the upload again.
                            deleteOnServer(response);
                            return;
                        }
                        mUploaded.put(file, response);
                        if (mListener != null) {
                            mListener.imageUploaded(response, result);
                        }
                        notifyIfAllUploaded();
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        if (mPending.remove(file) != null && mListener != null) {
                            mListener.imageUploadError(error, result);
                        }
                    }
                });
    }

    public boolean isImageUploadCompleted() {
        return mPending.isEmpty();
    }

    /** Tokens of the uploaded images, in the order they were attached. */
    public List<String> getUploadTokens() {
        List<String> tokens = new ArrayList<>();
        for (UploadResponse response : mUploaded.values()) {
            if (response != null && response.getToken() != null) {
                tokens.add(response.getToken());
            }
        }
        return tokens;
    }

    /** Every attached file, uploading or uploaded. */
    public List<File> getAttachedFiles() {
        List<File> files = new ArrayList<>(mUploaded.keySet());
        files.addAll(mPending.keySet());
        return Collections.unmodifiableList(files);
    }

    public boolean isUploaded(File file) {
        return mUploaded.containsKey(file);
    }

    public void removeImage(File file) {
        boolean wasPending = mPending.remove(file) != null;
        deleteOnServer(mUploaded.remove(file));
        if (wasPending) {
            notifyIfAllUploaded();
        }
    }

    /** Forgets all attachments, e.g. after they were sent with a request. */
    public void reset() {
        mPending.clear();
        mUploaded.clear();
    }

    /** Deletes uploads that were never sent with a request, then forgets all attachments. */
    public void deleteAllAttachmentsBeforeShutdown() {
        for (UploadResponse response : mUploaded.values()) {
            deleteOnServer(response);
        }
        reset();
    }

    private void notifyIfAllUploaded() {
        if (mPending.isEmpty() && mListener != null) {
            mListener.allImagesUploaded(new LinkedHashMap<>(mUploaded));
        }
    }

    private void deleteOnServer(UploadResponse response) {
        if (response != null && response.getToken() != null) {
            mUploadProvider.deleteAttachment(response.getToken(), null);
        }
    }
}
