package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlSignIn;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.sub.StatusSettingFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/** A20: account calls through the auth center, made as the screens make them after sign-in. */
public class AccountCallsTest extends AppTestBase {

    @Before
    public void signInToMainScreen() throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, 0));
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the main screen", () -> nextStartedActivity() != null);
    }

    /** refreshAuthStatus takes in the server's account; unsubscribe and downgrade reservations are made and withdrawn. */
    @Test
    public void refreshAndReservations() throws Exception {
        int credits = account().getRemainingCredit();
        ServerControl.addSubscriber(server, MSISDN, 5); // credits bought elsewhere
        assertEquals(AuthenticationError.NONE, call(auth()::refreshAuthStatus));
        assertEquals(credits + 5, account().getRemainingCredit());

        assertEquals(AuthenticationError.NONE, call(auth()::unsubscribingReservation));
        assertTrue(account().isUnsubscribingReserved());
        assertEquals("WAITING_UNSUBSCRIPTION", ServerControl.subscriptionStatusOf(server, MSISDN));
        assertEquals(AuthenticationError.NONE, call(auth()::withdrawUnsubscribingReserved));
        assertFalse(account().isUnsubscribingReserved());
        assertEquals("SUBSCRIBED", ServerControl.subscriptionStatusOf(server, MSISDN));

        assertEquals(AuthenticationError.NONE, call(auth()::downgradingReservation));
        assertTrue(account().isDowngradingReserved());
        assertEquals(AuthenticationError.NONE, call(auth()::withdrawDowngradingReserved));
        assertFalse(account().isDowngradingReserved());
    }

    /** The push and intro-greeting switches and the time zone reach the server (read back with refreshAuthStatus). */
    @Test
    public void switchesAndTimeZoneReachTheServer() throws Exception {
        assertNotEquals("US/Central", account().getDefaultTimezoneId());
        assertEquals(AuthenticationError.NONE, call(cb -> auth().enablePushNotification(false, cb)));
        assertEquals(AuthenticationError.NONE, call(cb -> auth().enableIntroGreeting(false, cb)));
        assertEquals(AuthenticationError.NONE, call(cb -> auth().updateDefaultTimeZoneId("US/Central", cb)));
        assertFalse(account().isPushNotificationEnabled());

        assertEquals(AuthenticationError.NONE, call(auth()::refreshAuthStatus));
        assertFalse(account().isPushNotificationEnabled());
        assertFalse(account().isIntroGreetingEnabled());
        assertEquals("US/Central", account().getDefaultTimezoneId());
    }

    /**
     * The time zone picked on the recurring-status settings page (Status tab, Recurring, the
     * settings button) reaches the server and the app's account.
     */
    @Test
    public void recurringStatusTimeZoneReachesTheServer() throws Exception {
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainScreenNavigationTest.tab(main, R.id.scrollView, 1).performClick();
        MainScreenNavigationTest.tab(main, R.id.scrollStatusView, 2).performClick();
        while (nextStartedActivity() != null) ; // what the main screen asked for before
        MainScreenNavigationTest.mainView(main, R.id.btnSettings).performClick();
        StatusSettingFragmentActivity settingsScreen = launch(nextStartedActivity());
        waitFor("the recurring page", () -> settingsScreen.findViewById(R.id.spnTimeZone) != null);
        Spinner zones = settingsScreen.findViewById(R.id.spnTimeZone);
        String[] ids = settingsScreen.getResources().getStringArray(R.array.timezone_us_ids_listen);
        int central = java.util.Arrays.asList(ids).indexOf("US/Central");
        assertNotEquals("US/Central", account().getDefaultTimezoneId());
        zones.setSelection(central);
        waitFor("the time zone on the server", () -> "US/Central".equals(account().getDefaultTimezoneId()));
        assertEquals("US/Central", ServerControlSignIn.timeZoneOf(server, MSISDN));
    }

    private static IAuthenticationCenter auth() {
        return ListenApp.instance().authentication();
    }

    private static IAccount account() {
        return ListenApp.instance().getAccount();
    }

    /** Makes one call with a callback, as a screen does, and waits for its outcome. */
    private AuthenticationError call(Consumer<IAuthenticationCallback> request) throws InterruptedException {
        final AuthenticationError[] outcome = new AuthenticationError[1];
        request.accept(new IAuthenticationCallback() {
            @Override
            public void onComplete(AuthenticationError error) {
                outcome[0] = error;
            }

            @Override
            public void onComplete(AuthenticationErrorState error) {
                outcome[0] = error.getAuthenticationError();
            }
        });
        waitFor("the call's outcome", () -> outcome[0] != null);
        return outcome[0];
    }
}
