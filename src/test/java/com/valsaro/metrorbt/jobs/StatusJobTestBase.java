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
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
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

/** Opens a status sub-tab from the app's start and plays the system's part for status services and alarms. */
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
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, 0));
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = nextStartedActivity()) != null);
        mainScreen = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        main = mainScreen.get();
        tab(R.id.scrollView, 1).performClick();
        tab(R.id.scrollStatusView, subTab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") T page = (T) MainScreenNavigationTest.currentFragment(main);
        return page;
    }

    /** A view of the main layout itself (its title bar, tab bars), not one inside a pager page. */
    protected View mainView(int id) {
        return find(main.findViewById(android.R.id.content), id);
    }

    private View tab(int barId, int index) {
        ViewGroup bar = (ViewGroup) mainView(barId);
        return ((ViewGroup) bar.getChildAt(0)).getChildAt(index).findViewById(R.id.pageTitle);
    }

    private static View find(View v, int id) {
        if (v.getId() == id) return v;
        if (!(v instanceof ViewGroup) || v instanceof ViewPager) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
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

    /** Fires the app's alarm whose intent targets the class, as the alarm clock would; false when none is set. */
    protected boolean fireAlarm(Class<?> target) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && target.getName().equals(shadowOf(operation).getSavedIntent().getComponent().getClassName())) {
                operation.send();
                return true;
            }
        }
        return false;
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
}
