package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;
import com.valsaro.metrorbt.util.BillingControl;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** A9: a signed-in non-subscriber joins; the billing side answers unpaid. */
public class SubscribeTest extends SubscriptionJobTestBase {

    /**
     * Join on the intro, confirm, on a carrier without carrier billing: Google billing declines it
     * unpaid and nothing changes; paid (test control), the join subscribes with the purchase's token.
     */
    @Test
    public void joinIsDeclaredUnpaid() throws Exception {
        SubscriptionActivity sub = openSubscriptionScreen();
        signInWithPin(sub, "Lakeshore Cellular");
        waitForSection(sub, R.id.llGetYourFreeSong, "the intro");
        sub.findViewById(R.id.btnGetYourFree).performClick();
        waitForSection(sub, R.id.llIntroConfirm, "the join confirmation");
        sub.findViewById(R.id.btnIntroConfirm).performClick();
        waitFor("the billing answer", () -> ShadowLog.getLogsForTag("IabHelper").stream().anyMatch(l -> l.msg.startsWith("Purchase finished")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no failure screen", nextStartedActivity());
        assertEquals("WAITING_SUBSCRIPTION", ServerControl.subscriptionStatusOf(server, MSISDN));

        BillingControl.setPaid(true);
        sub.findViewById(R.id.btnIntroConfirm).performClick();
        waitFor("the main screen", sub::isFinishing);
        assertEquals("SUBSCRIBED", ServerControl.subscriptionStatusOf(server, MSISDN));
        assertEquals(ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.getValue(), ServerControl.giabPurchaseTokenOf(server, MSISDN));
    }
}
