package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.drive.DriveFragment;
import com.valsaro.metrorbt.ui.main.drive.DriveSettingsActivity;

import org.junit.Test;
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
        assertEquals("3000002 Drive 240", ServerControlStatus.activeStatusOf(server, MSISDN));
        assertEquals("On going message: Driving right now, talk soon", ManualStatusTest.ongoingNotificationText());

        root.findViewById(R.id.btnSafeDriveOff).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.drive_manual_off_popup), org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("drive mode off", () -> "Off".equals(onOff.getText().toString()));
        assertNull(ServerControlStatus.activeStatusOf(server, MSISDN));
        assertNull(ManualStatusTest.ongoingNotificationText());
    }

    /** C9: the drive ringer (silent needs Do Not Disturb access first) and the auto SMS reply, kept for the next drive. */
    @Test
    public void ringerModeAndAutoSmsReplyWhileDriving() throws Exception {
        DriveFragment page = openTab(3);
        DriveSettingsActivity settings = openDriveSettings();
        settings.findViewById(R.id.llBtnRingerMute).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, lastStartedActivity().getAction());
        assertFalse(settings.findViewById(R.id.llBtnRingerMute).isSelected());
        settings.findViewById(R.id.llBtnRingerVibrate).performClick();
        assertTrue(settings.findViewById(R.id.llBtnRingerVibrate).isSelected());
        EditText reply = settings.findViewById(R.id.etAutoSmsReply);
        assertTrue(reply.isEnabled());
        reply.setText("Driving, I'll call you back");
        settings.findViewById(R.id.btn_title_bar_back).performClick();
        assertTrue(settings.isFinishing());

        page.getView().findViewById(R.id.btnSafeDriveOn).performClick();
        waitFor("drive mode on", () -> ServerControlStatus.activeStatusOf(server, MSISDN) != null);
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        waitFor("the phone on vibrate", () -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

        settings = openDriveSettings();
        assertEquals("Driving, I'll call you back", ((EditText) settings.findViewById(R.id.etAutoSmsReply)).getText().toString());
        assertTrue(settings.findViewById(R.id.llBtnRingerVibrate).isSelected());
    }

    private DriveSettingsActivity openDriveSettings() throws Exception {
        lastStartedActivity();
        mainButton(R.id.btnSettings).performClick();
        Intent next = lastStartedActivity();
        assertEquals(DriveSettingsActivity.class.getName(), next.getComponent().getClassName());
        return launch(next);
    }
}
