package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valsaro.metrorbt.stubserver.ServerControl;

/** Starts the app from the splash screen with the stored token of an account in a given state. */
abstract class SuspendedAccountTestBase extends AppTestBase {

    /**
     * Makes MSISDN a subscriber, puts it into the subscription status (and service billing, if not
     * null), starts the app with its token and returns the screen the app opens.
     */
    protected Intent startWithAccountIn(String status, String serviceBilling) throws Exception {
        String token = ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        if (status != null) ServerControl.setSubscriptionStatus(server, MSISDN, status, serviceBilling);
        return signIn(token);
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
