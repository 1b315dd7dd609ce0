package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlSubscription;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

/** Starts the app with no token and signs the number in with a PIN on the subscription screen. */
abstract class SubscriptionJobTestBase extends AppTestBase {

    /** From the launcher to the subscription screen's PIN step, with the carrier list loaded. */
    protected SubscriptionActivity openSubscriptionScreen() throws Exception {
        return subscriptionScreen(signIn(null));
    }

    /** The subscription screen the intent opens, once its carrier list is loaded. */
    protected SubscriptionActivity subscriptionScreen(Intent intent) throws Exception {
        assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());
        SubscriptionActivity sub = launch(intent);
        Spinner carriers = sub.findViewById(R.id.spCarriers);
        waitFor("the carrier list", () -> carriers.getAdapter().getCount() > 1);
        return sub;
    }

    /** Requests a PIN for MSISDN on the carrier the screen shows, enters the one the server made and taps Verify. */
    protected void signInWithPin(SubscriptionActivity sub) throws Exception {
        ((EditText) sub.findViewById(R.id.etPhoneNumber)).setText(MSISDN);
        shadowOf(Looper.getMainLooper()).idle();
        sub.findViewById(R.id.btnGetPinCode).performClick();
        EditText pin = sub.findViewById(R.id.etVerifyPin);
        waitFor("the PIN field", pin::isEnabled);
        pin.setText(server.lastPinFor(MSISDN));
        sub.findViewById(R.id.btnVerify).performClick();
    }

    /** As signInWithPin, on the carrier of that name. */
    protected void signInWithPin(SubscriptionActivity sub, String carrier) throws Exception {
        Spinner carriers = sub.findViewById(R.id.spCarriers);
        for (int i = 1; i < carriers.getCount(); i++) if (carrier.equals(carriers.getItemAtPosition(i))) carriers.setSelection(i);
        signInWithPin(sub);
    }

    /** Signs a legacy CallerTunes subscriber in with a PIN; returns the screen once it offers the upgrade. */
    protected SubscriptionActivity openLegacyUpgradeOffer() throws Exception {
        ServerControlSubscription.addLegacyCallerTunesSubscriber(server, MSISDN);
        SubscriptionActivity sub = openSubscriptionScreen();
        signInWithPin(sub);
        waitForSection(sub, R.id.llLegacyCTLayout, "the upgrade offer");
        return sub;
    }

    /** Waits until the screen shows the section with that id. */
    protected void waitForSection(SubscriptionActivity sub, int id, String what) throws InterruptedException {
        View v = sub.findViewById(id);
        waitFor(what, () -> v.getVisibility() == View.VISIBLE);
    }
}
