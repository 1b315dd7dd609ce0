package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlSignIn;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** A3: recognition over mobile data (CHECKING_USER_FROM_DATA_NETWORK_STATE). */
public class SignInOverMobileDataTest extends AppTestBase {
    private PrintStream console;
    private Object deviceTls;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void recordServerLog() throws Exception {
        console = System.out;
        System.setOut(new PrintStream(new TeeStream(console, printed), true));
    }

    @After
    public void restoreConsole() throws Exception {
        System.setOut(console);
        if (deviceTls != null) defaultTlsSockets().set(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), deviceTls);
    }

    /**
     * The device trusts the stand-in's certificate, as one with it installed would: the sockets
     * of the app's HTTP client (the legacy SSLSocketFactory's default) check servers against it.
     */
    private void trustOnThisDevice(X509Certificate certificate) throws Exception {
        KeyStore roots = KeyStore.getInstance("PKCS12");
        roots.load(null, null);
        roots.setCertificateEntry("stand-in", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(roots);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        Object sockets = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        deviceTls = defaultTlsSockets().get(sockets);
        defaultTlsSockets().set(sockets, tls.getSocketFactory());
    }

    private static Field defaultTlsSockets() throws NoSuchFieldException {
        Field f = org.apache.http.conn.ssl.SSLSocketFactory.class.getDeclaredField("socketfactory");
        f.setAccessible(true);
        return f;
    }

    /**
     * On mobile data over an http server the app asks the server who the line is
     * (getNetworkUserInfo, no number sent); the carrier's network names the subscriber, who is
     * signed in without the SIM-number check or a PIN.
     */
    @Test
    public void lineOnMobileDataSignsInOverHttp() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        ServerControlSignIn.setMobileDataLine(server, MSISDN, "1001");
        assertSignedInFromTheDataNetwork();
        assertFalse(serverLog().contains("checkNetworkUserInfo"));
    }

    /**
     * On an https server the app sends a random seed (checkNetworkUserInfo, over http as the app
     * does), decrypts the number from the 3DES answer and signs in with it over https.
     */
    @Test
    public void lineOnMobileDataSignsInThroughTheSeedCheckOverHttps() throws Exception {
        KeyStore identity = KeyStore.getInstance("PKCS12");
        settings.put("DEFAULT_SERVER_ADDR", ServerControlSignIn.serveTls(server, identity));
        trustOnThisDevice((X509Certificate) identity.getCertificate("stand-in"));
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        ServerControlSignIn.setMobileDataLine(server, MSISDN, "1001");
        assertSignedInFromTheDataNetwork();
        String log = serverLog();
        assertTrue(log.indexOf("GET /auth/checkNetworkUserInfo -> ok") < log.indexOf("POST /auth/getNetworkUserInfo -> ok"));
        assertEquals(MSISDN, ListenAppConfig.Preference.METROPCS_SUBSCRIBE_PHONE_NUMBER.getValue());
    }

    /**
     * With no number on the data line the app goes on to the SIM-number check, and the
     * subscriber signs in through it.
     */
    @Test
    public void undetectedLineFallsThroughToSimNumberCheck() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        startApp();
        phoneOnMobileData(MSISDN);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = waitForNextScreen();
        assertEquals("com.valsaro.metrorbt.ui.main.MainActivity", next.getComponent().getClassName());
        String log = serverLog();
        assertTrue(log.contains("POST /auth/getNetworkUserInfo -> ok"));
        assertTrue(log.indexOf("POST /auth/getNetworkUserInfo -> ok") < log.indexOf("POST /auth/checkMSISDN -> ok"));
        assertEquals("AUTHENTICATED_STATE", ListenApp.instance().authentication().getStateTag());
        assertFalse("signed in by the number check, not by the data network",
                ListenAppConfig.Preference.AUTH_IS_3G_USER.getValue(false));
    }

    /** Starts on mobile data with no readable SIM number; the main screen opens with no PIN asked. */
    private void assertSignedInFromTheDataNetwork() throws Exception {
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        startApp();
        phoneOnMobileData(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = waitForNextScreen();
        assertEquals("com.valsaro.metrorbt.ui.main.MainActivity", next.getComponent().getClassName());
        assertEquals("AUTHENTICATED_STATE", ListenApp.instance().authentication().getStateTag());
        assertTrue(ListenAppConfig.Preference.AUTH_IS_3G_USER.getValue(false));
        assertFalse(serverLog().contains("checkMSISDN"));
        assertFalse(serverLog().contains("requestPIN"));
    }

    private String serverLog() {
        return printed.toString();
    }

    private Intent waitForNextScreen() throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }

    /** Connected over mobile data on MetroPCS; the SIM's line number is readable when given. */
    private static void phoneOnMobileData(String line1Number) {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(line1Number);
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setNetworkOperatorName("MetroPCS");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
    }

    private static final class TeeStream extends OutputStream {
        private final OutputStream a, b;

        TeeStream(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
