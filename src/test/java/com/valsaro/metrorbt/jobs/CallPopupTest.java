/*
 * Checks the call popup over the dialer. It first records how many views the window manager
 * already holds. A ringing broadcast while overlays are not allowed adds no view. Once overlays
 * are allowed, the same broadcast adds exactly one view carrying the ring title, and it is still
 * visible two seconds later. An idle broadcast followed by two seconds removes that view.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** F8: a ringing call shows the tone the caller hears over the dialer; hanging up removes it. */
public class CallPopupTest extends AppTestBase {
    private static final String CALLER = "2145550199";

    @Test
    public void ringingShowsTheCallersToneUntilHangUp() throws Exception {
        MainScreenNavigationTest.openMainScreen(this);
        Context app = ListenApp.instance().context();
        // The main screen may already have window views, so the count taken here is the baseline
        // every later size is compared with.
        int before = overlays(app).size();

        ShadowSettings.setCanDrawOverlays(false);
        phoneState(app, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("no overlay without the permission", before, overlays(app).size());

        ShadowSettings.setCanDrawOverlays(true);   // the user lets the app draw over others
        phoneState(app, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(before + 1, overlays(app).size());
        // The popup is the first view added after the baseline, at index before.
        View popup = overlays(app).get(before);
        assertEquals(app.getString(R.string.ring_ring_ring_title), ((TextView) popup.findViewById(R.id.rbtDesc)).getText().toString());
        // The clock is advanced before the visibility check, so the popup is shown to last at
        // least two seconds of ringing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.root).getVisibility());

        phoneState(app, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("removed after hang-up", !overlays(app).contains(popup));
    }

    /**
     * The shadow window manager lists every view added through the app's window service.
     */
    private static List<View> overlays(Context app) {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void phoneState(Context app, int callState, String state) {
        // Both the telephony manager's state and the broadcast carry the same state and number, so
        // code reading either source sees one call.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState, CALLER);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, CALLER));
        // Running the main looper delivers the broadcast to its receivers before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
