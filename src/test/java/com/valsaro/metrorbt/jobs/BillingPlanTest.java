package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

import org.junit.Test;

/** A8: the plan offered on the subscription screen, standard or the campaign of a referral. */
public class BillingPlanTest extends SubscriptionJobTestBase {

    /** A non-subscriber signs in with a PIN; the intro offers the standard plan's price. */
    @Test
    public void standardPlanIsOfferedAfterSignIn() throws Exception {
        SubscriptionActivity sub = openSubscriptionScreen();
        signInWithPin(sub);
        waitForSection(sub, R.id.llGetYourFreeSong, "the intro");
        TextView price = sub.findViewById(R.id.tvIntroPriceButton);
        assertEquals(sub.getString(R.string.common_new_price_month, "$1.99"), price.getText().toString());
        assertTrue(trialText(sub).endsWith(": 7"));
    }

    /** A referral's campaign id picks the campaign plan, with its 14-day trial. */
    @Test
    public void referralCampaignPlanIsOffered() throws Exception {
        settings.put("mat_ref_offer_id", "SPRINGTUNES");
        settings.put("mat_ref_tm_song_title", "Golden Hour Drive");
        settings.put("mat_ref_tm_artist_name", "Juniper Vale");
        SubscriptionActivity sub = openSubscriptionScreen();
        waitFor("the campaign plan", () -> trialText(sub).endsWith(": 14"));
        signInWithPin(sub);
        waitForSection(sub, R.id.llGetYourFreeSong, "the intro");
        assertTrue(trialText(sub).endsWith(": 14"));
    }

    /** A campaign id the server does not know falls back to the standard plan. */
    @Test
    public void unknownCampaignFallsBackToStandardPlan() throws Exception {
        settings.put("mat_ref_offer_id", "NOSUCHCAMPAIGN");
        SubscriptionActivity sub = openSubscriptionScreen();
        waitFor("the standard plan", () -> trialText(sub).endsWith(": 7"));
    }

    private static String trialText(SubscriptionActivity sub) {
        return ((TextView) sub.findViewById(R.id.tvFreeSongs2Pin)).getText().toString();
    }
}
