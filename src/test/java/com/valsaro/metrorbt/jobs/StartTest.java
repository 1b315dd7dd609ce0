package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    /** A2: a stored token signs in silently and the main screen opens. */
    @Test
    public void storedTokenSignsInSilently() throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, 0));
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = nextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals("com.valsaro.metrorbt.ui.main.MainActivity", next[0].getComponent().getClassName());
    }
}
