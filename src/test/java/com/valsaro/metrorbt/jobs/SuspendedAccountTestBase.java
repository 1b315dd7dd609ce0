package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.robolectric.Robolectric;


/** Starts the app from the splash screen with the stored token of an account in a given state. */
abstract class SuspendedAccountTestBase extends AppTestBase {

    /**
     * Makes MSISDN a subscriber, puts it into the subscription status (and service billing, if not
     * null), starts the app with its token and returns the screen the app opens.
     */
    protected Intent startWithAccountIn(String status, String serviceBilling) throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, 0));
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        if (status != null) ServerControl.setSubscriptionStatus(server, MSISDN, status, serviceBilling);
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextScreen("the first screen");
    }

    /** Waits for the next screen the app starts. */
    protected Intent nextScreen(String what) throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor(what, () -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }

    protected static void assertScreen(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }
}
