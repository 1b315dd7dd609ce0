/*
 * Boot-time receiver that starts the status service through ListenStatusService and, only when the
 * drive-mode auto-detection preference is on, sends a global broadcast with a fixed action string.
 */
package com.valsaro.metrorbt.services.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.metrorbt.ListenAppConfig;

public class DeviceBootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ListenStatusService.startListenStatusService(context);

    boolean driveModeEnabled = ListenAppConfig.Preference.DRIVE_MODE_AUTO_DETECTION_ON.getValue();

    if (driveModeEnabled) {
      context.sendBroadcast(new Intent("com.realnetworks.drive.status.off.event"));
    }
  }
}
