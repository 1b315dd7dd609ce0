/*
 * Tests the hidden server switch on the splash screen. Three taps on a hidden button open the
 * server settings, where a list row fills the address field. Done then stores the address, asks
 * the process to end and schedules the splash screen through AlarmManager. The @After step clears
 * a static flag that the switch leaves set, because statics outlive a single test in the same JVM.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.intro.ServerAddressSettingActivity;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** A18: the hidden server switch on the splash screen. */
public class SwitchServerTest extends AppTestBase {

    /** Three taps open the server settings; Done stores the chosen address and restarts the app. */
    @Test
    public void threeTapsSwitchTheServerAndRestart() throws Exception {
        startApp();
        // setup runs the activity through create, start and resume, so the button's listener is
        // attached.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View secret = splash.findViewById(R.id.btnChangeServer);
        secret.performClick();
        secret.performClick();
        // The third tap is the one that opens the settings screen.
        assertNull("two taps do nothing", nextStartedActivity());
        secret.performClick();
        Intent next = nextStartedActivity();
        assertEquals(ServerAddressSettingActivity.class.getName(), next.getComponent().getClassName());

        Activity settingsScreen = launch(next);
        EditText field = (EditText) settingsScreen.findViewById(R.id.etChangeServer);
        // The field starts with the address in use, which is the stub server's base URL.
        assertEquals(server.baseUrl(), field.getText().toString());
        View done = settingsScreen.findViewById(R.id.btnChangeServerDone);
        int[] at = new int[2];
        // getLocationInWindow fills x then y; at[1] is Done's top edge, so adding its height gives
        // its bottom edge, which must fit inside the window.
        done.getLocationInWindow(at);
        assertTrue("Done shows below the title bar", done.getHeight() > 0
                && at[1] + done.getHeight() <= settingsScreen.getWindow().getDecorView().getHeight());
        ListView list = (ListView) settingsScreen.findViewById(R.id.lvAddressList);
        // Tapping row 1 copies element 1 of the address list into the field.
        list.getAdapter().getView(1, null, list).performClick();
        String chosen = ListenAppConfig.WebServers.SERVER_ADDR_LSIT[1];
        assertEquals(chosen, field.getText().toString());

        // exits is expected to report that the click asked for the process to end; the assertion
        // depends on it.
        assertTrue("the process ends", ErrorScreensTest.exits(
                () -> settingsScreen.findViewById(R.id.btnChangeServerDone).performClick()));
        assertEquals(chosen, ListenAppConfig.Preference.DEFAULT_SERVER_ADDR.getValue());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent holds the intent that restarts the app at the splash screen.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        // The splash screen stays put while the settings are open: no sign-in screen comes up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertNull(nextStartedActivity());
    }

    /** The switch turns off the sign-in screen for the rest of the process; the next test gets a fresh one. */
    @After
    public void endOfProcess() throws Exception {
        // The flag is a private static on SubscriptionActivity, reached by reflection; the null
        // target below marks it as static.
        Field disabled = SubscriptionActivity.class.getDeclaredField("isShowDisabled");
        disabled.setAccessible(true);
        // false is the state a fresh process starts with.
        disabled.set(null, false);
    }
}
