// Stand-in for the Zendesk SDK 1.x provider store: only the members this app calls.
package com.zendesk.sdk.network;

/**
 * Holds the SDK's providers; each is created once.
 */
public class ProviderStore {

    private final SettingsHelper mSettingsHelper = new SettingsHelper();
    private final UploadProvider mUploadProvider = new UploadProvider();
    private final RequestProvider mRequestProvider = new RequestProvider();

    public SettingsHelper uiSettingsHelper() {
        return mSettingsHelper;
    }

    public UploadProvider uploadProvider() {
        return mUploadProvider;
    }

    public RequestProvider requestProvider() {
        return mRequestProvider;
    }
}
