/*
 * Starts the app with the account trial-suspended and checks the renew screen it lands on. With
 * billing set to pay, renewing opens the main screen and the server marks the account subscribed.
 * With billing left unpaid, the app opens its exception screen with the trial-suspended case and
 * the insufficient-deposit code, and the server status stays unchanged.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.intro.TrialSuspendedActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.junit.Test;

public class RenewAfterTrialSuspensionTest extends SuspendedAccountTestBase {

    /** A14: a trial-suspended account sees the renew screen; once billing pays, renewing enters the app. */
    @Test
    public void renewsWhenBillingPays() throws Exception {
        Intent screen = startWithAccountIn("TRIAL_SUSPENDED", null);
        assertScreen(TrialSuspendedActivity.class, screen);
        TrialSuspendedActivity activity = launch(screen);
        // The renew button's caption carries the plan's price.
        assertTrue(((TextView) activity.findViewById(R.id.tvSubscriptionBtnInfo)).getText().toString().contains("$1.99"));

        // Billing is set to pay before the tap, so the renewal request succeeds.
        ServerControl.setBillingPaid(server, true);
        activity.findViewById(R.id.btnRenewItNow).performClick();

        assertScreen(MainActivity.class, nextScreen("the main screen"));
        assertEquals("SUBSCRIBED", ServerControl.subscriptionStatusOf(server, MSISDN));
    }

    /** Unpaid billing: the renewal is declined, the app shows its payment error and the account stays suspended. */
    @Test
    public void unpaidRenewalShowsThePaymentError() throws Exception {
        TrialSuspendedActivity activity = launch(startWithAccountIn("TRIAL_SUSPENDED", null));

        activity.findViewById(R.id.btnRenewItNow).performClick();

        // Billing was never set to pay in this test, so the renewal is refused.
        Intent error = nextScreen("the error screen");
        assertScreen(ExceptionCasesActivity.class, error);
        assertEquals(ExceptionCasesActivity.CASE_TRIAL_SUSPENDED, error.getIntExtra("key_exception_case", -1));
        assertEquals("INSUFFICIENT_DEPOSIT", error.getStringExtra("key_error_code"));
        // The failed renewal leaves the server's status as it was.
        assertEquals("TRIAL_SUSPENDED", ServerControl.subscriptionStatusOf(server, MSISDN));
    }
}
