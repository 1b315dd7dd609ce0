// Stand-in for the Zendesk SDK 1.x storage store: only the members this app calls.
package com.zendesk.sdk.storage;

import android.content.Context;

/**
 * Holds the SDK's local stores.
 */
public class StorageStore {

    private final IdentityStorage mIdentityStorage = new IdentityStorage();
    private final RequestStorage mRequestStorage = new RequestStorage();

    /** Moves the stores onto SharedPreferences of the given Context. */
    public void attach(Context context) {
        mIdentityStorage.attach(context);
        mRequestStorage.attach(context);
    }

    public IdentityStorage identityStorage() {
        return mIdentityStorage;
    }

    public RequestStorage requestStorage() {
        return mRequestStorage;
    }
}
