/*
 * Plays the phone's contacts and call-log providers with one in-memory SQLite database. It holds
 * contacts, a data table of phone rows, a phones view joining the two, and calls. install
 * registers the same instance under both authorities, so the app's writes all throw and only
 * addContact and addCall seed data. query picks a table from the uri: the call-log authority reads
 * calls, phone_lookup matches by digits, photo paths are empty, data/phones reads the view, and
 * anything else reads contacts.
 */
package com.valsaro.metrorbt.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The phone's contacts and call log as the device's own providers hold them (Robolectric has
 * neither): contacts with their phone rows, phone-number lookup, and the call log, in SQLite.
 */
public class DeviceContacts extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider under the contacts and call-log authorities. */
    static DeviceContacts install() {
        // setupContentProvider creates the provider under the contacts authority. The call-log
        // authority is then pointed at this same instance, so both share one database.
        DeviceContacts provider = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider);
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // has_phone_number defaults to 1 because addContact always adds a phone row.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER,"
                + " has_phone_number INTEGER DEFAULT 1, photo_id INTEGER)");
        // data1 holds the number as given, data2 its type, and digits the number with every
        // non-digit removed, which is the column lookups compare.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, digits TEXT)");
        // The view renames data1 to number and brings in the contact's name, star and photo
        // columns, so one phone query has them all.
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, display_name, data1, data2, digits,"
                + " data1 AS number, starred, has_phone_number, photo_id FROM data JOIN contacts ON contacts._id = contact_id");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, duration INTEGER)");
        return true;
    }

    /** Adds a contact with one mobile number; returns its contact id. */
    long addContact(String name, String number, boolean starred) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("starred", starred ? 1 : 0);
        long id = db.insert("contacts", null, contact);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("data1", number);
        phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // For example, "(214) 555-0199" is stored in digits as "2145550199".
        phone.put("digits", number.replaceAll("[^0-9]", ""));
        db.insert("data", null, phone);
        return id;
    }

    /** Adds a call from or to the number, minutes ago. */
    void addCall(String number, int type, long minutesAgo, int seconds) {
        ContentValues call = new ContentValues();
        call.put("number", number);
        // date is wall-clock milliseconds; for example, minutesAgo 5 gives now minus 300000.
        call.put("date", System.currentTimeMillis() - minutesAgo * 60_000L);
        call.put("type", type);
        call.put("duration", seconds);
        db.insert("calls", null, call);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Sort orders that arrive with COLLATE LOCALIZED have it dropped before they reach SQLite.
        String order = sortOrder == null ? null : sortOrder.replace(" COLLATE LOCALIZED", "");
        String path = uri.getPath();
        // The authority is checked first, because call-log uris reach the same provider as
        // contacts.
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            return db.query("calls", projection, selection, selectionArgs, null, null, order);
        }
        if (path.startsWith("/phone_lookup/")) {
            // The number is the uri's last segment reduced to digits, so formatting differences
            // between the stored and looked-up number do not matter; contact_id is returned as
            // _id.
            String digits = uri.getLastPathSegment().replaceAll("[^0-9]", "");
            return db.rawQuery("SELECT contact_id AS _id, display_name, photo_id, starred, number FROM phones WHERE digits = ?",
                    new String[]{digits});
        }
        if (path.endsWith("/photo")) {
            // An empty cursor of the asked columns means every photo lookup finds nothing.
            return new MatrixCursor(projection); // nobody has a photo
        }
        // Only paths starting with /data/phones read the phones view; every other path reads the
        // contacts table.
        String table = path.startsWith("/data/phones") ? "phones" : "contacts";
        return db.query(table, projection, selection, selectionArgs, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
