package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.drive.DriveFragment;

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
}
