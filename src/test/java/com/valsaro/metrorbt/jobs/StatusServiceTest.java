package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.services.status.ListenStatusService;
import com.valsaro.metrorbt.services.status.ManualStatusAlarm;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.status_manual.FragmentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

public class StatusServiceTest extends StatusJobTestBase {

    /** C11: after the phone starts, the status service runs in the foreground while automatic drive detection is on. */
    @Test
    public void bootStartsTheStatusServiceInTheForeground() throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0));
        settings.put("DRIVE_MODE_AUTO_DETECTION_ON", "true");
        startApp().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ListenStatusService.class.getName(), start.getComponent().getClassName());
        ServiceController<ListenStatusService> service = Robolectric.buildService(ListenStatusService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("CallerTunes is running in background to detect status.", shadowOf(shown).getContentTitle().toString());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    /** C11: a manual status on for 30 minutes ends when its alarm goes off; one stopped early leaves no alarm behind. */
    @Test
    public void timedManualStatusEndsAtItsTime() throws Exception {
        FragmentStatus page = openTab(1);
        View root = page.getView();
        turnOnFirstFavourite(root);
        waitFor("the status on", () -> root.findViewById(R.id.nowPlayingStatus).getVisibility() == View.VISIBLE);
        root.findViewById(R.id.btnStatusStopNow).performClick();
        waitFor("the status off", () -> root.findViewById(R.id.rlPlayYourStatus).getVisibility() == View.VISIBLE);
        assertNull(alarmFor(ManualStatusAlarm.class));

        turnOnFirstFavourite(root);
        waitFor("the status on again", () -> root.findViewById(R.id.nowPlayingStatus).getVisibility() == View.VISIBLE);
        assertNotNull(alarmFor(ManualStatusAlarm.class));
        ServerControl.advanceClock(server, Duration.ofMinutes(30).toMillis());
        fireAlarm(ManualStatusAlarm.class);
        waitFor("the status over", () -> root.findViewById(R.id.rlPlayYourStatus).getVisibility() == View.VISIBLE);
        assertNull(ManualStatusTest.ongoingNotificationText());
        assertNull(ServerControlStatus.activeStatusOf(server, MSISDN));
    }

    /** Taps the first favourite and starts it for the half hour the duration bar starts at. */
    private void turnOnFirstFavourite(View root) throws Exception {
        ExpandableListView list = root.findViewById(R.id.lvSideStatus);
        waitFor("the favourite statuses", () -> list.getExpandableListAdapter().getGroupCount() == 1);
        tapChild(list, 0, 0);
        root.findViewById(R.id.btnStatusStart).performClick();
    }
}
