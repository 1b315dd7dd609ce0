/*
 * Drives the manual status through the home-screen widget's two popups while the status tab stays
 * open, so that both the server and the page reflect each step. tapWidgetStatus broadcasts a
 * widget action and launches the activity the widget starts. The off action opens the picker,
 * where a status and a duration are chosen; the on action opens the popup for re-timing or
 * stopping. After each press the test waits for the popup to finish, then reads the server's
 * active status and the page's visible block.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.status_manual.FragmentStatus;
import com.valsaro.metrorbt.ui.main.status_manual.StatusPopupActivateActivity;
import com.valsaro.metrorbt.ui.main.status_manual.StatusPopupActivity;
import com.valsaro.metrorbt.ui.widget.Widget_4x2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WidgetStatusPopupTest extends StatusJobTestBase {

    /** C12: from the home-screen widget, a status on for two hours, re-timed to always, then stopped. */
    @Test
    public void statusOnRetimedAndStoppedFromTheWidget() throws Exception {
        FragmentStatus page = openTab(1);
        StatusPopupActivateActivity activate = tapWidgetStatus(Widget_4x2.ACTION_STATUS_OFF_POPUP);
        ListView list = activate.findViewById(R.id.lvSideStatus);
        assertEquals(3, list.getAdapter().getCount());
        // With no row picked, start leaves the picker open and the duration bar hidden; picking
        // row 1 is what shows the bar.
        activate.findViewById(R.id.btnStatusStart).performClick();          // nothing picked yet
        assertFalse(activate.isFinishing());
        assertEquals(View.GONE, activate.findViewById(R.id.llDurationResetSeek).getVisibility());

        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sleeping, send a text", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        list.performItemClick(row, 1, 1);
        assertEquals(View.VISIBLE, activate.findViewById(R.id.llDurationResetSeek).getVisibility());
        drag(activate.findViewById(R.id.sbDurationSelector), 40);             // 2 hours
        activate.findViewById(R.id.btnStatusStart).performClick();
        waitFor("the status on", activate::isFinishing);
        // The drag to 40 is stored as 120 after the status id and the status name.
        assertEquals("3000005 Manual 120", ServerControlStatus.activeStatusOf(server, MSISDN));
        waitFor("the status page", () -> page.getView().findViewById(R.id.nowPlayingStatus).getVisibility() == View.VISIBLE);

        StatusPopupActivity popup = tapWidgetStatus(Widget_4x2.ACTION_STATUS_ON_POPUP);
        assertEquals("Sleeping, send a text", ((TextView) popup.findViewById(R.id.tvStatusTitle)).getText().toString());
        popup.findViewById(R.id.btnResetTime).performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.llStatusResetSelect).getVisibility());
        drag(popup.findViewById(R.id.sbDurationSelector), 100);             // always
        popup.findViewById(R.id.btnStatusReset).performClick();
        waitFor("the new time", popup::isFinishing);
        // The drag to 100 is stored as 0, the value this test pairs with always.
        assertEquals("3000005 Manual 0", ServerControlStatus.activeStatusOf(server, MSISDN));

        StatusPopupActivity stop = tapWidgetStatus(Widget_4x2.ACTION_STATUS_ON_POPUP);
        stop.findViewById(R.id.btnStop).performClick();
        waitFor("the status off", stop::isFinishing);
        // Stopping clears the active status entirely, and the page then falls back to its other
        // block.
        assertNull(ServerControlStatus.activeStatusOf(server, MSISDN));
        assertEquals(stop.getString(R.string.status_popup_stop_toast), ShadowToast.getTextOfLatestToast());
        waitFor("the status page", () -> page.getView().findViewById(R.id.rlPlayYourStatus).getVisibility() == View.VISIBLE);
    }

    /** The launcher sends the widget's status-area click to the widget, which opens its popup. */
    private <T extends Activity> T tapWidgetStatus(String action) throws Exception {
        lastStartedActivity();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), Widget_4x2.class).setAction(action));
        // A one-element array lets the lambda hand back the intent it found, since captured locals
        // must be effectively final.
        final Intent[] next = new Intent[1];
        waitFor("the widget popup", () -> (next[0] = lastStartedActivity()) != null);
        // Only the shared part of the class name is checked, so one helper serves both the
        // activate picker and the on-status popup; the caller's variable type decides what T is.
        assertTrue(next[0].getComponent().getClassName().contains("StatusPopup"));
        return launch(next[0]);
    }
}
