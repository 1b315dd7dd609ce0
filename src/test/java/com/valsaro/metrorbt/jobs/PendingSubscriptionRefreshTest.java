package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.authentication.SubscriptionStatus;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A20: the account's status refreshed (refreshAuthStatus) while the main screen is open. */
public class PendingSubscriptionRefreshTest extends AppTestBase {

    /**
     * A subscription still waiting at the carrier is asked after again every 10 seconds once the
     * main screen resumes; when the carrier confirms it, the app's account follows.
     */
    @Test
    public void pendingSubscriptionIsRefreshedWhileTheMainScreenIsOpen() throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, 0));
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        ServerControl.setSubscriptionStatus(server, MSISDN, "WAITING_SUBSCRIPTION", null);
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = nextStartedActivity()) != null);
        assertEquals(SubscriptionStatus.WaitingSubscription, ListenApp.instance().getAccount().getSubscriptionStatus());

        launch(next[0]);
        ServerControl.setSubscriptionStatus(server, MSISDN, "SUBSCRIBED", null);
        waitFor("the confirmed subscription",
                () -> ListenApp.instance().getAccount().getSubscriptionStatus() == SubscriptionStatus.Subscribed);
    }
}
