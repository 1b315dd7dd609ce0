// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.ui.EmailAddressAutoCompleteTextView: only the members this app calls.
package com.zendesk.sdk.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.AutoCompleteTextView;

/**
 * A text field for one email address.
 */
public class EmailAddressAutoCompleteTextView extends AutoCompleteTextView {

    public EmailAddressAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public EmailAddressAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmailAddressAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        setSingleLine(true);
    }

    /** True when the field holds one well-formed email address. */
    public boolean isInputValid() {
        CharSequence text = getText();
        if (text == null) {
            return false;
        }
        String email = text.toString().trim();
        return email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
