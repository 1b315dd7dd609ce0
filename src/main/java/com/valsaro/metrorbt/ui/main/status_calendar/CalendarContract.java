package com.valsaro.metrorbt.ui.main.status_calendar;

import android.net.Uri;

/**
 * The parts of the platform calendar provider contract that the calendar status reads. Every URI
 * and column name here is the platform's own value from android.provider.CalendarContract, so
 * queries built with this class reach the system calendar provider.
 */
public final class CalendarContract {

    private CalendarContract() {
    }

    /**
     * Event occurrences expanded from their recurrence rules. The by-day URIs take a start and an
     * end Julian day as two appended path segments; the search variant takes a search string as a
     * third segment.
     */
    public static final class Instances {
        public static final Uri CONTENT_BY_DAY_URI = android.provider.CalendarContract.Instances.CONTENT_BY_DAY_URI;

        public static final Uri CONTENT_SEARCH_BY_DAY_URI = android.provider.CalendarContract.Instances.CONTENT_SEARCH_BY_DAY_URI;

        private Instances() {
        }
    }

    /**
     * The events table. Observing its URI reports any change to any calendar's events.
     */
    public static final class Events {
        public static final Uri CONTENT_URI = android.provider.CalendarContract.Events.CONTENT_URI;

        private Events() {
        }
    }

    /**
     * Calendar-wide key/value settings. The time zone keys tell whether the calendar shows times
     * in the device zone ("auto") or in a fixed home zone ("home").
     */
    public static final class CalendarCache {
        public static final Uri URI = android.provider.CalendarContract.CalendarCache.URI;

        public static final String KEY = "key";
        public static final String VALUE = "value";

        public static final String KEY_TIMEZONE_TYPE = "timezoneType";
        public static final String KEY_TIMEZONE_INSTANCES = "timezoneInstances";

        public static final String TIMEZONE_TYPE_AUTO = android.provider.CalendarContract.CalendarCache.TIMEZONE_TYPE_AUTO;

        private CalendarCache() {
        }
    }
}
