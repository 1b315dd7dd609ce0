/*
 * Starts the app while the system reports no active network, then checks it signs in by itself
 * once connectivity returns. A connectivity broadcast sent while still offline must leave the app
 * uninitialized. After the original network info is restored and the broadcast is sent again, the
 * app must finish starting with the stored token and hold MSISDN's account.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** F10: started without a network, the app signs in by itself once the system says the network is back. */
public class NetworkRestartTest extends AppTestBase {

    @Test
    public void appStartsWhenTheNetworkComesBack() throws Exception {
        // Storing the access token first makes this a signed-in start, so the sign-in triggered by
        // the reconnect needs no user step.
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0));
        Application app = startApp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that the same object can be put back later; a null
        // active network is how the shadow reports no connection.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));   // still offline
        // Idling runs the receiver for the offline broadcast now, so the assertion below sees its
        // effect rather than a pending one.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ListenApp.instance().isInitialized());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Starting after the reconnect does not finish within the broadcast call, so the test
        // waits for initialization instead of asserting at once.
        waitFor("the app to start", () -> ListenApp.instance().isInitialized());
        assertEquals(MSISDN, ListenApp.instance().getAccount().getPhoneNumber());
    }
}
