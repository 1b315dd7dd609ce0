// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.feedback.ui.ContactZendeskActivity: only the members this app calls.
package com.zendesk.sdk.feedback.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

/**
 * The SDK's own contact screen: a plain screen with one TextView. It reports when the network
 * goes away.
 */
public class ContactZendeskActivity extends FragmentActivity {

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Contact us");
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        mTextView = new TextView(this);
        mTextView.setPadding(padding, padding, padding, padding);
        mTextView.setText("Contact us");
        setContentView(mTextView);
    }

    /** Tells the user that nothing can be sent until the network is back. */
    public void onNetworkUnavailable() {
        final String message = "No network connection. Your message can be sent once the device"
                + " is online again.";
        if (mTextView != null && mTextView.getParent() != null) {
            mTextView.setText(message);
        } else {
            // A subclass showing its own content gets the notice as a toast.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}
