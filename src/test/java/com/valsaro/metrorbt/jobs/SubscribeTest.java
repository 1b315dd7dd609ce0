package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A9: a signed-in non-subscriber joins; the billing side answers unpaid. */
public class SubscribeTest extends SubscriptionJobTestBase {

    /** Join on the intro, confirm: the charge is declined and the app shows its payment error. */
    @Test
    public void joinIsDeclaredUnpaid() throws Exception {
        SubscriptionActivity sub = openSubscriptionScreen();
        signInWithPin(sub);
        waitForSection(sub, R.id.llGetYourFreeSong, "the intro");
        sub.findViewById(R.id.btnGetYourFree).performClick();
        waitForSection(sub, R.id.llIntroConfirm, "the join confirmation");
        sub.findViewById(R.id.btnIntroConfirm).performClick();

        final Intent[] next = new Intent[1];
        waitFor("the failure screen", () -> (next[0] = nextStartedActivity()) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sub.getString(R.string.subscription_popup_subscribe_failure_title), shadowOf(dialog).getTitle().toString());
        assertEquals(ExceptionCasesActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(ExceptionCasesActivity.CASE_SUBSCRIBE_FAILURE, next[0].getIntExtra("key_exception_case", -1));
        assertEquals("INSUFFICIENT_DEPOSIT", next[0].getStringExtra("key_error_code"));
        assertEquals("WAITING_SUBSCRIPTION", ServerControl.subscriptionStatusOf(server, MSISDN));
    }
}
