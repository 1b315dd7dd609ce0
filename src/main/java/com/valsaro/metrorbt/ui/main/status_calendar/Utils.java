package com.valsaro.metrorbt.ui.main.status_calendar;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Small helpers shared by the calendar status classes.
 */
public class Utils {
    private static final String TAG = "StatusCalendarUtils";

    /**
     * The calendar's own time zone settings are read again when the last reading is older than
     * this, so a change made in the calendar app is picked up by the next hourly check.
     */
    private static final long TIME_ZONE_CACHE_MILLIS = 60L * 60L * 1000L;

    private static final String[] CALENDAR_CACHE_PROJECTION = {
            CalendarContract.CalendarCache.KEY,
            CalendarContract.CalendarCache.VALUE
    };

    private static final Object sTimeZoneLock = new Object();
    private static boolean sQueryInProgress = false;
    private static long sLastQueryTime = 0;
    private static boolean sUseHomeTimeZone = false;
    private static String sHomeTimeZone = null;
    private static final LinkedHashSet<Runnable> sTimeZoneCallbacks = new LinkedHashSet<Runnable>();

    private Utils() {
    }

    public static boolean isJellybeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The time zone calendar times should be shown and compared in. This is the device zone,
     * unless the user set the calendar to a fixed home zone.
     *
     * The calendar's setting is read asynchronously from the provider. Until the reading arrives
     * the zone known so far is returned (the device zone at first). If the reading turns out to
     * change the answer, callback runs once on the caller's thread so the caller can ask again;
     * it is not run when the answer stays the same. Without a Looper on the calling thread, or
     * without calendar access, the device zone is used and callback never runs.
     */
    public static String getTimeZone(Context context, Runnable callback) {
        synchronized (sTimeZoneLock) {
            final boolean expired = SystemClock.elapsedRealtime() - sLastQueryTime > TIME_ZONE_CACHE_MILLIS
                    || sLastQueryTime == 0;

            if (!sQueryInProgress && expired && context != null && Looper.myLooper() != null) {
                startTimeZoneQuery(context);
            }

            if (sQueryInProgress && callback != null) {
                sTimeZoneCallbacks.add(callback);
            }

            return getCurrentTimeZoneLocked();
        }
    }

    private static String getCurrentTimeZoneLocked() {
        if (sUseHomeTimeZone && sHomeTimeZone != null && sHomeTimeZone.length() > 0) {
            return sHomeTimeZone;
        }
        return TimeZone.getDefault().getID();
    }

    private static void startTimeZoneQuery(Context context) {
        try {
            final String zoneBeforeQuery = getCurrentTimeZoneLocked();
            TimeZoneQueryHandler handler = new TimeZoneQueryHandler(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context, zoneBeforeQuery);
            sQueryInProgress = true;
            sLastQueryTime = SystemClock.elapsedRealtime();
            handler.startQuery(0, null, CalendarContract.CalendarCache.URI, CALENDAR_CACHE_PROJECTION,
                    null, null, null);
        } catch (Exception e) {
            // No calendar provider or no permission: keep the device zone.
            sQueryInProgress = false;
            UiUtils.log(TAG, "startTimeZoneQuery() failed: " + e);
        }
    }

    private static class TimeZoneQueryHandler extends AsyncQueryHandler {
        private final String mZoneBeforeQuery;

        TimeZoneQueryHandler(Context context, String zoneBeforeQuery) {
            super(context.getContentResolver());
            mZoneBeforeQuery = zoneBeforeQuery;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            List<Runnable> toRun = new ArrayList<Runnable>();

            synchronized (sTimeZoneLock) {
                boolean useHome = false;
                String homeZone = null;
                if (cursor != null) {
                    try {
                        final int keyColumn = cursor.getColumnIndex(CalendarContract.CalendarCache.KEY);
                        final int valueColumn = cursor.getColumnIndex(CalendarContract.CalendarCache.VALUE);
                        while (keyColumn >= 0 && valueColumn >= 0 && cursor.moveToNext()) {
                            String key = cursor.getString(keyColumn);
                            String value = cursor.getString(valueColumn);
                            if (CalendarContract.CalendarCache.KEY_TIMEZONE_TYPE.equals(key)) {
                                useHome = !CalendarContract.CalendarCache.TIMEZONE_TYPE_AUTO.equals(value);
                            } else if (CalendarContract.CalendarCache.KEY_TIMEZONE_INSTANCES.equals(key)) {
                                homeZone = value;
                            }
                        }
                    } catch (Exception e) {
                        UiUtils.log(TAG, "onQueryComplete() failed: " + e);
                    } finally {
                        cursor.close();
                    }
                }

                sUseHomeTimeZone = useHome;
                sHomeTimeZone = homeZone;
                sQueryInProgress = false;

                // Callers are told only when the answer they already got is no longer right.
                if (!Utils.equals(mZoneBeforeQuery, getCurrentTimeZoneLocked())) {
                    toRun.addAll(sTimeZoneCallbacks);
                }
                sTimeZoneCallbacks.clear();
            }

            UiUtils.log(TAG, "onQueryComplete() time zone = " + getTimeZone(null, null));
            // Run outside the lock: a callback usually calls getTimeZone again.
            for (Runnable runnable : toRun) {
                runnable.run();
            }
        }
    }
}
