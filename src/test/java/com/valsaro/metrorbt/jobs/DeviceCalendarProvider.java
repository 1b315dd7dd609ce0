/*
 * Plays the device's calendar provider with one in-memory SQLite table of event instances that
 * addEvent fills. A query for instances/whenbyday/startDay/endDay returns the rows whose day span
 * overlaps that range, narrowed by the caller's selection and sorted by the caller's order. Any
 * other uri gets an empty cursor. Inserts, deletes and updates throw.
 */
package com.valsaro.metrorbt.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The device's calendar provider as the calendar status reads it (Robolectric has none): event
 * instances of the device's calendar accounts, queried by Julian day with the caller's selection
 * and order, and an empty calendar cache (the calendar follows the device's time zone).
 */
public class DeviceCalendarProvider extends ContentProvider {
    /**
     * The database is created in onCreate and lives only as long as this provider.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each test starts with no events.
        db = SQLiteDatabase.create(null);
        // end is quoted because END is an SQL keyword; the columns carry the names of the instance
        // fields the app asks for.
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, title TEXT, eventLocation TEXT, allDay INTEGER,"
                + " hasAlarm INTEGER, displayColor INTEGER, rrule TEXT, begin INTEGER, `end` INTEGER, event_id INTEGER,"
                + " startDay INTEGER, endDay INTEGER, selfAttendeeStatus INTEGER, organizer TEXT, ownerAccount TEXT,"
                + " canOrganizerRespond INTEGER, eventTimezone TEXT, visible INTEGER, account_name TEXT)");
        return true;
    }

    /** Adds one timed occurrence of an event in the account's calendar. */
    void addEvent(long eventId, String accountName, String title, long begin, long end) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("allDay", 0);
        v.put("begin", begin);
        v.put("end", end);
        v.put("event_id", eventId);
        // The offset is in milliseconds but getJulianDay takes seconds, hence the /1000; for
        // example, +3600000 ms becomes 3600 s.
        v.put("startDay", android.text.format.Time.getJulianDay(begin, java.util.TimeZone.getDefault().getOffset(begin) / 1000));
        v.put("endDay", android.text.format.Time.getJulianDay(end, java.util.TimeZone.getDefault().getOffset(end) / 1000));
        v.put("ownerAccount", accountName);
        v.put("account_name", accountName);
        v.put("visible", 1);
        v.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        db.insert("instances", null, v);
        // Observers of the events uri are told of the change, so a screen already open can reload.
        getContext().getContentResolver().notifyChange(Uri.parse("content://com.android.calendar/events"), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // The range path has four segments: instances, whenbyday, the first day and the last day.
        if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("whenbyday")) {
            // A row overlaps the range when it starts on or before the last day and ends on or
            // after the first. The caller's selection is wrapped in parentheses so that any OR in
            // it cannot escape the AND. For example, a query for one day D matches an event
            // spanning D-1 to D.
            String where = "startDay <= ? AND endDay >= ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
            String[] args = new String[2 + (selectionArgs == null ? 0 : selectionArgs.length)];
            // The last day fills the first placeholder and the first day the second, matching the
            // order in the where clause.
            args[0] = path.get(3);
            args[1] = path.get(2);
            // The caller's arguments follow the two day arguments, in the order their placeholders
            // appear.
            if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 2, selectionArgs.length);
            return db.query("instances", projection, where, args, null, null, sortOrder);
        }
        // Other uris, such as the calendar cache, get an empty cursor of the asked columns, or key
        // and value if none were asked.
        return new MatrixCursor(projection == null ? new String[]{"key", "value"} : projection);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
