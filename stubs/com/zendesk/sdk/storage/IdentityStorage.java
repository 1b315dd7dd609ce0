// Stand-in for the Zendesk SDK 1.x identity storage: only the members this app calls.
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;

/**
 * Keeps the current identity in SharedPreferences, so it survives a restart of the app. Before
 * the SDK is given a Context the identity is only kept in memory.
 */
public class IdentityStorage {

    static final String PREFS_NAME = "zendesk-identity";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String TYPE_ANONYMOUS = "anonymous";

    private SharedPreferences mPreferences;
    private Identity mIdentity;
    private boolean mLoaded;

    synchronized void attach(Context context) {
        if (context != null && mPreferences == null) {
            mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (mIdentity != null) {
                // An identity set before init is written out now.
                write(mIdentity);
            } else {
                mLoaded = false;
            }
        }
    }

    public synchronized Identity getIdentity() {
        if (!mLoaded && mPreferences != null) {
            mIdentity = read();
            mLoaded = true;
        }
        return mIdentity;
    }

    public synchronized void storeIdentity(Identity identity) {
        mIdentity = identity;
        mLoaded = true;
        write(identity);
    }

    public synchronized void clearUserData() {
        storeIdentity(null);
    }

    private Identity read() {
        if (!TYPE_ANONYMOUS.equals(mPreferences.getString(KEY_TYPE, null))) {
            return null;
        }
        return new AnonymousIdentity.Builder()
                .withNameIdentifier(mPreferences.getString(KEY_NAME, null))
                .withEmailIdentifier(mPreferences.getString(KEY_EMAIL, null))
                .build();
    }

    private void write(Identity identity) {
        if (mPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = mPreferences.edit().clear();
        if (identity instanceof AnonymousIdentity) {
            AnonymousIdentity anonymous = (AnonymousIdentity) identity;
            editor.putString(KEY_TYPE, TYPE_ANONYMOUS)
                    .putString(KEY_NAME, anonymous.getName())
                    .putString(KEY_EMAIL, anonymous.getEmail());
        }
        editor.apply();
    }
}
