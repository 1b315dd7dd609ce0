/*
 * Runs the first launch with a token already in settings, stepping the splash screen through its
 * lifecycle by hand. It checks that the intro stays hidden until initialization ends, that the
 * progress reads 100% and that the push id reaches the server. Only the Skip tap starts the main
 * screen. The account is then fetched over the server's REST API to confirm what the app sent.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTestBase {

    /**
     * A1: the first run shows the progress while it signs in and initializes (the push id goes to
     * the server with updateAccount), plays the intro animation, and opens the main screen.
     */
    @Test
    public void firstLaunchPlaysIntroThenOpensMain() throws Exception {
        String token = ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        settings.put("ACCESS_TOKEN", token);
        startApp();
        // Play services is installed before the splash is built, since its initialization obtains
        // the push id.
        PlayServices.install();
        // The controller is advanced in separate steps so the intro view can be checked right
        // after create, before the later lifecycle steps run.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        View intro = controller.get().findViewById(R.id.llIntroAnimation);
        assertEquals("the intro waits for the end of initialization", View.GONE, intro.getVisibility());
        SplashActivity splash = controller.start().postCreate(null).resume().visible().get();
        waitFor("the intro animation", () -> intro.getVisibility() == View.VISIBLE);
        assertEquals("100%", ((TextView) splash.findViewById(R.id.progressPercentage)).getText().toString());
        // Null here shows the splash did not start the main screen by itself while the intro was
        // playing.
        assertNull("the intro plays before the main screen", nextStartedActivity());

        String pushId = ListenAppConfig.Preference.GCM_REGISTRATION_ID.getValue();
        assertFalse(pushId.isEmpty());
        // The id reaches the server asynchronously, so the account is polled until deviceNotiId
        // appears; the value is then compared with the stored one.
        waitFor("the push id on the server", () -> accountOnServer(token).has("deviceNotiId"));
        assertEquals(pushId, accountOnServer(token).get("deviceNotiId").getAsString());

        splash.findViewById(R.id.btnSkip).performClick();
        Intent next = nextStartedActivity();
        assertNotNull(next);
        assertEquals("com.valsaro.metrorbt.ui.main.MainActivity", next.getComponent().getClassName());
        assertTrue(ListenAppConfig.Preference.SHOW_INTRO_ANIMATION_DONE.getValue());
    }

    /** The account as the server's public API returns it. */
    private JsonObject accountOnServer(String token) {
        try {
            // Reads the account with the token over plain HTTP; the fields sit in the result
            // object of the JSON envelope.
            java.net.URL url = new java.net.URL(server.baseUrl() + "/restapi/user/account?channel=ANDROID&accessToken=" + token);
            try (java.io.InputStream in = url.openStream()) {
                JsonObject envelope = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
                return envelope.getAsJsonObject("result");
            }
        } catch (java.io.IOException e) {
            // IOException is rethrown as AssertionError so that waitFor lambdas can call this
            // method without a throws clause.
            throw new AssertionError(e);
        }
    }
}
