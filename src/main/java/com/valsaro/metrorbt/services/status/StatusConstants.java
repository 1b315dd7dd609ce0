/*
 * Holds the extra keys, action strings, intervals and thresholds shared by the status services, so
 * that senders such as LocationListener and their receivers use the same names. It contains only
 * static constants and two enums and has no state.
 */
package com.valsaro.metrorbt.services.status;

public final class StatusConstants {

    /**
     * Keys of the double extras that LocationListener puts on ACTION_LOCATION broadcasts.
     */
    public static final String LOCATION_LATITUDE = "latitude";
    public static final String LOCATION_LONGITUDE = "longitude";

    // in milliseconds
    public static final long LOCATION_UPDATE_INTERVAL_IN_MILLISECONDS = 60 * 1000; // 1 minute

    public static final float MIN_DISTANCE_METERS_TO_BE_MATCHED = 100; // meters

    /**
     * 10 * 1000 = 10,000 ms between AR updates.
     */
    public static final long AR_UPDATE_INTERVAL_IN_MILLISECONDS = 10 * 1000; // 10 seconds

    public static final String ACTION_LOCATION = "com.realnetworks.listen.services.status.ACTION_LOCATION";
    public final static String ACTION_AR = "com.realnetworks.listen.services.status.ACTION_AR";

    // How often to check the drive detected state
    public static final long DRIVE_DETECTION_INTERVAL = (1000 * 60 * 4); // 4 minutes

    // AR confidence value for detection DRIVE_MODE
    public static final int DRIVE_CONFIDENCE_VALUE = 75;
    /**
     * A stricter threshold than DRIVE_CONFIDENCE_VALUE, 85 against 75.
     */
    public static final int DRIVE_FIRST_CONFIDENCE_VALUE = 85;

    // Define the category
    public enum CATEGORY {
        /**
         * ALL covers every category, and each other value names a single listener or checker; a
         * category is carried under the EXTRA_CATEGORY key.
         */
        ALL,
        ACTIVITY_RECOGNITION_LISTENER,
        LOCATION_LISTENER,
        CALENDAR_EVENT_CHECKER,
        RECURRING_EVENT_CHECKER,
    }
    /**
     * Paired with EXTRA_COMMAND to start or stop the chosen category.
     */
    public enum COMMAND {
        START,
        STOP
    }

    /** Key for the category of action. */
    public static final String EXTRA_CATEGORY       = "extra_category";
    public static final String EXTRA_COMMAND        = "extra_command";
    public static final String ACTIVITY_TYPE        = "activity_type";
    public static final String CONFIDENCE           = "confidence";

    public static final String ACTION_DRIVE_MODE_STATUS = "com.realnetworks.listen.services.status.ACTION_DRIVE_MODE_STATUS";

    public static final String ACTION_COMMAND = "com.realnetworks.listen.services.status.ACTION_COMMAND";

    /**
     * These two action strings use a different prefix from the other ACTION_ constants, so
     * receivers must match them exactly as written.
     */
    public static final String ACTION_CALENDAR_EVENT_CHECKER = "com.realnetworks.calendar.event.checker";

    public static final String ACTION_DRIVE_STATUS_OFF_CHECKER = "com.realnetworks.drive.status.off.event";

}
