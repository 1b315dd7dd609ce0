// Stand-in for Google Analytics for Android (play-services-analytics) class com.google.android.gms.analytics.Tracker: only the members this app calls.
package com.google.android.gms.analytics;

/**
 * A tracker for one tracking id. Nothing is sent anywhere.
 */
public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public String getTrackingId() {
        return mTrackingId;
    }
}
