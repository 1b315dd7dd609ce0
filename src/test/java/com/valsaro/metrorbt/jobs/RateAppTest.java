package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class RateAppTest extends OtherScreensTestBase {

    /** F11: on the tenth visit to the people page, a week after the first, the app asks for a rating and opens its store page; no second prompt that week. */
    @Test
    public void askForARatingOnceAWeek() throws Exception {
        long firstLaunch = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8);
        writeDeviceFile("apprater.xml", "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "<int name=\"appbuildcode\" value=\"96\" />\n<long name=\"countlaunch\" value=\"9\" />\n"
                + "<long name=\"datefirstlaunch\" value=\"" + firstLaunch + "\" />\n</map>\n");
        ActivityController<MainActivity> main = openMainScreen();
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewPager);
        pager.setCurrentItem(0);                                       // the people page
        Dialog prompt = ratePrompt();
        assertTrue(prompt.isShowing());
        while (nextStartedActivity() != null) { }
        prompt.findViewById(R.id.btnRateThisApp).performClick();
        Intent store = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valsaro.callertunes", store.getDataString());
        assertFalse(prompt.isShowing());

        pager.setCurrentItem(1);                                       // the status page, then people again
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(prompt, ratePrompt());
    }

    /** The last rating prompt shown. */
    private static Dialog ratePrompt() {
        Dialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.btnRateThisApp) != null) last = d;
        return last;
    }

    /** Writes one of the app's settings files as the device holds it from earlier use. */
    private static void writeDeviceFile(String name, String xml) throws Exception {
        File dir = new File(RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.valsaro.metrorbt-dataDir").toFile(), "shared_prefs");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
