/*
 * Adds a subscriber, marks it as migrated on the server, and signs it in with a PIN. It then
 * checks that the monthly-price EULA appears and that accepting it records consent on the server
 * and moves on to the intro animation.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlSubscription;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

import org.junit.Test;

/** A11: a subscriber moved over from the old service accepts the EULA after signing in. */
public class MigrationEulaTest extends SubscriptionJobTestBase {

    @Test
    public void migratedSubscriberAcceptsEula() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        // With the migration mark set, sign-in leads to the EULA section instead of the usual
        // subscription steps.
        ServerControlSubscription.setMigrated(server, MSISDN, "LISTEN");
        SubscriptionActivity sub = openSubscriptionScreen();
        signInWithPin(sub);
        waitForSection(sub, R.id.llMigrationEula, "the EULA");
        TextView price = sub.findViewById(R.id.tvMigrationAcceptPrice);
        // The price is formatted through the app's monthly-price string, so the check holds
        // whatever that string's wording.
        assertEquals(sub.getString(R.string.common_price_month, "$1.99"), price.getText().toString());

        sub.findViewById(R.id.btnMigrationAccept).performClick();
        waitForSection(sub, R.id.llIntroAnimation, "the intro animation");
        // Consent is checked on the server, not only in the UI.
        assertTrue(ServerControlSubscription.eulaConsentOf(server, MSISDN));
    }
}
