/*
 * Reads the Android call log through the content resolver and feeds each row to an
 * ICallLogConsumer. investigateCallLog checks its arguments, opens a cursor holding calls since a
 * relative day offset, newest first, then calls handleCallLog per row with number, date, type and
 * duration read by fixed column positions. The cursor is closed on every path, and any exception
 * makes the result false.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.Calendar;
import java.util.Date;

public class CallLogProvider implements ICallLogProvider {

    private Context mContext;

    private CallLogProvider(Context context){
        mContext = context;
    }

    public static CallLogProvider create(Context context) {
        if (context == null) {
            return null;
        }

        return new CallLogProvider(context);
    }

    @Override
    public boolean investigateCallLog(ICallLogConsumer consumer, int maxRelativeDateFromToday, int maxInvestigationCount) {
        // maxRelativeDateFromToday must be negative, counting days back from now; zero or positive
        // values, a null consumer or a negative count return false without querying.
        if (consumer == null || maxRelativeDateFromToday >= 0 || maxInvestigationCount < 0) {
            return false;
        }

        Cursor cursor = null;

        try {
            for (cursor = getCallLogsFor(maxRelativeDateFromToday, maxInvestigationCount); cursor.moveToNext();) {
                consumer.handleCallLog(getPhoneNumber(cursor),
                        getDate(cursor),
                        getCallType(cursor),
                        getDuration(cursor));
            }
        } catch (Exception ex){
            ex.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    private Cursor getCallLogsFor(int maxRelativeDateFromToday, int maxInvestigationCount) {
        String[] columns = new String[]{CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE};
        // Keeps rows whose DATE, in epoch milliseconds, is at or after the cutoff; with -7, a
        // query run now keeps calls from the same clock time seven days ago onward.
        String selection = String.format("%s >= %d", CallLog.Calls.DATE, getRelativeDateFromToday(maxRelativeDateFromToday).getTime());
        // Rows arrive newest first. The row limit goes in the uri's limit parameter, since newer
        // platforms refuse a limit in the sort clause.
        String orderBy = String.format("%s DESC", CallLog.Calls.DATE);
        // NO_LIMIT (0) leaves the uri unlimited; any positive count is sent as the limit query
        // parameter.
        Uri uri = maxInvestigationCount == NO_LIMIT ? CallLog.Calls.CONTENT_URI
                : CallLog.Calls.CONTENT_URI.buildUpon()
                        .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, String.valueOf(maxInvestigationCount))
                        .build();

        return mContext.getContentResolver().query(uri, columns, selection, null, orderBy);
    }

    /**
     * Adds the day offset to the current local time, keeping the time of day; Calendar rolls
     * across month and year boundaries.
     */
    private static Date getRelativeDateFromToday(int maxRelativeDateFromToday) {
        Date todayDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(todayDate);
        cal.add(Calendar.DATE, maxRelativeDateFromToday);

        return cal.getTime();
    }

    private String getPhoneNumber(Cursor cursor){
        return cursor.getString(COLUMN_INDEX.NUMBER);
    }

    private Date getDate(Cursor cursor){
        return new Date(cursor.getLong(COLUMN_INDEX.DATE));
    }

    private int getCallType(Cursor cursor){
        return cursor.getInt(COLUMN_INDEX.TYPE);
    }

    private int getDuration(Cursor cursor){
        return cursor.getInt(COLUMN_INDEX.DURATION);
    }

    /**
     * These positions match the order of the columns array in getCallLogsFor, so changing one
     * requires changing the other.
     */
    private static abstract class COLUMN_INDEX {
        private static final int TYPE = 0;
        private static final int NUMBER = 1;
        private static final int DURATION = 2;
        private static final int DATE = 3;
    }
}
