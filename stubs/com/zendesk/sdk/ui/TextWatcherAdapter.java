// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.ui.TextWatcherAdapter: only the members this app calls.
package com.zendesk.sdk.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose methods do nothing, so a subclass overrides only the one it needs.
 */
public class TextWatcherAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
