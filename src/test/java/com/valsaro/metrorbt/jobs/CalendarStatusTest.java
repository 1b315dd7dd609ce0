/*
 * Runs the calendar-status job on status page 1. It installs a calendar provider holding two
 * events already under way, one each for two Google accounts, and grants the calendar and account
 * permissions. Pressing Done with no account brings up a please-set-account dialog. Choosing the
 * first account then lists only that account's event. Once the app's started services exist,
 * firing the CalendarEventChecker alarm makes the server's active status a calendar status and
 * shows the now-playing view. Finally the cached preference is read back with the app's
 * serializer, and it must name the same calendar and event as the live status list.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;
import com.valsaro.metrorbt.foundation.persistent.json.IndexedStorageJSON;
import com.valsaro.metrorbt.services.status.CalendarEventChecker;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.status_calendar.FragmentStatusCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CalendarStatusTest extends StatusJobTestBase {

    /** C4: allow a calendar account and choose a tone (after a Done with no account); an event under way plays it. */
    @Test
    public void calendarEventPlaysTheChosenStatus() throws Exception {
        FragmentStatusCalendar page = openStatusPage(1);
        View root = page.getView();
        // The provider is registered under com.android.calendar, so the app's calendar queries
        // reach its in-memory table.
        DeviceCalendarProvider calendar = Robolectric.setupContentProvider(DeviceCalendarProvider.class, "com.android.calendar");  // the device's calendar
        long now = System.currentTimeMillis();
        // Both events began ten minutes ago and end in fifty and twenty minutes, so both are under
        // way when the checker runs.
        calendar.addEvent(1, "pat@example.com", "Dentist", now - 10 * 60_000L, now + 50 * 60_000L);
        calendar.addEvent(2, "work@example.com", "Standup", now - 10 * 60_000L, now + 20 * 60_000L);

        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());   // the device's accounts
        shadowOf(accounts).addAccount(new Account("pat@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("work@example.com", "com.google"));
        // Both permissions are granted before the button is tapped, which lists the accounts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.GET_ACCOUNTS);
        root.findViewById(R.id.btnSetCalendarStatusNow).performClick();
        ListView accountList = root.findViewById(R.id.lvCalendarAccounts);
        // There is one row per added account.
        assertEquals(2, accountList.getAdapter().getCount());

        // A tone is chosen while no account is selected, so the Done press that follows raises the
        // account dialog.
        pickFirstStatus(root);
        root.findViewById(R.id.btnDone).performClick();
        assertEquals(main.getString(R.string.calendar_please_set_account_msg),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        tapDialogButton(YES);

        View account = accountList.getAdapter().getView(0, null, accountList);
        assertEquals("pat@example.com", ((TextView) account.findViewById(R.id.tvAccountName)).getText().toString());
        account.performClick();
        root.findViewById(R.id.btnDone).performClick();
        // The wait ends at exactly one event: Standup belongs to the work account, so seeing only
        // one row shows the list is filtered by the chosen account.
        waitFor("the event list", () -> root.findViewById(R.id.rlStatusCalendarList).getVisibility() == View.VISIBLE
                && ((ListView) root.findViewById(R.id.lvCalendarEventList)).getAdapter().getCount() == 1);
        ListView events = root.findViewById(R.id.lvCalendarEventList);
        assertEquals("Dentist", ((TextView) events.getAdapter().getView(0, null, events).findViewById(R.id.tvEventTitle)).getText().toString());
        assertEquals("Busy with an appointment", ((TextView) root.findViewById(R.id.tvSelectedStatusTitle)).getText().toString());

        // The services must exist before the alarm fires, or nothing would receive it.
        createStartedServices();
        assertTrue("the calendar checker's alarm", fireAlarm(CalendarEventChecker.class));
        // String.valueOf keeps the wait from failing while no status is active yet; the prefix
        // checks the id and the Calendar kind.
        waitFor("the calendar status on the server", () -> String.valueOf(ServerControlStatus.activeStatusOf(server, MSISDN)).startsWith("3000007 Calendar "));
        waitFor("the status playing", () -> root.findViewById(R.id.nowPlayingStatus).getVisibility() == View.VISIBLE);
        String cache = ListenAppConfig.Preference.CALENDAR_STATUS_CACHE.getValue(); // what the next start reads back
        CalendarStatus saved = ListenApp.instance().serializer().readCalendarStatusList(IndexedStorageJSON.createFromString(cache)).getStatus(0);
        CalendarStatus playing = ListenApp.instance().statusManager().getCalendarStatusList().getStatus(0);
        // The ids are joined into one string, so a mismatch shows both calendar and event in the
        // failure.
        assertEquals(playing.getCalendarId() + " event " + playing.getEventId(), saved.getCalendarId() + " event " + saved.getEventId());
    }
}
