// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.attachment.ZendeskBelvedereProvider: only the members this app calls.
package com.zendesk.sdk.attachment;

import android.content.Context;

import com.zendesk.belvedere.Belvedere;

/**
 * Hands out the one Belvedere instance the SDK uses.
 */
public enum ZendeskBelvedereProvider {

    INSTANCE;

    private Belvedere mBelvedere;

    public synchronized Belvedere getBelvedere(Context context) {
        if (mBelvedere == null) {
            if (context == null) {
                throw new IllegalArgumentException("A Context is needed to create Belvedere");
            }
            mBelvedere = new Belvedere(context);
        }
        return mBelvedere;
    }
}
