// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.network.impl.ZendeskConfig: only the members this app calls.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.ProviderStore;
import com.zendesk.sdk.storage.StorageStore;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entry point of the SDK: holds the account configuration, the identity, the custom fields sent
 * with new requests, the local stores and the providers.
 */
public enum ZendeskConfig {

    INSTANCE;

    private static final String LOG_TAG = "ZendeskConfig";

    private final StorageStore mStorage = new StorageStore();
    private final ProviderStore mProvider = new ProviderStore();

    private volatile Context mContext;
    private volatile String mZendeskUrl;
    private volatile String mApplicationId;
    private volatile String mOauthClientId;
    private volatile List<CustomField> mCustomFields = Collections.emptyList();

    /**
     * Stores the account configuration. Nothing is checked against a server, so any non-empty
     * values are accepted; empty values leave the SDK uninitialised and are only logged.
     */
    public void init(Context context, String zendeskUrl, String applicationId,
                     String oauthClientId) {
        if (context == null) {
            Logger.e(LOG_TAG, "init() needs a Context");
            return;
        }
        if (!StringUtils.hasLength(zendeskUrl) || !StringUtils.hasLength(applicationId)
                || !StringUtils.hasLength(oauthClientId)) {
            Logger.e(LOG_TAG, "init() needs a Zendesk URL, an application id and an OAuth client id");
            return;
        }
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        mZendeskUrl = zendeskUrl.trim();
        mApplicationId = applicationId.trim();
        mOauthClientId = oauthClientId.trim();
        mStorage.attach(mContext);
    }

    public boolean isInitialized() {
        return mContext != null && mZendeskUrl != null && mApplicationId != null
                && mOauthClientId != null;
    }

    public Context getContext() {
        return mContext;
    }

    public String getZendeskUrl() {
        return mZendeskUrl;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getOauthClientId() {
        return mOauthClientId;
    }

    public void setIdentity(Identity identity) {
        mStorage.identityStorage().storeIdentity(identity);
    }

    /** Custom fields sent with every new request; replaces the fields set before. */
    public void setCustomFields(List<CustomField> customFields) {
        mCustomFields = customFields == null ? Collections.<CustomField>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(customFields));
    }

    public List<CustomField> getCustomFields() {
        return mCustomFields;
    }

    /** The settings of the last successful settings load, or null when none loaded yet. */
    public SafeMobileSettings getMobileSettings() {
        return mProvider.uiSettingsHelper().getCachedSettings();
    }

    public boolean isCoppaEnabled() {
        SafeMobileSettings settings = getMobileSettings();
        return settings != null && settings.isCoppaEnabled();
    }

    public StorageStore storage() {
        return mStorage;
    }

    public ProviderStore provider() {
        return mProvider;
    }
}
