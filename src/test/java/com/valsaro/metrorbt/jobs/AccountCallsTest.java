package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** A20: account calls through the auth center that no screen covers, made after sign-in. */
public class AccountCallsTest extends AppTestBase {

    @Before
    public void signInToMainScreen() throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0));
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the main screen", () -> nextStartedActivity() != null);
    }

    /**
     * The unsubscribe and downgrade reservations, which no screen of the app makes (UnSubscribeActivity
     * is started by nothing), are made through the auth center and reach the server; the account
     * screens' tests withdraw them, the push and intro-greeting switches are SettingsTest's, the
     * time zone StatusSettingsTest's and the refresh on resume PendingSubscriptionRefreshTest's.
     */
    @Test
    public void reservationsReachTheServer() throws Exception {
        assertEquals(AuthenticationError.NONE, call(auth()::unsubscribingReservation));
        assertTrue(account().isUnsubscribingReserved());
        assertEquals("WAITING_UNSUBSCRIPTION", ServerControl.subscriptionStatusOf(server, MSISDN));
        assertEquals(AuthenticationError.NONE, call(auth()::withdrawUnsubscribingReserved));
        assertFalse(account().isUnsubscribingReserved());
        assertEquals("SUBSCRIBED", ServerControl.subscriptionStatusOf(server, MSISDN));

        assertEquals(AuthenticationError.NONE, call(auth()::downgradingReservation));
        assertTrue(account().isDowngradingReserved());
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
