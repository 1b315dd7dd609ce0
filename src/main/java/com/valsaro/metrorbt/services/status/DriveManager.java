/*
 * A process-wide singleton with no fields of its own: every drive-mode setting and flag lives in
 * ListenAppConfig preferences, so its values survive restarts. Two flags record whether the drive
 * status was turned on by activity recognition (AR) or manually. The activate and deactivate paths
 * set and clear these flags so that a manual activation overrides AR, and AR never overrides
 * manual. When the RBT option is on, activation fetches the first status of the drive category
 * from the store and activates it as a Drive status, with a progress dialog and an ongoing
 * notification; when it is off, only the flags change. The remaining methods send in-app
 * broadcasts for activity recognition updates and the drive-mode state.
 */
package com.valsaro.metrorbt.services.status;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StatusCategory;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.NotificationOnGoing;

public class DriveManager {
  private final static String TAG = "DriveManager";
  private static DriveManager instance;

  /**
   * Created lazily under the class lock, so concurrent first calls share one instance.
   */
  public static synchronized DriveManager getInstance() {
    if (instance == null) {
      instance = new DriveManager();
    }

    return instance;
  }

  private DriveManager() {
  }

  public void setDriveModeOn(boolean driveModeOn) {
    ListenAppConfig.Preference.DRIVE_MODE_AUTO_DETECTION_ON.setValue(driveModeOn);
  }

  public boolean getDriveModeOn() {
    // Defaults to false when never set.
    return ListenAppConfig.Preference.DRIVE_MODE_AUTO_DETECTION_ON.getValue(false);
  }

  /**
   * Stores the chosen hours together with the moment they were chosen; getDurationOffMode measures
   * the window from that start.
   */
  public void setDurationOffMode(Integer durationHour) {
    long startTime = System.currentTimeMillis();
    ListenAppConfig.Preference.DRIVE_DURATION_TEXT.setValue(durationHour);
    ListenAppConfig.Preference.DRIVE_DURATION_START_TIME.setValue(startTime);
  }

  public boolean getDurationOffMode() {
    int durationHour = ListenAppConfig.Preference.DRIVE_DURATION_TEXT.getValue(0);

    // Zero or negative hours, including the unset default of 0, mean no window is active.
    return durationHour <= 0 ? false : getCurrentDurationOffMode();
  }

  private boolean getCurrentDurationOffMode() {
    int durationHour = ListenAppConfig.Preference.DRIVE_DURATION_TEXT.getValue();
    long startTime = ListenAppConfig.Preference.DRIVE_DURATION_START_TIME.getValue();
    // 60L makes the product long, so large hour counts don't overflow int. Example: 2 hours set at
    // 10:00 ends at 12:00, and the check stays true up to and including that instant.
    long endTime = startTime + (durationHour * 60L * 60 * 1000);
    long currentTime = System.currentTimeMillis();

    return endTime >= currentTime;
  }

  public void setRbtOn(boolean rbtOn) {
    ListenAppConfig.Preference.DRIVE_MODE_RBT_ON.setValue(rbtOn);
  }

  public boolean getRbtOn() {
    // Defaults to true, so RBT activation is on unless it has been turned off.
    return ListenAppConfig.Preference.DRIVE_MODE_RBT_ON.getValue(true);
  }

  public void setRingerMode(RingerMode ringerMode) {
    ListenAppConfig.Preference.STATUS_SETTING_DRIVE_RINGER_MODE.setValue(ringerMode.toString());
  }

  public RingerMode getRingerMode() {
    String ringerMode = ListenAppConfig.Preference.STATUS_SETTING_DRIVE_RINGER_MODE.getValue();

    // An empty or unset preference falls back to the configured default ringer mode.
    return TextUtils.isEmpty(ringerMode) ? ListenAppConfig.Setting.DEFAULT_RINGER_MODE : RingerMode.parse(ringerMode);
  }

  public boolean isStatusActivatedByAR() {
    return ListenAppConfig.Preference.DRIVE_STATUS_ON_BY_AR.getValue(false);
  }

  public void setStatusActivateByAR(boolean activate) {
    ListenAppConfig.Preference.DRIVE_STATUS_ON_BY_AR.setValue(activate);
  }

  public boolean isStatusActivatedManually() {
    return ListenAppConfig.Preference.DRIVE_STATUS_ON_MANUALLY.getValue(false);
  }

  public void setStatusActivatedManually(boolean activate) {
    ListenAppConfig.Preference.DRIVE_STATUS_ON_MANUALLY.setValue(activate);
  }

  /**
   * Receives NONE on success or an error otherwise; every caller here tolerates a null listener.
   */
  public interface onListener {
    public void onResult(StatusManagerError error);
  }

  public void activateStatusRbtForAR(Context context, onListener listener) {
    // A manual activation takes priority, so AR may not take it over or reactivate it.
    if (isStatusActivatedManually()) {
      if (listener != null) listener.onResult(StatusManagerError.UNKNOWN);
      return;
    }

    // If driveMode is off, return Error. Otherwise do normally
    if (!getDriveModeOn()) {
      if (listener != null) listener.onResult(StatusManagerError.UNKNOWN);
      return;
    }

    // With RBT off no status is activated; the AR flag alone records that drive mode is on.
    if (!getInstance().getRbtOn()) {
      setStatusActivateByAR(true);
      if (listener != null) listener.onResult(StatusManagerError.NONE);
    } else {
      activateStatusRbt(context, listener);
    }
  }

  public void activateStatusRbtManually(Context context, onListener listener) {
    if (isStatusActivatedByAR()) { // Status already on through activity recognition: take it over as manual
      setStatusActivateByAR(false);
      setStatusActivatedManually(true);
      if (listener != null) listener.onResult(StatusManagerError.NONE);
    } else {
      // As in the AR path, with RBT off only the flag is set.
      if (!getInstance().getRbtOn()) {
        setStatusActivatedManually(true);
        if (listener != null) listener.onResult(StatusManagerError.NONE);
      } else {
        // The flag is set before the async activation so AR paths see a manual activation in
        // progress. The failure paths in activateStatusRbt clear it again, except when the same
        // status is already active.
        setStatusActivatedManually(true);
        activateStatusRbt(context, listener);
      }
    }
  }

  private void activateStatusRbt(Context context, onListener listener) {
    Log.d(TAG, "activateStatusRbt()");
    IStore store = ListenApp.instance().store();
    if (store == null) {
      setStatusActivatedManually(false);
      if (listener != null) listener.onResult(StatusManagerError.UNKNOWN);
      return;
    }

    // The dialog is hidden when the store answers and shown again only for the activation call.
    final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);
    store.getStatusCategoryList(StatusCategory.StatusDrive, new IStoreResultCallback<IStatusList>() {
      @Override
      public void onComplete(StoreRequest request, StoreError error, IStatusList model) {
        dialogProgress.hide();

        if (error == StoreError.NONE) {
          IStatus driveRbtStatus = model.getStatus(0 /* 0 to fetch first item only. */);
          if (driveRbtStatus != null) {
            IActiveStatus currentActiveStatus = ListenApp.instance().statusManager().getActiveStatus();
            // If the active status already has this ID, nothing is activated and the listener gets
            // UNKNOWN; the flags are left as they are.
            if (currentActiveStatus != null && currentActiveStatus.getStatus() != null) {
              if (!TextUtils.isEmpty(currentActiveStatus.getStatus().getId())
                      && currentActiveStatus.getStatus().getId().equals(driveRbtStatus.getId())) {

                if (listener != null) listener.onResult(StatusManagerError.UNKNOWN);
                return;
              }
            }

            driveRbtStatus.setDuration(240);  // 4 hours for Drive Mode
            dialogProgress.show();
            ListenApp.instance().statusManager().activateStatus(driveRbtStatus, StatusType.Drive, new IStatusManagerCallback() {
              @Override
              public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                dialogProgress.hide();

                // Callbacks for other request types are ignored, and the listener is not called
                // for them.
                if (request == StatusManagerRequest.ACTIVATE_STATUS) {
                  if (error == StatusManagerError.NONE) {
                    Log.d("DriveActivity", "error = NONE");
                    // A manual activation keeps its manual flag; only otherwise is the activation
                    // marked as AR.
                    if (!isStatusActivatedManually()) {
                      setStatusActivateByAR(true);
                    }

                    NotificationOnGoing.show(String.format(context.getString(R.string.on_going_message), driveRbtStatus.getTitle()));
                    if (listener != null) listener.onResult(StatusManagerError.NONE);
                  } else {
                    // On failure the notification and both flags are cleared, so neither mode
                    // appears active.
                    NotificationOnGoing.cancel();

                    if (isStatusActivatedByAR()) {
                      setStatusActivateByAR(false);
                    }
                    if (isStatusActivatedManually()) {
                      setStatusActivatedManually(false);
                    }
                    if (listener != null) listener.onResult(error);
                  }
                }
              }
            });
          } else {
            setStatusActivatedManually(false);
            if (listener != null) listener.onResult(StatusManagerError.UNKNOWN);
          }
        } else {
          setStatusActivatedManually(false);
          if (listener != null) listener.onResult(StatusManagerError.UNKNOWN);
        }
      }
    });
  }

  public void deActivateStatusRbt(onListener listener) {
    Log.d(TAG, "deActivateStatusRbt()");
    // With RBT off this class activated no status, so turning off only clears the notification and
    // the flags.
    if (!getRbtOn()) {
      NotificationOnGoing.cancel();

      if (isStatusActivatedByAR()) {
        setStatusActivateByAR(false);
      }
      if (isStatusActivatedManually()) {
        setStatusActivatedManually(false);
      }

      if (listener != null) listener.onResult(StatusManagerError.NONE);
      return;
    }

    Log.d(TAG, "deActivateStatusRbt() #1");
    // The status manager is used only after the app has started. A startup failure, or an
    // exception during deactivation, clears both flags and reports UNKNOWN.
    if (!ListenApp.instance().isInitialized()) {
      ListenApp.instance().start(new IStarterCallback() {
        @Override
        public void onComplete(boolean success) {
          if (success) {
            try {
              deactivateStatus(listener);
              // Returning here means the failure handling below runs only when startup failed or
              // deactivation threw.
              return;
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          setStatusActivateByAR(false);
          setStatusActivatedManually(false);
          if (listener != null) listener.onResult(StatusManagerError.UNKNOWN);
        }
      });
    } else {
      deactivateStatus(listener);
    }
  }

  public void setDriveMode() {
    Utils.log(TAG, "setDriveMode()");
    // Stores the current time together with the start flag; resetDriveMode clears both.
    long currentTime = System.currentTimeMillis();
    ListenAppConfig.Preference.DRIVE_STATUS_OFF_TIME.setValue(currentTime);
    ListenAppConfig.Preference.DRIVE_MODE_START.setValue(true);
  }

  public void resetDriveMode() {
    Utils.log(TAG, "setDriveMode()");
    ListenAppConfig.Preference.DRIVE_MODE_START.setValue(false);
    ListenAppConfig.Preference.DRIVE_STATUS_OFF_TIME.remove();
  }

  public boolean isDriveModeEnabled() {
    return ListenAppConfig.Preference.DRIVE_MODE_START.getValue(false);
  }

  public long getDriveStatusOffTime() {
    return ListenAppConfig.Preference.DRIVE_STATUS_OFF_TIME.getValue();
  }

  private void deactivateStatus(onListener listener) {
    ListenApp.instance().statusManager().deactivateStatus(new IStatusManagerCallback() {
      @Override
      public void onComplete(StatusManagerRequest request, StatusManagerError error) {
        Log.d(TAG, "deActivateStatusRbt() #2");
        // Both flags are cleared whatever the outcome, so a failed deactivation still drops them.
        if (request == StatusManagerRequest.DEACTIVATE_STATUS) {
          if (isStatusActivatedByAR()) {
            setStatusActivateByAR(false);
          }
          if (isStatusActivatedManually()) {
            setStatusActivatedManually(false);
          }

          // ALREADY_DEACTIVATED counts as success: the notification is cleared and the listener
          // gets NONE.
          if (error == StatusManagerError.NONE || error == StatusManagerError.ALREADY_DEACTIVATED) {
            NotificationOnGoing.cancel();

            if (listener != null) listener.onResult(StatusManagerError.NONE);
          } else {
            if (listener != null) listener.onResult(error);
          }
        }
      }
    });
  }

  public void onStartUpdates(Context context) {
    Log.d(TAG, "onStartUpdates()");
    // Sent only as a local broadcast; the category and command extras address the activity
    // recognition listener and tell it to start.
    Intent intent = new Intent("com.realnetworks.listen.services.status.ACTION_COMMAND");
    intent.putExtra("extra_category", StatusConstants.CATEGORY.ACTIVITY_RECOGNITION_LISTENER);
    intent.putExtra("extra_command", StatusConstants.COMMAND.START);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public void onStopUpdates(Context context) {
    Log.d(TAG, "onStopUpdates()");
    // The same message as onStartUpdates, but with the STOP command.
    Intent intent = new Intent("com.realnetworks.listen.services.status.ACTION_COMMAND");
    intent.putExtra("extra_category", StatusConstants.CATEGORY.ACTIVITY_RECOGNITION_LISTENER);
    intent.putExtra("extra_command", StatusConstants.COMMAND.STOP);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public void sendBroadCastingToSafeDriveActivity(boolean modeOn, Context context) {
    Log.d(TAG, "sendBroadCastingToSafeDriveActivity() drivingModeOn = " + modeOn);
    Intent intent = new Intent("com.realnetworks.listen.services.status.ACTION_DRIVE_MODE_STATUS");
    // Carries the new drive-mode state in the boolean driving_mode extra.
    intent.putExtra("driving_mode", modeOn);

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
