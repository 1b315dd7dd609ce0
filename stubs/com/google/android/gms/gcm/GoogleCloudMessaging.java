// Stand-in for Google Play services GCM (play-services-gcm) class com.google.android.gms.gcm.GoogleCloudMessaging: only the members this app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Registers the device for push messages and classifies received message intents. There is no
 * GCM server behind this stand-in: a registration id is generated on the device and kept in
 * SharedPreferences, so registering again for the same senders gives the same id. No message is
 * ever delivered through it.
 */
public class GoogleCloudMessaging {

    /** Type of a normal message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** Type of the notice that the server deleted pending messages. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** Type of the notice that an upstream message could not be sent. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** register() was called on the main thread. */
    public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static final String PREFS_NAME = "gcm-registration";
    private static final String KEY_PREFIX = "registration_id_";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            sInstance = new GoogleCloudMessaging(appContext != null ? appContext : context);
        }
        return sInstance;
    }

    /**
     * The type of a received message intent, or null when the intent is not a GCM message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Returns the registration id for the given sender ids. Blocking call: it must not run on
     * the main thread.
     */
    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException(ERROR_MAIN_THREAD);
        }
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty()) {
                throw new IllegalArgumentException("Empty sender id");
            }
        }
        String[] sorted = senderIds.clone();
        Arrays.sort(sorted);
        String key = KEY_PREFIX + String.join(",", sorted);

        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences preferences =
                    mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String registrationId = preferences.getString(key, null);
            if (registrationId == null) {
                registrationId = "local:" + UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(key, registrationId).commit();
            }
            return registrationId;
        }
    }

    /** Forgets every registration id of this app. */
    public void unregister() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException(ERROR_MAIN_THREAD);
        }
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
