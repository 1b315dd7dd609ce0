// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.attachment.AttachmentHelper: only the members this app calls.
package com.zendesk.sdk.attachment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.service.ErrorResponse;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

/**
 * Checks picked files against the attachment settings, shows them in the container and starts
 * their upload; offers retry or removal when an upload fails.
 */
public final class AttachmentHelper {

    private AttachmentHelper() {
    }

    public static boolean isAttachmentSupportEnabled(SafeMobileSettings settings) {
        return settings != null && settings.isAttachmentsEnabled();
    }

    /**
     * Only images no larger than the settings allow are attached; the others are reported with a
     * toast.
     */
    public static void processAndUploadSelectedFiles(List<BelvedereResult> results,
                                                     ImageUploadHelper imageUploadHelper,
                                                     Context context,
                                                     AttachmentContainerHost host,
                                                     SafeMobileSettings settings) {
        if (results == null || imageUploadHelper == null) {
            return;
        }
        for (BelvedereResult result : results) {
            File file = result == null ? null : result.getFile();
            if (file == null || !file.isFile()) {
                continue;
            }
            long maxSize = settings == null ? 0 : settings.getMaxAttachmentSize();
            if (maxSize > 0 && file.length() > maxSize) {
                toast(context, file.getName() + " is too large to attach");
                continue;
            }
            String mimeType = mimeTypeOf(file);
            if (mimeType == null || !mimeType.startsWith("image/")) {
                toast(context, "Only images can be attached");
                continue;
            }
            if (host != null) {
                host.addAttachment(file);
            }
            imageUploadHelper.uploadImage(result, mimeType);
        }
    }

    public static void showAttachmentTryAgainDialog(Activity activity, final BelvedereResult file,
                                                    ErrorResponse errorResponse,
                                                    final ImageUploadHelper imageUploadHelper,
                                                    final AttachmentContainerHost host) {
        if (activity == null || activity.isFinishing() || file == null || file.getFile() == null) {
            return;
        }
        String reason = errorResponse == null ? null : errorResponse.getReason();
        new AlertDialog.Builder(activity)
                .setTitle("Attachment not uploaded")
                .setMessage(file.getFile().getName() + (reason == null ? "" : "\n\n" + reason))
                .setCancelable(false)
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        imageUploadHelper.uploadImage(file, mimeTypeOf(file.getFile()));
                    }
                })
                .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (host != null) {
                            host.removeAttachment(file.getFile());
                        }
                        imageUploadHelper.removeImage(file.getFile());
                    }
                })
                .show();
    }

    static String mimeTypeOf(File file) {
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            mimeType = options.outMimeType;
        }
        return mimeType;
    }

    private static void toast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
