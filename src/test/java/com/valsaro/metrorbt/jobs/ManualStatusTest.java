/*
 * Turns on a favourite manual status for an hour with the duration slider and checks the page, the
 * server and the ongoing notification. It then re-times the status to always and stops it. The
 * server's active status is compared as a string, whose last field is 60 for the hour and 0 for
 * always.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.status_manual.FragmentStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ManualStatusTest extends StatusJobTestBase {

    /** C1, C2: a favourite status on for an hour, re-timed to always, then stopped. */
    @Test
    public void turnOnForAnHourRetimeAndStop() throws Exception {
        FragmentStatus page = openTab(1);
        View root = page.getView();
        ExpandableListView list = root.findViewById(R.id.lvSideStatus);
        // The favourites load asynchronously; one group of three statuses is expected.
        waitFor("the favourite statuses", () -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));

        // Starting with no status chosen only shows a toast.
        root.findViewById(R.id.btnStatusStart).performClick();                  // nothing chosen yet
        assertEquals(page.getString(R.string.status_msg_please_select_status), ShadowToast.getTextOfLatestToast());

        View row = tapChild(list, 0, 0);
        assertEquals("In a meeting, I'll call you back", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        waitFor("the duration selector", () -> root.findViewById(R.id.llStatusSelect).getVisibility() == View.VISIBLE);
        drag(root.findViewById(R.id.sbDurationSelector), 23);                   // snaps to 1 hour
        root.findViewById(R.id.btnStatusStart).performClick();
        waitFor("the status on", () -> root.findViewById(R.id.nowPlayingStatus).getVisibility() == View.VISIBLE);
        // The string holds the tone id, the status kind and the length in minutes, 60 for the hour
        // chosen.
        assertEquals("3000001 Manual 60", ServerControlStatus.activeStatusOf(server, MSISDN));
        assertEquals(View.GONE, root.findViewById(R.id.rlPlayYourStatus).getVisibility());
        assertEquals("In a meeting, I'll call you back", ((TextView) root.findViewById(R.id.tvStatusRbtTitle)).getText().toString());
        // The ongoing notification carries the status title after a fixed prefix.
        assertEquals("On going message: In a meeting, I'll call you back", ongoingNotificationText());

        root.findViewById(R.id.btnStatusResetTime).performClick();
        waitFor("the reset selector", () -> root.findViewById(R.id.llStatusResetSelect).getVisibility() == View.VISIBLE);
        drag(root.findViewById(R.id.sbDurationResetSelector), 100);             // always
        root.findViewById(R.id.btnStatusReset).performClick();
        waitFor("the new time", () -> "3000001 Manual 0".equals(ServerControlStatus.activeStatusOf(server, MSISDN)));
        waitFor("the reset selector to close", () -> root.findViewById(R.id.llStatusResetSelect).getVisibility() == View.GONE);

        root.findViewById(R.id.btnStatusStopNow).performClick();
        waitFor("the status off", () -> root.findViewById(R.id.rlPlayYourStatus).getVisibility() == View.VISIBLE);
        assertNull(ServerControlStatus.activeStatusOf(server, MSISDN));
        assertEquals(page.getString(R.string.status_popup_stop_toast), ShadowToast.getTextOfLatestToast());
        // The notification is gone once the status stops.
        assertNull(ongoingNotificationText());
    }

    /** The text of the app's ongoing status notification, or null when none is shown. */
    static String ongoingNotificationText() {
        NotificationManager nm = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 1001 is the notification id read here; getNotification gives null when nothing with that
        // id is showing.
        Notification n = shadowOf(nm).getNotification(1001);
        // A notification without text yields the string "null", not null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
