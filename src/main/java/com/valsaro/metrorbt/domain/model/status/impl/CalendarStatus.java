/*
 * Models a status tied to a calendar event, keeping the event title, start and end times, the
 * calendar id and the event id. Instances come only through create, which rejects a missing tone,
 * rbt, title or calendar id and stores a clone of the rbt. The title and the formatted event range
 * supply the playing text, and isTimeOverlapped tells whether a moment falls inside the event.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.status.IStatus;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarStatus extends Status {
    private String calendarId;
    private long eventId;
    private long eventStart;
    private long eventEnd;
    private String eventTitle;

    private CalendarStatus(IRbt rbt, ToneType toneType, int durationInMin, String eventTitle, long eventStart, long eventEnd,
                           String calendarId, long eventId) {
        super(rbt, toneType, durationInMin, false);

        this.eventTitle = eventTitle;
        this.eventStart = eventStart;
        this.eventEnd = eventEnd;
        this.calendarId = calendarId;
        this.eventId = eventId;
    }

    /**
     * TextUtils.isEmpty counts null as empty, so a null title or calendar id also yields null.
     */
    public static CalendarStatus create(IRbt rbt, ToneType toneType, int durationInMin, String eventTitle,
                                        long eventStart, long eventEnd, String calendarId, long eventId) {
        if (rbt == null || toneType == null || TextUtils.isEmpty(eventTitle) || TextUtils.isEmpty(calendarId)) {
            return null;
        } else {
            return new CalendarStatus(rbt.clone(), toneType, durationInMin, eventTitle, eventStart, eventEnd, calendarId, eventId);
        }
    }

    /**
     * Current epoch milliseconds as text; two calls in the same millisecond return the same id.
     */
    public static String getNewCalendarId() {

        Date date = new Date();
        return String.valueOf(date.getTime());
    }

    public String getCalendarId() {
        return calendarId;
    }

    @Override
    public String getStatusPlayingInfo() {
        return eventTitle;
    }

    /**
     * Formats the start to end range with date and time in the device's default time zone and
     * locale, using the app context.
     */
    @Override
    public String getSubStatusPlayingInfo() {
        String timeZone = TimeZone.getDefault().getID();
        StringBuilder sb = new StringBuilder(50);
        Formatter f = new Formatter(sb, Locale.getDefault());

        return DateUtils.formatDateRange(ListenApp.instance().context(), f, eventStart, eventEnd, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE, timeZone).toString();
    }

    @Override
    public CalendarStatus clone() {
        return CalendarStatus.create(mRbt, getToneType(), getDurationInMin(), eventTitle, eventStart, eventEnd, calendarId, eventId);
    }

    /**
     * Two calendar statuses match when their calendar ids are equal ignoring case; any other
     * status falls back to the base comparison.
     */
    @Override
    public boolean isEqual(IStatus status) {
        if (status instanceof CalendarStatus) {
            return (((CalendarStatus)status).getCalendarId().equalsIgnoreCase(calendarId));
        } else {
            return super.isEqual(status);
        }
    }

    /**
     * Both ends are inclusive: with start 1000 and end 2000, 999 gives false, 1000 and 2000 give
     * true, and 2001 gives false.
     */
    public boolean isTimeOverlapped(long time) {
        if (eventStart > time) return false;
        if (eventEnd >= time) return true;

        return false;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public long getEventStart() {
        return eventStart;
    }

    public long getEventEnd() {
        return eventEnd;
    }

    public long getEventId() {
        return eventId;
    }
}
