package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.intro.IAPSuspendedUserActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.junit.Test;

public class RenewAfterInAppSuspensionTest extends SuspendedAccountTestBase {

    /** A15: an account suspended on in-app billing sees the renew screen; once billing pays, renewing enters the app. */
    @Test
    public void renewsWhenBillingPays() throws Exception {
        Intent screen = startWithAccountIn("SUSPENDED", "ApplePass");
        assertScreen(IAPSuspendedUserActivity.class, screen);
        IAPSuspendedUserActivity activity = launch(screen);
        waitFor("the plan's price", () -> ((TextView) activity.findViewById(R.id.tvSubscriptionBtnInfo)).getText().toString().contains("1.99"));

        ServerControl.setBillingPaid(server, true);
        activity.findViewById(R.id.btn_renew_it_now).performClick();

        assertScreen(MainActivity.class, nextScreen("the main screen"));
        assertEquals("SUBSCRIBED", ServerControl.subscriptionStatusOf(server, MSISDN));
    }

    /** Suspension on carrier billing is not an in-app one: the app shows the suspended-account case, not the renew screen. */
    @Test
    public void carrierBilledSuspensionShowsTheSuspendedCase() throws Exception {
        Intent screen = startWithAccountIn("SUSPENDED", "CarrierMRC");
        assertScreen(ExceptionCasesActivity.class, screen);
        assertEquals(ExceptionCasesActivity.CASE_SUSPENDED_CUSTOMERS, screen.getIntExtra("key_exception_case", -1));
    }
}
