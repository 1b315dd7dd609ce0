package com.valsaro.metrorbt.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Opens the main screen's pages the status and drive jobs start from, and taps their rows. */
abstract class StatusJobTestBase extends AppTestBase {
    protected MainActivity main;

    /** Signs a subscriber in from the splash screen and taps the main tab at that index. */
    protected <T extends Fragment> T openTab(int index) throws Exception {
        return openTab(index, () -> { });
    }

    /** The same, with the account's server-side state prepared before the app starts. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T openTab(int index, Runnable prepareAccount) throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, 0));
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        prepareAccount.run();
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = nextStartedActivity()) != null);
        main = launch(next[0]);
        ViewGroup row = (ViewGroup) ((ViewGroup) mainButton(R.id.scrollView)).getChildAt(0);
        row.getChildAt(index).findViewById(R.id.pageTitle).performClick();
        waitFor("the page", () -> MainScreenNavigationTest.currentFragment(main).getView() != null);
        return (T) MainScreenNavigationTest.currentFragment(main);
    }

    /** A view of the main layout itself, not one of the same id inside a pager page. */
    protected View mainButton(int id) {
        return mainView(main.findViewById(android.R.id.content), id);
    }

    /** Drains the started-activity queue and returns its last entry. */
    protected Intent lastStartedActivity() {
        Intent last = null;
        for (Intent i = nextStartedActivity(); i != null; i = nextStartedActivity()) last = i;
        return last;
    }

    private static View mainView(View v, int id) {
        if (v.getId() == id) return v;
        if (!(v instanceof ViewGroup) || v instanceof ViewPager) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = mainView(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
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
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
        }
        return null;
    }

    /** Fires the alarm the app set for that receiver, as the system does at its time. */
    protected static void fireAlarm(Class<?> receiver) throws PendingIntent.CanceledException {
        alarmFor(receiver).operation.send();
    }

    /** Drags the seek bar's thumb to a place and lets it go. */
    protected static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }
}
