/*
 * Checks the waiting-list branch of the subscription screen against the test server. Both tests
 * open the screen through the base class, and pickUnsupportedCarrier then selects the fourth
 * carrier entry and confirms that the e-mail input has replaced the number form. Only after that
 * do they type an address and press Go. The first test expects a thank-you dialog and one stored
 * entry holding the address and the carrier name; the second expects a refusal toast and an empty
 * list.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlSubscription;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A13: a user of a carrier the service does not reach yet leaves an e-mail address for the
 * waiting list.
 */
public class WaitingListTest extends SubscriptionJobTestBase {

    /** Picking an out-of-service carrier swaps the number form for the e-mail one; Go joins its list. */
    @Test
    public void joinsWaitingListForUnsupportedCarrier() throws Exception {
        SubscriptionActivity sub = pickUnsupportedCarrier(openSubscriptionScreen());
        ((EditText) sub.findViewById(R.id.etEmail)).setText("ann@example.com");
        sub.findViewById(R.id.btnGo).performClick();

        String thanks = sub.getString(R.string.membership_auth_thank_you_popup_msg);
        // The null check comes first because no dialog exists until the server answers;
        // contentEquals compares the dialog's CharSequence message with the expected String.
        waitFor("the thank-you message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && thanks.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        List<JsonObject> list = ServerControlSubscription.waitingListOf(server);
        assertEquals(1, list.size());
        assertEquals("ann@example.com", list.get(0).get("email").getAsString());
        assertEquals("the carrier the user picked", "Prairie Mobile", list.get(0).get("carrierName").getAsString());
    }

    /** An address that is not an e-mail address is refused on the phone, and nothing is sent. */
    @Test
    public void invalidEmailIsRefused() throws Exception {
        SubscriptionActivity sub = pickUnsupportedCarrier(openSubscriptionScreen());
        ((EditText) sub.findViewById(R.id.etEmail)).setText("ann@example");
        sub.findViewById(R.id.btnGo).performClick();
        // Runs the click's posted work so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sub.getString(R.string.membership_auth_invalid_email_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ServerControlSubscription.waitingListOf(server).size());
    }

    private SubscriptionActivity pickUnsupportedCarrier(SubscriptionActivity sub) {
        Spinner carriers = sub.findViewById(R.id.spCarriers);
        // The label is the stay-tuned format filled with the carrier name, so index 3 must be that
        // carrier's entry; the assert fails early if the spinner order changes.
        String label = sub.getString(R.string.membership_auth_stay_tuned_carrier, "Prairie Mobile");
        assertEquals(label, carriers.getAdapter().getItem(3));
        carriers.setSelection(3);
        // setSelection only posts the selection callback; idling the main looper runs it so the
        // visibility swap can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, sub.findViewById(R.id.llEmailInput).getVisibility());
        assertEquals(View.GONE, sub.findViewById(R.id.llValidCarrier).getVisibility());
        return sub;
    }
}
