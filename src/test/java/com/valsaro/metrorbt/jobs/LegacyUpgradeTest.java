package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlSubscription;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;
import com.valsaro.metrorbt.ui.tmo_legacy.BrowserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A10: a legacy CallerTunes subscriber is offered the upgrade, or goes on to the legacy web pages. */
public class LegacyUpgradeTest extends SubscriptionJobTestBase {

    /**
     * The upgrade offer appears after the PIN; "No thanks" with "don't show again" ticked keeps that
     * choice and opens the web pages signed with a legacy token.
     */
    @Test
    public void legacySubscriberGoesToTheWebPages() throws Exception {
        SubscriptionActivity sub = openLegacyUpgradeOffer();
        sub.findViewById(R.id.llDoNotShowLegacyUserSubscription).performClick();
        sub.findViewById(R.id.tvNoThanks).performClick();
        assertTrue(sub.isFinishing());
        assertTrue(ListenAppConfig.Preference.DO_NOT_SHOW_LEGACY_CT_SUBSCRIPTION.getValue(false));

        BrowserActivity web = launch(browserIntent());
        WebView page = web.findViewById(R.id.webview);
        waitFor("the legacy page", () -> shadowOf(page).getLastLoadedUrl() != null);
        String token = ServerControlSubscription.legacyTokenOf(server, MSISDN);
        assertNotNull(token);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("token=" + token + "&source=CTPBL"));
    }

    /** Upgrading is a join: confirmed, it is declined as unpaid with the app's payment error. */
    @Test
    public void upgradeIsDeclaredUnpaid() throws Exception {
        SubscriptionActivity sub = openLegacyUpgradeOffer();
        sub.findViewById(R.id.btnLegacyUpgrade).performClick();
        waitForSection(sub, R.id.llLegacyUpgradeConfirm, "the upgrade confirmation");
        sub.findViewById(R.id.btnLegacyUpgradeConfirm).performClick();
        waitFor("the payment error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sub.getString(R.string.subscription_popup_subscribe_failure_title), shadowOf(dialog).getTitle().toString());
    }

    private Intent browserIntent() throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor("the web pages", () -> (next[0] = nextStartedActivity()) != null);
        assertEquals(BrowserActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
