/*
 * Checks sign-in from the SIM's line number, started from the splash screen. Each test adds a
 * subscriber to the stub server, starts the app, sets up the device, and only then builds the
 * splash, so sign-in sees the shadowed phone and network. With one operator code the subscriber
 * reaches the main screen, authenticated with an access token and no PIN issued. With another code
 * the app stops at the subscription screen, waiting for authentication, with no token stored.
 * phoneOnWifiWithSim grants the phone-state permissions, sets the line number and operator codes,
 * and makes Wi-Fi the active connection.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A4: recognition from the SIM's number (CHECKING_MSISDN_STATE, checkMSISDN). */
public class SignInFromSimNumberTest extends AppTestBase {

    /** An existing subscriber whose SIM number and network match signs in without a PIN. */
    @Test
    public void subscriberOnItsOwnNetworkSignsInWithoutPin() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        startApp();
        // The two tests differ only in the operator code given here.
        phoneOnWifiWithSim(MSISDN, "310260");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = waitForNextScreen();
        assertEquals("com.valsaro.metrorbt.ui.main.MainActivity", next.getComponent().getClassName());
        assertEquals("AUTHENTICATED_STATE", ListenApp.instance().authentication().getStateTag());
        assertEquals(MSISDN, ListenApp.instance().getAccount().getPhoneNumber());
        assertFalse(ListenAppConfig.Preference.ACCESS_TOKEN.getValue().isEmpty());
        // A null last PIN means the server never issued one for this number.
        assertNull("no PIN was needed", server.lastPinFor(MSISDN));
    }

    /** A subscriber's SIM on another network's MCC/MNC is not trusted: the app asks for the PIN sign-in. */
    @Test
    public void simOnAnotherNetworkGoesToPinSignIn() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        startApp();
        phoneOnWifiWithSim(MSISDN, "311480");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = waitForNextScreen();
        assertEquals("com.valsaro.metrorbt.ui.intro.SubscriptionActivity", next.getComponent().getClassName());
        assertEquals("WAITING_AUTHENTICATION_STATE", ListenApp.instance().authentication().getStateTag());
        // Unlike the other test, no access token is stored at all.
        assertFalse(ListenAppConfig.Preference.ACCESS_TOKEN.isExist());
    }

    private Intent waitForNextScreen() throws InterruptedException {
        // A one-element array holds the result because the lambda can't assign a local; the poll
        // that finds a started activity both stores it and ends the wait.
        final Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }

    /** The device as the test host sets it up: on Wi-Fi, with a SIM whose line number is readable. */
    static void phoneOnWifiWithSim(String line1Number, String simOperator) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Without these permissions the line number couldn't be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(line1Number);
        shadowOf(tm).setSimOperator(simOperator);
        // Network and SIM operator are set to the same code.
        shadowOf(tm).setNetworkOperator(simOperator);
        shadowOf(tm).setNetworkOperatorName("MetroPCS");
        // The SIM is reported as ready.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Wi-Fi is connected and active while mobile data is disconnected, so sign-in goes over
        // Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }
}
