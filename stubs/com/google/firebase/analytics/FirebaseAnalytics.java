// Stand-in for Firebase Analytics (firebase-analytics) class com.google.firebase.analytics.FirebaseAnalytics: only the members this app calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Logs analytics events. Nothing is sent anywhere: valid events are kept in memory (the most
 * recent {@value #MAX_RECORDED} of them) and written to logcat. Event names must start with a
 * letter, hold only letters, digits and underscores and be at most 40 characters long; other
 * events are dropped with an error log, as Firebase does.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FA";
    private static final int MAX_RECORDED = 500;
    private static final Pattern EVENT_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");

    private static FirebaseAnalytics sInstance;

    private final List<Event> mEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || !EVENT_NAME.matcher(name).matches()) {
            Log.e(TAG, "Invalid event name, event dropped: " + name);
            return;
        }
        Event event = new Event(name, params == null ? new Bundle() : new Bundle(params));
        synchronized (mEvents) {
            if (mEvents.size() == MAX_RECORDED) {
                mEvents.remove(0);
            }
            mEvents.add(event);
        }
        Log.v(TAG, "Logging event: " + name + ", " + event.params);
    }

    /** The events logged so far in this process, oldest first. */
    public List<Event> getRecordedEvents() {
        synchronized (mEvents) {
            return Collections.unmodifiableList(new ArrayList<>(mEvents));
        }
    }

    /** One logged event. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
