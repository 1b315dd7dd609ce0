/*
 * Tests contact phone-number lookup and call-log accumulation under Robolectric. A fake contacts
 * provider is registered for the contacts authority, so the real ContentResolver passes the
 * lookup's queries to it. The first test expects empty rows and repeated numbers to be dropped,
 * and an unknown contact to yield null. The second test feeds five calls through a lambda
 * ICallLogProvider and checks how they are grouped and counted per number.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberMatchingTest {

    /** A contacts provider holding rows of number, normalized number, name and type. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows come back only for a selection ending in "=1", which the test uses as contact
            // 1; any other id, such as 2, gets an empty cursor, so getPhoneNumber returns null for
            // it.
            if (!selection.endsWith("=1")) {
                return cursor;
            }
            // The first two numbers have the same digits once the leading "+" or "00" is ignored,
            // the third is empty, and the fourth has no normalized form; the test expects only the
            // first and fourth to survive.
            Object[][] rows = {
                    {"+49 30 1234567", "+49301234567", "Anna", Phone.TYPE_MOBILE},
                    {"0049301234567", "0049301234567", "Anna", Phone.TYPE_HOME},
                    {"", null, "Anna", Phone.TYPE_WORK},
                    {"030 7654321", null, "Anna", Phone.TYPE_WORK},
            };
            for (Object[] row : rows) {
                // Each value is placed by its column name in the caller's projection, so columns
                // can come in any order; a projected column not listed here stays null.
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (projection[i].equals(Phone.NUMBER)) values[i] = row[0];
                    else if (projection[i].equals(Phone.NORMALIZED_NUMBER)) values[i] = row[1];
                    else if (projection[i].equals(Phone.DISPLAY_NAME)) values[i] = row[2];
                    else if (projection[i].equals(Phone.TYPE)) values[i] = row[3];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactNumbersSkipEmptyAndDuplicateRows() {
        // Registering under "com.android.contacts" makes the resolver's queries on contacts URIs
        // reach ContactsProvider.query.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        List<ContactPhoneNumberInfo> numbers = ContactPhoneNumberFindingRule.getPhoneNumberList(resolver, 1);
        assertEquals(2, numbers.size());
        assertEquals("+49 30 1234567", numbers.get(0).getPhoneNumber());
        assertEquals("030 7654321", numbers.get(1).getPhoneNumber());
        assertEquals("+49 30 1234567", ContactPhoneNumberFindingRule.getPhoneNumber(resolver, 1));
        assertNull(ContactPhoneNumberFindingRule.getPhoneNumber(resolver, 2));
        assertNull(ContactPhoneNumberFindingRule.getPhoneNumberList(null, 1));
    }

    @Test
    public void callHistoryCountsCallsPerNumber() {
        // The lambda ignores the day and count limits and always emits the same five calls, three
        // of them in different forms of one number.
        ICallLogProvider log = (consumer, days, max) -> {
            consumer.handleCallLog("+49301234567", new Date(), CallLog.Calls.INCOMING_TYPE, 10);
            consumer.handleCallLog("0049301234567", new Date(), CallLog.Calls.MISSED_TYPE, 0);
            consumer.handleCallLog("004930 1234567", new Date(), CallLog.Calls.OUTGOING_TYPE, 5);
            consumer.handleCallLog("", new Date(), CallLog.Calls.OUTGOING_TYPE, 5);
            consumer.handleCallLog("5551234", new Date(), CallLog.Calls.REJECTED_TYPE, 0);
            return true;
        };
        List<CallHistory> histories = CallHistoryAccumulator.create(log, ICallLogProvider.NO_LIMIT)
                .getAccumulatedCallHistoriesWithin(-30);
        // The three forms of +49301234567 are expected to merge into one history and the empty
        // number to be dropped; 5551234 forms the second history.
        assertEquals(2, histories.size());
        assertEquals("+49301234567", histories.get(0).getPhoneNumber());
        // The incoming and the missed call both count as incoming (2), and the one outgoing call
        // gives 1.
        assertEquals(2, histories.get(0).getIncomingCallCount());
        assertEquals(1, histories.get(0).getOutgoingCallCount());
        // The rejected call on 5551234 adds nothing to the incoming count.
        assertEquals(0, histories.get(1).getIncomingCallCount());
        // A null provider yields no accumulator.
        assertNull(CallHistoryAccumulator.create(null, 0));
    }
}
