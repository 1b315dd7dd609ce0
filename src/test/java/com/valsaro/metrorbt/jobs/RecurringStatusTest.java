/*
 * Walks the recurring-status page (status page 2) through its life: refusing a Done with nothing
 * set, creating a status on one weekday, adding today, firing its checker alarm, stopping and
 * deleting it. A second test checks that a noon start time reopens as 12 PM. The server's copy is
 * read as strings that hold the status id, a seven-character weekday mask built by days, and a
 * time range. Waits poll the UI and the server, because each change reaches the server
 * asynchronously.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.services.status.RecurringEventChecker;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.status_recurring.FragmentRecurring;

import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

public class RecurringStatusTest extends StatusJobTestBase {
    /**
     * Sunday comes first, so an index here equals Calendar.DAY_OF_WEEK minus one.
     */
    private static final int[] WEEKDAYS = {R.id.tvWeekDaySun, R.id.tvWeekDayMon, R.id.tvWeekDayTue,
            R.id.tvWeekDayWed, R.id.tvWeekDayThu, R.id.tvWeekDayFri, R.id.tvWeekDaySat};

    /** C5: create a recurring status (after a Done with nothing chosen), change its days, it plays at its time, stop it, delete it. */
    @Test
    public void createChangePlayAndDelete() throws Exception {
        FragmentRecurring page = openStatusPage(2);
        View root = page.getView();
        // Done with no status or time chosen must bring up the please-set-time message.
        root.findViewById(R.id.btnSetRecurringStatusNow).performClick();
        root.findViewById(R.id.btnDone).performClick();
        assertEquals(main.getString(R.string.recurring_please_set_time_msg), message());
        tapDialogButton(YES);

        pickFirstStatus(root);
        assertEquals("Sleeping, send a text", ((TextView) root.findViewById(R.id.llSelectStatusBtnOn).findViewById(R.id.tvTitle)).getText().toString());
        createStartedServices();

        // The weekday is taken in the account's time zone, not the host's, so near midnight it
        // still matches the day the app uses. Sunday (1) gives 0 and Saturday (7) gives 6;
        // tomorrow for 6 wraps to (6 + 1) % 7 = 0.
        int today = Calendar.getInstance(TimeZone.getTimeZone(ListenApp.instance().getAccount().getDefaultTimezoneId())).get(Calendar.DAY_OF_WEEK) - 1;
        int tomorrow = (today + 1) % 7;
        View form = root.findViewById(R.id.recurringDateTimeLayout);
        form.findViewById(WEEKDAYS[tomorrow]).performClick();
        // All day: the time range stored on the server is 0000-0000.
        form.findViewById(R.id.ivAllDay).performClick();
        root.findViewById(R.id.btnDone).performClick();
        waitFor("the recurring status on the server", () -> ServerControlStatus.recurringOf(server, MSISDN).size() == 1);
        // For example, if today is Tuesday (2), tomorrow is 3, and the expected entry is "3000005
        // 0001000 0000-0000".
        assertEquals("3000005 " + days(tomorrow) + " 0000-0000", ServerControlStatus.recurringOf(server, MSISDN).get(0));
        waitFor("the list", () -> root.findViewById(R.id.rlStatusRecurringList).getVisibility() == View.VISIBLE);
        createStartedServices();
        assertNotNull("the first recurring status starts its checker", alarmFor(RecurringEventChecker.class));

        // Tapping the row's date opens the time popup, where today's weekday is added.
        row(root).findViewById(R.id.rlDate).performClick();                 // add today
        waitFor("the time popup", () -> latestDialog().findViewById(R.id.ivAllDay) != null);
        latestDialog().findViewById(WEEKDAYS[today]).performClick();
        tapDialogButton(YES);
        // The mask is independent of argument order; with today 2 and tomorrow 3 it becomes
        // "0011000".
        waitFor("the changed days", () -> ServerControlStatus.recurringOf(server, MSISDN).get(0).contains(days(today, tomorrow)));
        // The dialog must be caught now and seen to close before the alarm fires, so the checker
        // runs on the days the app took from the server.
        Dialog pleaseWait = latestDialog();                                 // the app takes the new days from the server's answer
        waitFor("the app to have the answer", () -> !pleaseWait.isShowing());
        createStartedServices();

        // fireAlarm reports whether an alarm for the checker was pending and fired.
        assertTrue("the recurring checker's alarm", fireAlarm(RecurringEventChecker.class));
        waitFor("the status playing", () -> root.findViewById(R.id.nowPlayingStatus).getVisibility() == View.VISIBLE);
        assertEquals("3000005 Recurring 0", ServerControlStatus.activeStatusOf(server, MSISDN));
        assertEquals("Sleeping, send a text", ((TextView) root.findViewById(R.id.tvStatusRbtTitle)).getText().toString());

        root.findViewById(R.id.btnStatusStopNow).performClick();
        waitFor("the list again", () -> root.findViewById(R.id.rlStatusRecurringList).getVisibility() == View.VISIBLE);
        // Stopping clears the active status on the server.
        assertEquals(null, ServerControlStatus.activeStatusOf(server, MSISDN));

        row(root).findViewById(R.id.ivDeleteCalendar).performClick();
        tapDialogButton(YES);
        waitFor("the intro", () -> root.findViewById(R.id.rlStatusRecurringInfo).getVisibility() == View.VISIBLE);
        // Deleting the only recurring status leaves the server's list empty and brings back the
        // intro view.
        assertEquals(Collections.emptyList(), ServerControlStatus.recurringOf(server, MSISDN));
    }

    /** C5: a start time set to noon opens again as 12 PM, so saving it as it is keeps noon. */
    @Test
    public void noonOpensAgainAsNoon() throws Exception {
        View root = openStatusPage(2).getView();
        root.findViewById(R.id.btnSetRecurringStatusNow).performClick();
        View start = root.findViewById(R.id.recurringDateTimeLayout).findViewById(R.id.tvTimeStart);
        start.performClick();                                                   // opens on 0:00, 12 AM
        // One step of AM/PM moves 12 AM to 12 PM, which is noon.
        latestDialog().findViewById(R.id.ivRecurringAmPmUp).performClick();
        latestDialog().findViewById(R.id.btnSave).performClick();
        // Reopening the picker must rebuild the hour and AM/PM from the saved noon.
        start.performClick();
        Dialog popup = latestDialog();
        assertEquals("12 " + main.getString(R.string.recurring_time_PM),
                ((TextView) popup.findViewById(R.id.tvRecurringHour)).getText() + " " + ((TextView) popup.findViewById(R.id.tvRecurringAmPm)).getText());
    }

    private String message() throws InterruptedException {
        // Both checks are needed: the latest dialog may be absent or may have no standard message
        // view.
        waitFor("a message", () -> latestDialog() != null && latestDialog().findViewById(android.R.id.message) != null);
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static View row(View root) {
        ListView list = root.findViewById(R.id.llRecurringStatusList);
        // Builds row 0 through the adapter instead of relying on the ListView having been laid
        // out.
        return list.getAdapter().getView(0, null, list);
    }

    private static String days(int... on) {
        // Seven zeros, one per weekday in WEEKDAYS order; each given index becomes '1'. Repeated
        // days are harmless, and an index outside 0 to 6 throws StringIndexOutOfBoundsException.
        StringBuilder mask = new StringBuilder("0000000");
        for (int d : on) mask.setCharAt(d, '1');
        return mask.toString();
    }
}
