/*
 * Receives an alarm broadcast and compares the current time with the drive status off time held by
 * the DriveManager singleton. Once four minutes have passed, it asks the manager to deactivate the
 * status RBT and, on a NONE result, resets drive mode and notifies the safe-drive screen.
 * Otherwise it re-arms a repeating alarm aimed back at this receiver.
 */
package com.valsaro.metrorbt.services.status;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;

import java.util.Calendar;

/**
 * Alarm receiver that ceases the status alert once its time is over.
 * When four minutes have passed since the drive status off time, the status RBT is deactivated;
 * otherwise the alarm is re-armed to check again every four minutes.
 */
public class DriveStatusOffChecker extends BroadcastReceiver {
    private final String TAG = DriveStatusOffChecker.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG,"DriveStatusOffReceiver -- onReceive");
        final DriveManager driveManager = DriveManager.getInstance();
        // Without a manager instance the broadcast is ignored and no alarm is re-armed, so the
        // checking cycle stops here.
        if (driveManager == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // 240000 ms = 4 minutes
        if ( currentTime >= (driveManager.getDriveStatusOffTime() + 240000L)) {
            Log.d(TAG,"DriveStatusOffReceiver = 4 minute over");
            driveManager.deActivateStatusRbt(new DriveManager.onListener() {
                @Override
                public void onResult(StatusManagerError error) {
                    // Any other error leaves drive mode and the screen unchanged, and no further
                    // check is scheduled.
                    if (error == StatusManagerError.NONE) {
                        Log.d(TAG, "### Deactivate Status RBT None Error ###");
                        driveManager.resetDriveMode();
                        driveManager.sendBroadCastingToSafeDriveActivity(false, context);
                    }
                }
            });

        } else {
            Log.d(TAG,"DriveStatusOffReceiver = less than 4 minute ");
            AlarmManager manager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            Intent myIntent = new Intent(context, DriveStatusOffChecker.class);
            PendingIntent pintent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // With off time T, a check at T plus 2 minutes fails the test, so the next inexact
            // check lands near T plus 6 minutes.
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 240000L, 240000L, pintent);
        }

    }
}
