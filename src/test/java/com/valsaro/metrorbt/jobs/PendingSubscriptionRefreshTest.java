package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.authentication.SubscriptionStatus;
import com.valsaro.metrorbt.stubserver.ServerControl;

import org.junit.Test;

/** A20: the account's status refreshed (refreshAuthStatus) while the main screen is open. */
public class PendingSubscriptionRefreshTest extends AppTestBase {

    /**
     * A subscription still waiting at the carrier is asked after again every 10 seconds once the
     * main screen resumes; when the carrier confirms it, the app's account follows.
     */
    @Test
    public void pendingSubscriptionIsRefreshedWhileTheMainScreenIsOpen() throws Exception {
        String token = ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        ServerControl.setSubscriptionStatus(server, MSISDN, "WAITING_SUBSCRIPTION", null);
        Intent main = signIn(token);
        assertEquals(SubscriptionStatus.WaitingSubscription, ListenApp.instance().getAccount().getSubscriptionStatus());

        launch(main);
        ServerControl.setSubscriptionStatus(server, MSISDN, "SUBSCRIBED", null);
        waitFor("the confirmed subscription",
                () -> ListenApp.instance().getAccount().getSubscriptionStatus() == SubscriptionStatus.Subscribed);
    }
}
