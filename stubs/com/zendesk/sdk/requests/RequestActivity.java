// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.requests.RequestActivity: only the members this app calls.
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.storage.RequestStorage;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.SafeZendeskCallback;
import com.zendesk.service.ZendeskCallback;

import java.text.DateFormat;
import java.util.List;

/**
 * "My requests": a plain screen with one TextView listing the user's requests from the request
 * provider. Showing a request marks its comments as seen.
 */
public class RequestActivity extends Activity {

    private TextView mTextView;
    private SafeZendeskCallback<List<Request>> mCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("My requests");

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        mTextView = new TextView(this);
        mTextView.setPadding(padding, padding, padding, padding);
        mTextView.setText("Loading requests\u2026");
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(mTextView);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCallback = SafeZendeskCallback.from(new ZendeskCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> requests) {
                showRequests(requests);
            }

            @Override
            public void onError(ErrorResponse error) {
                mTextView.setText("Your requests could not be loaded: " + error.getReason());
            }
        });
        ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(mCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCallback != null) {
            mCallback.cancel();
            mCallback = null;
        }
    }

    /**
     * Unlike the SDK's screen, whose rows open a request's conversation, this stub writes every
     * request as plain text into the one TextView, and listing a request stores its comment count,
     * so that request stops counting as updated for getUpdatesForDevice.
     */
    private void showRequests(List<Request> requests) {
        if (requests == null || requests.isEmpty()) {
            mTextView.setText("You have not sent any requests yet.");
            return;
        }
        RequestStorage storage = ZendeskConfig.INSTANCE.storage().requestStorage();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        StringBuilder text = new StringBuilder();
        for (Request request : requests) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(request.getSubject() == null ? "" : request.getSubject());
            text.append('\n');
            if (request.getCreatedAt() != null) {
                text.append(dateFormat.format(request.getCreatedAt())).append(" \u00b7 ");
            }
            text.append(request.getStatus());
            text.append('\n');
            text.append(request.getDescription() == null ? "" : request.getDescription());
            storage.setCommentCount(request.getId(), request.getCommentCount());
        }
        mTextView.setText(text);
    }
}
