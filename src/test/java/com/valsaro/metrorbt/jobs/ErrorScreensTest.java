/*
 * Reaches each error screen the way the app does: by shaping the device's network or what the
 * server answers, through a changed catalog, a revoked token, a suspended account or an
 * unsupported carrier. Each test then checks the dialog or screen and what its button does.
 * Dialogs are found by title among those shown. A temporary SecurityManager turns System.exit into
 * an exception, so a test can assert that the app ended and keep checking the intents it started.
 * Started intents are read one at a time, in order.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.StubServer;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.function.Consumer;

/** A17: the error screens, each reached as the app reaches it from what the server answers. */
public class ErrorScreensTest extends AppTestBase {

    /** No network at start: the splash screen offers the network settings instead of signing in. */
    @Test
    public void noNetworkOffersNetworkSettings() throws Exception {
        Application app = startApp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, the splash takes the network-failure path instead of
        // contacting the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Idling runs the work the splash posted during startup, so the popup is showing before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog popup = dialogTitled(R.string.error_network_failure_title);
        assertNotNull("network error popup", popup);
        assertEquals(app.getString(R.string.exit), popup.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStartedActivity().getAction());
        // The Wi-Fi settings intent was the only start; this second read returning null shows the
        // app did not go on to sign in.
        assertNull("no sign-in screen without a network", nextStartedActivity());
    }

    /** A build below the server's minimum (INVALID_APP_VERSION) may only go to the store, then the app ends. */
    @Test
    public void tooOldBuildIsForcedToUpdate() throws Exception {
        // Raising minimumAppBuild to 2 puts the installed build below the minimum. The server
        // restarts on the changed copy before the app starts.
        useCatalog(c -> c.addProperty("minimumAppBuild", 2));
        // The token is written to settings before startApp so the app starts signed in.
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0));
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the update notice", () -> dialogTitled(R.string.update_app_popup_title) != null);

        AlertDialog notice = dialogTitled(R.string.update_app_popup_title);
        assertEquals(string(R.string.update_app_popup_force_update_msg), shadowOf(notice).getMessage().toString());
        // A forced update hides the negative button and can't be cancelled, so the store is the
        // only way out.
        assertEquals("no way around it", View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(notice).isCancelable());
        // True means System.exit was reached; the store intent started before the exit is still
        // expected in the started list.
        assertTrue("the app ends", exits(() -> notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals("market://details?id=com.valsaro.metrorbt", nextStartedActivity().getDataString());
    }

    /** A newer build on the server: the main screen recommends it once; "Later" notes it as seen. */
    @Test
    public void newerBuildIsRecommendedOnTheMainScreen() throws Exception {
        // Only latestAppVersion.build changes, so the app sees a newer build that it is not forced
        // to take.
        useCatalog(c -> c.getAsJsonObject("latestAppVersion").addProperty("build", 2));
        Activity main = launch(signIn(ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0)));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog notice = dialogTitled(R.string.update_app_popup_title);
        assertNotNull("update notice", notice);
        assertEquals(string(R.string.update_app_popup_recommended_update_msg), shadowOf(notice).getMessage().toString());
        // The negative button closes the notice and leaves the main screen running. It stores
        // build 2 as the last noticed version.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        assertFalse(main.isFinishing());
        assertEquals(2, (int) ListenAppConfig.Preference.LAST_NOTICED_LATEST_APP_VERSION.getValue());
    }

    /** A token the server no longer accepts (seen when auto-holiday settings are saved): the user is told, signed out and the app starts again. */
    @Test
    public void revokedTokenSignsOutAndRestarts() throws Exception {
        String token = ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        Intent mainIntent = signIn(token);
        // The account is ended elsewhere (another device), which revokes its tokens.
        try (InputStream in = new URL(server.baseUrl() + "/restapi/user/unsubscribe?accessToken=" + token).openStream()) {
            // Over a real HTTP connection, the server's unsubscribe answers with an ok flag, which
            // confirms the token is revoked before the app uses it.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"ok\":true"));
        }
        // The main intent was built while the token was still valid, so the main screen opens
        // normally and only the later save meets the revoked token.
        Activity main = launch(mainIntent);
        clickRow((ListView) main.findViewById(R.id.lvSideMenu2), 4); // Auto holiday
        Activity holidays = launch(nextStartedActivity());
        clickRow((ListView) holidays.findViewById(R.id.lvAutoHoliday), 0); // switch the first one
        holidays.findViewById(R.id.btn_title_bar_back).performClick(); // saves
        // The save's answer arrives asynchronously, so the notice is polled for.
        waitFor("the sign-in expired notice", () -> dialogTitled(R.string.token_expire_popup_title) != null);

        AlertDialog notice = dialogTitled(R.string.token_expire_popup_title);
        assertFalse(shadowOf(notice).isCancelable());
        assertTrue("the app ends", exits(() -> notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        // The stored token must be gone by the exit, so the next start can't reuse it.
        assertFalse("token removed", ListenAppConfig.Preference.ACCESS_TOKEN.isExist());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The restart is an alarm's PendingIntent; Robolectric's record of that PendingIntent
        // gives back the intent, which must target SplashActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    /** A suspended account gets the suspended case of the exception screen; its OK ends the app. */
    @Test
    public void suspendedAccountSeesTheSuspendedCase() throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0));
        // The suspension is set on the server before startApp, so the app learns of it from the
        // server's answer at start.
        ServerControl.setSubscriptionStatus(server, MSISDN, "SUSPENDED", null);
        startApp();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array lets the waitFor lambda keep the intent it polls, since a lambda
        // can't assign a local variable.
        final Intent[] next = new Intent[1];
        waitFor("the exception screen", () -> (next[0] = nextStartedActivity()) != null);
        assertEquals("com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity", next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity screen = launch(next[0]);
        assertEquals(screen.getString(R.string.exception_cases_msg_suspended_customers),
                ((TextView) screen.findViewById(R.id.tvMsg)).getText().toString());
        assertTrue("the app ends", exits(() -> screen.findViewById(R.id.btnOk).performClick()));
    }

    /** An account of a carrier whose users the service does not take: the not-supported screen sends them to the store. */
    @Test
    public void userOfUnsupportedBillingTypeIsSentToTheStore() throws Exception {
        // Valley Wireless (1002) bills its users POSTPAID.
        Intent next = signIn(ServerControl.addSubscriber(server, MSISDN, "1002", STANDARD, 0));
        // Signing in such an account leads to the not-supported screen instead of the main screen.
        assertEquals("com.valsaro.metrorbt.ui.intro.AuthNotSupportedUserActivity", next.getComponent().getClassName());

        Activity screen = launch(next);
        assertTrue("the app ends", exits(() -> screen.findViewById(R.id.btn_go_to_app_store).performClick()));
        // This store link opens a different package from the app's own, unlike the forced-update
        // link.
        assertEquals("market://details?id=com.valsaro.callertunes", nextStartedActivity().getDataString());
    }

    // ---- helpers ----

    /** Restarts the stand-in server on a copy of its catalog with one change. */
    private void useCatalog(Consumer<JsonObject> change) throws Exception {
        // The catalog path is relative, so it resolves against the working directory the tests run
        // from.
        JsonObject catalog = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(catalog);
        Path file = Files.createTempFile("catalog", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, catalog.toString().getBytes(StandardCharsets.UTF_8));
        // A new server starts on port 0, so the system picks a free port. Its base URL goes into
        // the settings as the server address, which must happen before the app starts and reads
        // it.
        server.stop();
        server = new StubServer(0, file).start();
        settings.put("DEFAULT_SERVER_ADDR", server.baseUrl());
    }

    private static void clickRow(ListView list, int position) {
        // A null view is enough to run the list's item click listener with the position and the
        // adapter's id. Idling then lets any start or dialog the click posts take place.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks every dialog shown so far, skipping non-AlertDialogs and ones no longer showing, and
     * compares titles as strings. Returns null when none matches, which callers use both to wait
     * and to assert.
     */
    private static AlertDialog dialogTitled(int titleId) {
        String title = string(titleId);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the action and the main looper; true when the app ended its process (System.exit, blocked here). */
    static boolean exits(Runnable action) {
        // The previous manager is restored in finally, so the exit-blocking one never outlives
        // this call, even if the action throws something else.
        SecurityManager before = System.getSecurityManager();
        // checkExit throws ExitBlocked; both checkPermission overloads are empty, so every other
        // guarded operation the action runs stays allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitBlocked();
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            action.run();
            // An exit may happen in work the click posted rather than in the click itself, so the
            // looper runs before concluding there was none.
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        } catch (ExitBlocked e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /**
     * Its own subclass lets only blocked exits count as true; any other SecurityException
     * propagates out of exits.
     */
    static final class ExitBlocked extends SecurityException {
    }
}
