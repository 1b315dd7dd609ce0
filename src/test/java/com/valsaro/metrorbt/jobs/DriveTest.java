/*
 * Checks the drive feature through its page, its settings screen and its background services,
 * against the server. Each test opens the drive page as tab 3 of the main screen and acts on it.
 * It then waits for the change to show in the label, the server's active status, the ongoing
 * notification or the ringer mode, because the app applies these asynchronously. The auto-detect
 * case feeds activity-recognition results into the listener service and fires the off-checker
 * alarm, with the stored off-time mark moved back so that enough time seems to have passed.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.services.status.ActivityRecognitionListener;
import com.valsaro.metrorbt.services.status.DriveStatusOffChecker;
import com.valsaro.metrorbt.services.status.ListenStatusService;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.drive.DriveFragment;
import com.valsaro.metrorbt.ui.main.drive.DriveSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DriveTest extends StatusJobTestBase {

    /** C7: drive mode on by hand plays the drive status, off (confirmed) ends it. */
    @Test
    public void driveModeOnAndOffByHand() throws Exception {
        DriveFragment page = openTab(3);
        View root = page.getView();
        TextView onOff = root.findViewById(R.id.tvDriveModeOnOff);
        assertEquals("Off", onOff.getText().toString());

        root.findViewById(R.id.btnSafeDriveOn).performClick();
        waitFor("drive mode on", () -> "On".equals(onOff.getText().toString()));
        // Turning drive on must reach the server as the active status and appear in the ongoing
        // notification; both are read back instead of trusting the label.
        assertEquals("3000002 Drive 240", ServerControlStatus.activeStatusOf(server, MSISDN));
        assertEquals("On going message: Driving right now, talk soon", ManualStatusTest.ongoingNotificationText());

        root.findViewById(R.id.btnSafeDriveOff).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Drive off asks for confirmation first. The message is compared with the app's own string
        // so the positive click below lands on that confirmation and not on another popup.
        assertEquals(page.getString(R.string.drive_manual_off_popup), org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("drive mode off", () -> "Off".equals(onOff.getText().toString()));
        assertNull(ServerControlStatus.activeStatusOf(server, MSISDN));
        assertNull(ManualStatusTest.ongoingNotificationText());

        // Destroying the main screen must have detached the page from the status manager. The
        // assertion treats a true result from unregister as the page still being registered.
        mainScreen.pause().stop().destroy();
        assertFalse("the closed drive page still hears status changes", ListenApp.instance().statusManager().unregisterActiveStatusObserver(page));
    }

    /** C9: the drive ringer (silent needs Do Not Disturb access first) and the auto SMS reply, kept for the next drive. */
    @Test
    public void ringerModeAndAutoSmsReplyWhileDriving() throws Exception {
        DriveFragment page = openTab(3);
        DriveSettingsActivity settings = openDriveSettings();
        // Mute needs Do Not Disturb access, which is never granted here, so the tap only sends the
        // user to the policy-access settings and mute stays unselected.
        settings.findViewById(R.id.llBtnRingerMute).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, lastStartedActivity().getAction());
        assertFalse(settings.findViewById(R.id.llBtnRingerMute).isSelected());
        settings.findViewById(R.id.llBtnRingerVibrate).performClick();
        assertTrue(settings.findViewById(R.id.llBtnRingerVibrate).isSelected());
        EditText reply = settings.findViewById(R.id.etAutoSmsReply);
        assertTrue(reply.isEnabled());
        reply.setText("Driving, I'll call you back");
        // Leaving by the back button stores the choices; reopening the settings later checks that
        // they survived.
        settings.findViewById(R.id.btn_title_bar_back).performClick();
        assertTrue(settings.isFinishing());

        page.getView().findViewById(R.id.btnSafeDriveOn).performClick();
        waitFor("drive mode on", () -> ServerControlStatus.activeStatusOf(server, MSISDN) != null);
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        // The ringer changes when drive mode turns on, not when vibrate is picked, so the
        // AudioManager is polled after the drive button.
        waitFor("the phone on vibrate", () -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

        settings = openDriveSettings();
        assertEquals("Driving, I'll call you back", ((EditText) settings.findViewById(R.id.etAutoSmsReply)).getText().toString());
        assertTrue(settings.findViewById(R.id.llBtnRingerVibrate).isSelected());
    }

    /** C8: automatic detection on; Play services reports driving, then four minutes with no more reports end the drive status. */
    @Test
    public void drivingDetectedThenOver() throws Exception {
        DriveFragment page = openTab(3);
        TextView onOff = page.getView().findViewById(R.id.tvDriveModeOnOff);
        page.getView().findViewById(R.id.ivAutoDetectBtn).performClick();
        assertTrue(page.getView().findViewById(R.id.ivAutoDetectBtn).isSelected());
        // Turning auto-detect on only records a service start under Robolectric. The test builds
        // and starts ListenStatusService itself from that same intent so that detection actually
        // runs.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ListenStatusService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ListenStatusService.class, start).create().startCommand(0, 1);

        playServicesReports(DetectedActivity.ON_FOOT, 95);
        playServicesReports(DetectedActivity.IN_VEHICLE, 80);      // not sure enough to start
        playServicesReports(DetectedActivity.IN_VEHICLE, 90);
        waitFor("driving detected", () -> "On".equals(onOff.getText().toString()));
        assertEquals("3000002 Drive 240", ServerControlStatus.activeStatusOf(server, MSISDN));

        // Four minutes pass with no more reports. The app keeps the last report's wall-clock time,
        // which the host can't move under Robolectric, so that mark is moved back instead.
        ListenAppConfig.Preference.DRIVE_STATUS_OFF_TIME.setValue(System.currentTimeMillis() - Duration.ofMinutes(5).toMillis());
        // When the checker's alarm fires it reads the moved mark. Five minutes back is past the
        // four minutes the test describes, so drive is expected to end.
        fireAlarm(DriveStatusOffChecker.class);
        waitFor("driving over", () -> "Off".equals(onOff.getText().toString()));
        assertNull(ServerControlStatus.activeStatusOf(server, MSISDN));
    }

    /** Delivers an activity recognition result to the app's listener, as Play services does. */
    private static void playServicesReports(int activity, int confidence) {
        // Builds the intent the listener would get from Play services: one detected activity with
        // its confidence, stamped with the current wall-clock and elapsed-realtime times.
        Intent result = new Intent(RuntimeEnvironment.getApplication(), ActivityRecognitionListener.class);
        result.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(activity, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        // Nothing delivers this intent under Robolectric, so the listener service is created and
        // started on it directly.
        Robolectric.buildService(ActivityRecognitionListener.class, result).create().startCommand(0, 1);
    }

    private DriveSettingsActivity openDriveSettings() throws Exception {
        // Read once before the tap so an earlier start is out of the way, and again after it, so
        // the check is on the intent this tap produced.
        lastStartedActivity();
        mainButton(R.id.btnSettings).performClick();
        Intent next = lastStartedActivity();
        assertEquals(DriveSettingsActivity.class.getName(), next.getComponent().getClassName());
        // Each call builds a fresh settings screen, which lets the second open show the values
        // that were stored, not values left on an old instance.
        return launch(next);
    }
}
