package com.valsaro.metrorbt.ui.main.status_calendar;

/**
 * Holder for the calendar event data the calendar status passes around. One EventInfo describes
 * one occurrence (instance) of a calendar event, as read from CalendarContract.Instances with
 * StatusCalendarController.PROJECTION.
 */
public final class CalendarController {

    private CalendarController() {
    }

    /**
     * One event occurrence. Times are epoch milliseconds; startDay is the Julian day the
     * occurrence starts on. id is the event id and instanceId the id of this occurrence, which is
     * what the block list of StatusCalendarController keys on.
     */
    public static class EventInfo {
        public long id;
        public long instanceId;
        public long begin;
        public long end;
        public int startDay;
        public String title;
        public boolean allDay;

        public EventInfo() {
        }

        /**
         * True when the occurrence has begun and not yet ended at the given time. Both bounds are
         * strict, as in StatusCalendarController.activateStatusIfNeeded.
         */
        public boolean isOngoingAt(long timeMillis) {
            return begin < timeMillis && end > timeMillis;
        }
    }
}
