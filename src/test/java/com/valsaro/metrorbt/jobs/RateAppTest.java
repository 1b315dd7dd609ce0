package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

public class RateAppTest extends OtherScreensTestBase {

    /** F11: on the tenth visit to the people page, a week after the first, the app asks for a rating and opens its store page; no second prompt that week. */
    @Test
    public void askForARatingOnceAWeek() throws Exception {
        ActivityController<MainActivity> main = openMainScreen();
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewPager);
        pager.setCurrentItem(0);                                       // the first visit to the people page
        // The app dates it by the wall clock, which the host can't move: that date is moved back eight days.
        SharedPreferences rater = main.get().getSharedPreferences("apprater", 0);
        rater.edit().putLong("datefirstlaunch", rater.getLong("datefirstlaunch", 0) - TimeUnit.DAYS.toMillis(8)).commit();
        for (int visit = 2; visit <= 10; visit++) {                    // by way of the status page
            assertNull(ratePrompt());
            pager.setCurrentItem(1);
            pager.setCurrentItem(0);
        }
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
}
