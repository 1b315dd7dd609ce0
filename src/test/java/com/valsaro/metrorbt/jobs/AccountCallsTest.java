package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCenter;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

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

    /** requestToken gives a token for a known number and "" for an unknown one; a bad time zone is refused and not kept. */
    @Test
    public void tokenAndRefusals() throws Exception {
        assertFalse(requestToken(MSISDN).isEmpty());
        assertEquals("", requestToken("2145559999"));

        String zone = account().getDefaultTimezoneId();
        assertNotEquals(AuthenticationError.NONE, call(cb -> auth().updateDefaultTimeZoneId("Mars/Olympus_Mons", cb)));
        assertEquals(zone, account().getDefaultTimezoneId());
    }

    private static IAuthenticationCenter auth() {
        return ListenApp.instance().authentication();
    }

    private static IAccount account() {
        return ListenApp.instance().getAccount();
    }

    private String requestToken(String msisdn) throws InterruptedException {
        final String[] token = new String[1];
        auth().requestToken(msisdn, t -> token[0] = t);
        waitFor("the token answer", () -> token[0] != null);
        return token[0];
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
