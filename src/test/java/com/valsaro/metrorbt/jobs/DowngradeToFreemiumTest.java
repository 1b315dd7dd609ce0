/*
 * Runs the trial-suspended downgrade end to end, launching each screen from the intent the
 * previous one started. The popup's positive button commits the change. The result is then checked
 * on both sides: the subscription status the server holds and the billing plan of the app's
 * in-memory account. A change that only one side sees fails the test.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.FreemiumActivity;
import com.valsaro.metrorbt.ui.intro.TrialSuspendedActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DowngradeToFreemiumTest extends SuspendedAccountTestBase {

    /** A16: after a trial suspension, "no thank you" then "try freemium" moves the account to the free plan and enters the app. */
    @Test
    public void downgradesAndEntersTheApp() throws Exception {
        TrialSuspendedActivity suspended = launch(startWithAccountIn("TRIAL_SUSPENDED", null));
        suspended.findViewById(R.id.btn_no_thank_you).performClick();
        FreemiumActivity freemium = launch(nextScreen("the freemium screen"));

        freemium.findViewById(R.id.btn_try_freemium).performClick();
        // The popup appears asynchronously after the click, so the test polls for an RNAlertDialog
        // before pressing its positive button; pressing at once would hit an earlier dialog or
        // none.
        waitFor("the start popup", () -> ShadowDialog.getLatestDialog() instanceof RNAlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertScreen(MainActivity.class, nextScreen("the main screen"));
        assertEquals("SUBSCRIBED", ServerControl.subscriptionStatusOf(server, MSISDN));
        assertEquals(BillingPlanType.FREEMIUM, ListenApp.instance().getAccount().getBillingPlanType());
    }
}
