package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.junit.Test;

/** F7: pushes arrive as the system's c2dm broadcast; each is notified, and its tap opens its target. */
public class PushMessageTest extends AppTestBase {
    private NotificationManager notifications;

    @Test
    public void pushesAreNotifiedAndTheirTapsOpenTheirTargets() throws Exception {
        MainActivity main = MainScreenNavigationTest.openMainScreen(this);
        MainScreenNavigationTest.sideMenuPage(this, main, 3);         // Drive
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(MainActivity.ViewPagerAdapter.PAGE_DRIVE, pager.getCurrentItem());
        notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        String me = ListenApp.instance().getAccount().getId();

        // 203 top music: the tap brings the running main screen to the store
        Intent tap = push("This week's top tones", "type", "203", "userId", me, "alertMessage", "This week's top tones");
        Intent toMain = tapThrough(tap);
        assertTrue((toMain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();   // singleTop: the running one gets it
        system.callActivityOnPause(main);
        system.callActivityOnNewIntent(main, toMain);
        system.callActivityOnResume(main);
        assertEquals(MainActivity.ViewPagerAdapter.PAGE_STORE, pager.getCurrentItem());

        // the same for another subscriber, or a paid-subscriber notice whose time is over, is dropped
        int shown = notifications.getActiveNotifications().length;
        sendPush("type", "203", "userId", me + "0", "alertMessage", "not mine");
        sendPush("type", "207", "userId", me, "alertMessage", "over", "activatedTime", "2020-01-01T00:00:00.000+0000", "duration", "60");
        assertEquals(shown, notifications.getActiveNotifications().length);

        // 206 monthly charge: text from the app with the price; the tap opens the main screen only
        tap = push(main.getString(R.string.push_charge_mrc_noti_msg, "$4.99"), "type", "206", "userId", me, "currencyPrice", "$4.99");
        assertEquals(MainActivity.class.getName(), tapThrough(tap).getComponent().getClassName());

        // 101 with a link: the tap hands the page to the browser
        tap = push("News", "type", "101", "alertMessage", "News", "linkUrl", "www.example.org/news");
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://www.example.org/news", tap.getDataString());
    }

    /** Sends the push as the push service would and returns what tapping its notification (the one showing the text) starts. */
    private Intent push(String text, String... extras) throws Exception {
        sendPush(extras);
        Notification[] shown = new Notification[1];
        waitFor("the notification " + text, () -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) shown[0] = n;
            }
            return shown[0] != null;
        });
        Intent[] started = shadowOf(shown[0].contentIntent).getSavedIntents();
        return started[started.length - 1];
    }

    private void sendPush(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valsaro.metrorbt");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ListenApp.instance().context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the splash screen the notification names and returns the screen it starts last (on top). */
    private Intent tapThrough(Intent tap) throws Exception {
        while (nextStartedActivity() != null) { }
        launch(tap);
        Intent[] top = new Intent[1];
        waitFor("the target", () -> (top[0] = nextStartedActivity()) != null);   // most recent first
        return top[0];
    }
}
