package com.valsaro.metrorbt.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.status_calendar.StatusCalendarController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the main screen's pages the status and drive jobs start from, taps their rows, and plays
 * the system's part for status services and alarms.
 */
public abstract class StatusJobTestBase extends AppTestBase {
    protected MainActivity main;
    protected ActivityController<MainActivity> mainScreen;
    /** The services the app started, created by the test as the system would. */
    protected final List<Service> services = new ArrayList<>();

    /** Signs a subscriber in from the splash screen and opens the Status tab's sub-tab (0 manual, 1 calendar, 2 recurring, 3 location). */
    protected <T extends Fragment> T openStatusPage(int subTab) throws Exception {
        // The device's clock shows the time of day (Robolectric's framework clock starts near 1970,
        // while the app's own System.currentTimeMillis reads the host's clock).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Robolectric keeps one class loader for all tests: the calendar controller of an earlier
        // test's process would stay, so this process starts without one, as a new process does.
        Field controller = StatusCalendarController.class.getDeclaredField("mStatusCalendarController");
        controller.setAccessible(true);
        controller.set(null, null);
        openTab(1);
        MainScreenNavigationTest.tab(main, R.id.scrollStatusView, subTab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") T page = (T) MainScreenNavigationTest.currentFragment(main);
        return page;
    }

    /** Creates each service the app asked to start since the last call, as the system would. */
    protected void createStartedServices() throws Exception {
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
             i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            Service running = null;
            for (Service s : services) if (s.getClass().getName().equals(i.getComponent().getClassName())) running = s;
            if (running != null && !shadowOf(running).isStoppedBySelf()) {
                running.onStartCommand(i, 0, services.size() + 1);
                continue;
            }
            @SuppressWarnings("unchecked") Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            services.add(Robolectric.buildService(cls, i).create().startCommand(0, 1).get());
        }
    }

    /** Waits for the latest dialog to be an alert and taps its button. */
    protected void tapDialogButton(int which) throws InterruptedException {
        waitFor("a popup", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;

    /** Signs a subscriber in from the splash screen and taps the main tab at that index. */
    protected <T extends Fragment> T openTab(int index) throws Exception {
        return openTab(index, () -> { });
    }

    /** The same, with the account's server-side state prepared before the app starts. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T openTab(int index, Runnable prepareAccount) throws Exception {
        String token = ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 5); // the plan's monthly credits
        prepareAccount.run();
        mainScreen = Robolectric.buildActivity(MainActivity.class, signIn(token)).setup();
        main = mainScreen.get();
        MainScreenNavigationTest.tab(main, R.id.scrollView, index).performClick();
        waitFor("the page", () -> MainScreenNavigationTest.currentFragment(main).getView() != null);
        return (T) MainScreenNavigationTest.currentFragment(main);
    }

    /** A view of the main layout itself, not one of the same id inside a pager page. */
    protected View mainButton(int id) {
        return MainScreenNavigationTest.mainView(main, id);
    }

    /** Drains the started-activity queue and returns its last entry. */
    protected Intent lastStartedActivity() {
        Intent last = null;
        for (Intent i = nextStartedActivity(); i != null; i = nextStartedActivity()) last = i;
        return last;
    }

    /** Taps the page's status button and picks the first status the list dialog offers. */
    protected void pickFirstStatus(View root) throws InterruptedException {
        root.findViewById(R.id.llSelectStatusBtnOff).performClick();
        waitFor("the status list", () -> latestDialog().findViewById(R.id.lvStatus) != null);
        tapChild(latestDialog().findViewById(R.id.lvStatus), 0, 0);
        tapDialogButton(YES);
    }

    /** The row the expandable list shows for a child, tapped. */
    protected static View tapChild(ExpandableListView list, int group, int child) {
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        row.performClick();
        return row;
    }

    /** The alarm the app set for that receiver, or null. */
    protected static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
        }
        return null;
    }

    /** Fires the alarm the app set for that receiver, as the system does at its time; false when none is set. */
    protected static boolean fireAlarm(Class<?> receiver) throws PendingIntent.CanceledException {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(receiver);
        if (alarm == null) return false;
        alarm.operation.send();
        return true;
    }

    /** Drags the seek bar's thumb to a place and lets it go. */
    protected static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }
}
