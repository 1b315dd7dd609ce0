// Stand-in for the Zendesk SDK 1.x class com.zendesk.sdk.network.SettingsHelper: only the members this app calls.
package com.zendesk.sdk.network;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.util.Collections;

/**
 * Loads the mobile SDK settings. This stand-in has no Zendesk server to ask, so once the SDK is
 * initialised it answers with the SDK's fallback settings: conversations on, no extra contact
 * tags, attachments off (nothing could upload them), COPPA off. The loaded settings are cached and
 * returned by {@link ZendeskConfig#getMobileSettings()}.
 */
public class SettingsHelper {

    private static final String LOG_TAG = "SettingsHelper";
    private static final long MAX_ATTACHMENT_SIZE = 20L * 1024L * 1024L;

    private volatile SafeMobileSettings mCachedSettings;

    public void loadSetting(ZendeskCallback<SafeMobileSettings> callback) {
        if (!ZendeskConfig.INSTANCE.isInitialized()) {
            Logger.e(LOG_TAG, "Zendesk is not initialised, settings cannot be loaded");
            MainThread.error(callback,
                    new ErrorResponseAdapter("Zendesk is not initialised, call init() first"));
            return;
        }
        SafeMobileSettings settings = mCachedSettings;
        if (settings == null) {
            settings = new SafeMobileSettings(Collections.<String>emptyList(), true, false,
                    MAX_ATTACHMENT_SIZE, false);
            mCachedSettings = settings;
        }
        MainThread.success(callback, settings);
    }

    /** The settings of the last successful load, or null before that. */
    public SafeMobileSettings getCachedSettings() {
        return mCachedSettings;
    }
}
