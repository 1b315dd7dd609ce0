// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.feedback.ui.AttachmentContainerHost: only the members this app calls.
package com.zendesk.sdk.feedback.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.attachment.ImageUploadHelper;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lists the files attached to the contact form, one row each, with their upload state. Tapping
 * a row removes the attachment while attachments are deletable.
 */
public class AttachmentContainerHost extends LinearLayout {

    public interface AttachmentContainerListener {
        void attachmentRemoved(File file);
    }

    private final Map<File, TextView> mRows = new LinkedHashMap<>();
    private final Set<File> mUploaded = new HashSet<>();
    private AttachmentContainerListener mListener;
    private boolean mDeletable = true;

    public AttachmentContainerHost(Context context) {
        super(context);
        init();
    }

    public AttachmentContainerHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AttachmentContainerHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        updateVisibility();
    }

    /** Shows the attachments the helper holds, e.g. after the view was recreated. */
    public void setState(ImageUploadHelper imageUploadHelper) {
        reset();
        if (imageUploadHelper == null) {
            return;
        }
        for (File file : imageUploadHelper.getAttachedFiles()) {
            addAttachment(file);
            if (imageUploadHelper.isUploaded(file)) {
                setAttachmentUploaded(file);
            }
        }
    }

    public void setAttachmentContainerListener(AttachmentContainerListener listener) {
        mListener = listener;
    }

    public void addAttachment(final File file) {
        if (file == null || mRows.containsKey(file)) {
            return;
        }
        TextView row = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDeletable) {
                    return;
                }
                removeAttachment(file);
                if (mListener != null) {
                    mListener.attachmentRemoved(file);
                }
            }
        });
        mRows.put(file, row);
        addView(row);
        updateRow(file);
        updateVisibility();
    }

    public void removeAttachment(File file) {
        TextView row = mRows.remove(file);
        mUploaded.remove(file);
        if (row != null) {
            removeView(row);
        }
        updateVisibility();
    }

    public void setAttachmentUploaded(File file) {
        if (file != null && mRows.containsKey(file)) {
            mUploaded.add(file);
            updateRow(file);
        }
    }

    public void setAttachmentsDeletable(boolean deletable) {
        mDeletable = deletable;
        for (File file : mRows.keySet()) {
            updateRow(file);
        }
    }

    public void reset() {
        mRows.clear();
        mUploaded.clear();
        removeAllViews();
        updateVisibility();
    }

    private void updateRow(File file) {
        TextView row = mRows.get(file);
        if (row == null) {
            return;
        }
        StringBuilder text = new StringBuilder(file.getName());
        if (!mUploaded.contains(file)) {
            text.append(" (uploading\u2026)");
        }
        if (mDeletable) {
            text.append("  \u2715");
        }
        row.setText(text);
        row.setEnabled(mDeletable);
    }

    private void updateVisibility() {
        setVisibility(mRows.isEmpty() ? GONE : VISIBLE);
    }
}
