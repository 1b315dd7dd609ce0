/*
 * Receives a broadcast and, if the status calendar is enabled, runs an asynchronous query for
 * today's and tomorrow's calendar event instances. It then schedules timer tasks that activate the
 * user's selected status as a calendar status for events that are upcoming or in progress.
 * onReceive stores the context, time zone, a QueryHandler and a Timer in fields that every later
 * step reads, so it must run before any query or scheduling. The query result arrives in
 * QueryHandler.onQueryComplete, which drops all-day events and those beginning more than an hour
 * after the query time, then hands the rest to handleQueriedEvents. That resets and refills the
 * status manager's calendar status list, schedules one activation task per event on the shared
 * Timer, and passes the list to StatusCalendarController.
 */
package com.valsaro.metrorbt.services.status;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_calendar.CalendarContract;
import com.valsaro.metrorbt.ui.main.status_calendar.CalendarController;
import com.valsaro.metrorbt.ui.main.status_calendar.StatusCalendarController;
import com.valsaro.metrorbt.ui.main.status_calendar.Utils;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarEventChecker extends BroadcastReceiver {
  private static String TAG = CalendarEventChecker.class.getSimpleName();

  /**
   * A new handler is created in each onReceive; its completion callback drives the rest of the
   * flow.
   */
  private CalendarEventChecker.QueryHandler mQueryHandler;
  /**
   * Time zone ID used for every Time built here, so "now" and day boundaries are computed in that
   * zone; mTZUpdater refreshes it.
   */
  private String mTimeZone;

  private Context mContext;
  /**
   * A new Timer is made in each onReceive, and every activation task of that run is scheduled on
   * it.
   */
  private Timer mTimer;

  /**
   * Handed to Utils.getTimeZone as a callback. When run, it reloads the time zone and repeats the
   * whole check, so scheduling uses the new zone.
   */
  private final Runnable mTZUpdater = new Runnable() {
    @Override
    public void run() {
      UiUtils.log(TAG, "mTZUpdater updated() mTimeZone(Pre) = " + mTimeZone);
      // Passes itself again as the callback, as onReceive does.
      mTimeZone = Utils.getTimeZone(mContext, this);
      UiUtils.log(TAG, "mTZUpdater updated() mTimeZone = " + mTimeZone);

      checkUpdatedCalendarEventAndSetAlarm();
    }
  };

  @Override
  public void onReceive(Context context, Intent intent) {
    UiUtils.log(TAG, "onReceive() intent = " + intent.toString());

    // These fields must be set before checkUpdatedCalendarEventAndSetAlarm, which reads mContext,
    // mTimeZone and mQueryHandler, and later mTimer.
    mContext = context;
    mTimeZone = Utils.getTimeZone(context, mTZUpdater);
    mQueryHandler =  new QueryHandler(context.getContentResolver());
    mTimer = new Timer();

    checkUpdatedCalendarEventAndSetAlarm();
  }

  private void checkUpdatedCalendarEventAndSetAlarm() {
    UiUtils.log(TAG, "checkUpdatedCalendarEventAndSetAlarm()");

    // check if the status calendar is set
    if (!isStatusCalendarSet()) {
      // With the status calendar disabled nothing is queried, and no alarms or calendar statuses
      // are touched.
      return;
    }

    getEvents();
  }

  private boolean isStatusCalendarSet() {
    StatusCalendarController controller = StatusCalendarController.getInstance();
    return controller.isEnabledStatusCalendar(mContext);
  }

  private void getEvents() {
    Time time = new Time(mTimeZone);
    time.set(System.currentTimeMillis());

    // toMillis(false) gives epoch millis. The Julian day is taken with this zone's gmtoff, so
    // "today" is the local day rather than the UTC one.
    long millis = time.toMillis(false);
    int julianDay = Time.getJulianDay(millis, time.gmtoff);

    // Token 0 is the only token used here. Cancelling first drops a still-pending query on this
    // handler, so only the latest result is handled.
    mQueryHandler.cancelOperation(0);
    // The day range runs from today through tomorrow, and the one-hour cutoff in
    // buildEventInfoFromCursor narrows it further. Passing null selects the non-search by-day URI.
    Uri queryUri = buildQueryUri(julianDay, julianDay + 1 , null);

    UiUtils.log(TAG, "queryUri = " + queryUri.toString());

    String selection = StatusCalendarController.getInstance().getSelection();
    String[] selectionArgs = StatusCalendarController.getInstance().getSelectionArg();
    // Sorted by day, then start time, then title, so events are processed in chronological order.
    String orderBy = "startDay ASC, begin ASC, title ASC";
    // The Time is passed as the cookie and read back in onQueryComplete as the reference for the
    // one-hour cutoff.
    mQueryHandler.startQuery(0, time, queryUri, StatusCalendarController.PROJECTION, selection, selectionArgs, orderBy);
  }

  /**
   * A search path segment is added only for a non-null searchQuery; the callers (this checker and
   * the calendar status page) pass null, so the by-day URI is used.
   */
  public static Uri buildQueryUri(int startDay, int endDay, String searchQuery) {
    Uri uri = searchQuery == null ? CalendarContract.Instances.CONTENT_BY_DAY_URI : CalendarContract.Instances.CONTENT_SEARCH_BY_DAY_URI;
    Uri.Builder builder = uri.buildUpon();
    // Each day is appended as a numeric path segment, start day before end day.
    ContentUris.appendId(builder, startDay);
    ContentUris.appendId(builder, endDay);
    if (searchQuery != null) {
      builder.appendPath(searchQuery);
    }

    return builder.build();
  }


  /**
   * The event occurrence at the cursor's current row of an Instances query made with
   * StatusCalendarController.PROJECTION.
   */
  public static CalendarController.EventInfo readEventInfo(Cursor cursor) {
    // Column indexes follow StatusCalendarController.PROJECTION
    CalendarController.EventInfo eventInfo = new CalendarController.EventInfo();
    eventInfo.begin = cursor.getLong(7);
    eventInfo.end = cursor.getLong(8);
    eventInfo.startDay = cursor.getInt(10);
    eventInfo.title = cursor.getString(1);
    // Any nonzero value counts as all-day.
    eventInfo.allDay = cursor.getInt(3) != 0;
    eventInfo.id = cursor.getLong(9);
    eventInfo.instanceId = cursor.getLong(0);
    return eventInfo;
  }


  /*========================================*
   * QueryHandler
   *========================================*/
  private class QueryHandler extends AsyncQueryHandler {
    /**
     * Set from the cookie on each completion and read by buildEventInfoFromCursor to compute the
     * cutoff time.
     */
    private Time mQueryTime;

    public QueryHandler(ContentResolver cr) {
      super(cr);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      // Keep the query time passed as the cookie
      if (cookie instanceof Time) {
        mQueryTime = (Time) cookie;
      }

      List<CalendarController.EventInfo> queriedEventInfoList = new LinkedList<>();
      if (cursor != null) {
        UiUtils.log(TAG, "Query time(ms): Count: " + cursor.getCount());
      }

      // A null cursor counts as zero rows. The cursor is closed on both branches.
      int size = cursor != null ? cursor.getCount() : 0;
      if (size > 0) { // there's an event(s)
        // Rows that fail the filters come back as null and are skipped, so the list may be shorter
        // than size.
        for (int i = 0; i < size; i++) {
          CalendarController.EventInfo eventInfo = buildEventInfoFromCursor(cursor, i);
          if (eventInfo != null) {
            queriedEventInfoList.add(eventInfo);
          }
        }
        cursor.close();
      } else {
        if (cursor != null) { // there's no event
          cursor.close();
        }
      }

      // Called even when the list is empty; handleQueriedEvents then returns without touching
      // alarms or statuses.
      handleQueriedEvents(queriedEventInfoList);
    }

    private CalendarController.EventInfo buildEventInfoFromCursor(Cursor cursor, int position) {
      // -1 means the first row; onQueryComplete passes positions 0 through size - 1.
      if (position == -1) {
        cursor.moveToFirst();
      } else{
        cursor.moveToPosition(position);
      }

      CalendarController.EventInfo eventInfo = readEventInfo(cursor);

      UiUtils.log(TAG, "begin: " + eventInfo.begin + " end: " + eventInfo.end + " title: " + eventInfo.title + " allday: " + eventInfo.allDay);

      if (eventInfo.allDay) { // we're not interested in all day event
        return null;
      }

      // Example: a query made at 10:00 gives a cutoff of 11:00. An event beginning at 11:30 today,
      // or at any time tomorrow, is dropped, while one at 10:45, or one that began at 09:00, is
      // kept.
      long oneHourAfterTime = mQueryTime.toMillis(false) + (60 * 60 * 1000);
      if (eventInfo.begin > oneHourAfterTime) {
        UiUtils.log(TAG, "oneHourAfter: " + oneHourAfterTime + " ignored");
        return null;
      }

      return eventInfo;
    }
  }


  private void handleQueriedEvents(List<CalendarController.EventInfo> events) {
    // An empty result leaves the existing calendar status list and the registered events as they
    // were.
    if (events == null || events.size() == 0) {
      return;
    }

    UiUtils.log(TAG, "handleQueriedEvents() events = " + events);

    // Set Alarm
    setAlarms(events);
    // Registered after alarms are set, using the same filtered list.
    StatusCalendarController.getInstance().updateRegisteredEvents(events);
  }

  private void setAlarms(List<CalendarController.EventInfo> events) {
    IStatusManager statusManager = ListenApp.instance().statusManager();
    StatusCalendarController statusCalendarController = StatusCalendarController.getInstance();
    // If either is missing, nothing is scheduled and the calendar status list is not reset.
    if (statusManager == null || statusCalendarController == null) {
      return;
    }

    // Cleared before the loop, so the list holds only statuses for this query's events.
    statusManager.resetCalendarStatusList();

    for (CalendarController.EventInfo event : events) {
      // Read per event on the zone-adjusted clock, so delay is the millis until that event begins.
      long current = getCurrentTime();
      long delay = event.begin - current;
      UiUtils.log(TAG, "setAlarms() delay = " + delay + " title: " + event.title + " begin: " + event.begin + " end: " + event.end + " current Time = " + current + " id: " + event.instanceId);

      // Without a selected status, events are skipped entirely: no task is scheduled and no
      // calendar status is added.
      if (statusCalendarController.getSelectedStatus() != null) {
        if (delay > 0) {
          try {
            // Shift the delay by the second-to-last digit of the user's phone number plus a random jitter,
            // so that devices don't all activate at the same moment.
            long userDelay = 0;
            String phoneNumber = ListenApp.instance().getAccount().getPhoneNumber();
            // Example: a number ending in 72 gives digit 7, so userDelay = (7 - 4) * 12000 = 36000
            // ms; digit 0 gives -48000 ms. A substring or parse failure is caught below and leaves
            // delay unchanged.
            int i = Integer.parseInt(phoneNumber.substring(phoneNumber.length()-2,phoneNumber.length()-1));
            userDelay = (i-4)*(200 * 60);

            SecureRandom r = new SecureRandom();
            int rNum = r.nextInt(10);
            // rNum is 0 to 9, which adds between -1000 and +800 ms.
            userDelay += ((rNum - 5) * 200);

            delay += userDelay;

            // Negative jitter can pull an imminent event below zero. Clamping stops Timer.schedule
            // from rejecting a negative delay and makes the task run at once.
            if(delay < 0) {
              delay = 0;
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          UiUtils.log(TAG, "setAlarms() #2 delay = " + delay);

          TimerTask timerTaskToActivate = getTimerTaskToActivate(event);
          mTimer.schedule(timerTaskToActivate, delay);

          // Duration in whole minutes of the full event; for example, 10:00 to 11:30 gives
          // 5,400,000 / 60,000 = 90.
          int duration = (int) (event.end - event.begin)/(1000 * 60);
          CalendarStatus calendarStatusAfterCooking = CalendarStatus.create(statusCalendarController.getSelectedStatus().getRbt(), ToneType.STATUS, duration, event.title, event.begin, event.end, CalendarStatus.getNewCalendarId(), event.instanceId);
          statusManager.addCalendarStatus(calendarStatusAfterCooking);
        } else if (event.end > current) { // activate right now
          UiUtils.log(TAG, "setAlarms() #2 delay = " + delay);
          TimerTask timerTaskToActivate = getTimerTaskToActivate(event);
          mTimer.schedule(timerTaskToActivate, 0);

          // Uses the minutes remaining rather than the full length, truncated; with under a minute
          // left this gives 0, which becomes 1.
          int durationFromCurrent = (int) (event.end - current)/(1000 * 60);
          durationFromCurrent = durationFromCurrent == 0 ? 1 : durationFromCurrent;

          CalendarStatus calendarStatusAfterCooking = CalendarStatus.create(statusCalendarController.getSelectedStatus().getRbt(), ToneType.STATUS, durationFromCurrent, event.title, event.begin, event.end, CalendarStatus.getNewCalendarId(), event.instanceId);
          statusManager.addCalendarStatus(calendarStatusAfterCooking);
        }
      }
    }
  }

  private TimerTask getTimerTaskToActivate(CalendarController.EventInfo eventInfo) {
    // The task runs on the Timer's thread. If the app is not initialized, it starts the app first
    // and activates only when startup succeeds.
    return new TimerTask() {
      @Override
      public void run() {
        if (!ListenApp.instance().isInitialized()) {
          ListenApp.instance().start(new IStarterCallback() {
            @Override
            public void onComplete(boolean success) {
              if (success) {
                activateStatus(eventInfo);
              }
            }
          });
        } else {
          activateStatus(eventInfo);
        }
      }

      // Conditions are checked again at fire time, since state may change between scheduling and
      // running. An ended event, a missing status manager, an already active calendar status or an
      // instance blocked in StatusCalendarController each stops activation silently. Any exception
      // is printed and swallowed.
      private void activateStatus(CalendarController.EventInfo eventInfo) {
        try {
          UiUtils.log(TAG, "activateStatus() #1");

          long expiration = eventInfo.end;
          long current = getCurrentTime();

          if (expiration < current) { // Sanity check
            return;
          }

          IStatusManager statusManager = ListenApp.instance().statusManager();
          if (statusManager == null) {
            return;
          }

          IActiveStatus activeStatus = statusManager.getActiveStatus();
          if (activeStatus != null && activeStatus.getStatusType() == StatusType.Calendar) { // Sanity check
            return;
          }

          StatusCalendarController statusController = StatusCalendarController.getInstance();
          if (statusController.isBlockedInstanceId(eventInfo.instanceId)) { // Sanity check
            return;
          }

          CalendarStatus calendarStatusAfterCooking = statusController.getCalendarStatusAfterCooking(eventInfo, current);
          UiUtils.log(TAG, "activateStatus() #2 status = " + calendarStatusAfterCooking.getStatusPlayingInfo() + " subInfo = " + calendarStatusAfterCooking.getSubStatusPlayingInfo());
          // The activation result is ignored.
          statusManager.activateStatus(calendarStatusAfterCooking, StatusType.Calendar, new IStatusManagerCallback() {
            @Override
            public void onComplete(StatusManagerRequest request, StatusManagerError error) {
            }
          });
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    };
  }

  private long getCurrentTime() {
    // Returns the current time in epoch millis, truncated to the whole second by the Time fields.
    final Time time = new Time(mTimeZone);
    time.set(System.currentTimeMillis());
    return time.toMillis(false);
  }
}
