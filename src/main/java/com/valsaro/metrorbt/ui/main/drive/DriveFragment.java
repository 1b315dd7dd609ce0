/*
 * Runs a screen where the user turns a drive status on or off by hand, toggles automatic driving
 * detection and sees the current ringer mode. Nearly all state lives in the DriveManager singleton
 * and the app's status manager. The fragment reads their flags to paint its views, calls them to
 * change state, and repaints from their asynchronous result callbacks. onResume builds the
 * broadcast filter, registers a receiver that repaints the on/off label from drive-mode
 * broadcasts, wires the buttons and subscribes as an active-status observer. onPause drops the
 * receiver and onDestroy drops the observer.
 */
package com.valsaro.metrorbt.ui.main.drive;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.status_manager.IActiveStatusObserver;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.services.status.DriveManager;
import com.valsaro.metrorbt.services.status.ListenStatusService;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.main.MainActivity;

public class DriveFragment extends Fragment implements IActiveStatusObserver {

    /**
     * Extra key for a boolean drive-mode flag. It is read by parseIntentToShowStatusOfAutoDetect
     * and written as true by the static startActivity helper.
     */
    public static final String INTENT_EXTRA_KEY = "driving_mode";
    private static final String TAG = "DriveFragment";
    /**
     * Built anew by initDetector on every resume, so it is only non-null after the first onResume.
     */
    IntentFilter mBroadcastFilter;
    private ViewGroup mRootView;
    private LocalBroadcastManager mBroadcastManager;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        try {
            // The false argument inflates without attaching to the container, because the fragment
            // machinery attaches the returned view itself. An analytics "Access" event is sent
            // each time the view is created.
            mRootView = (ViewGroup) inflater.inflate(R.layout.activity_drive, container, false);
            GAUtils.sendEventToGA(getActivity(), "Status", "Drive", "Access", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // initDetector must run first, because it creates both the manager and the filter that the
        // registration on the next line uses.
        initDetector();
        mBroadcastManager.registerReceiver(updateListReceiver, mBroadcastFilter);
        // Everything is rewired on each resume, so the views reflect DriveManager state that may
        // have changed while the fragment was paused.
        initButtons();
        IStatusManager statusManager = ListenApp.instance().statusManager();
        if (statusManager == null) return;

        // Registration is skipped when the app has no status manager yet; onDestroy uses the same
        // null check before unregistering.
        statusManager.registerActiveStatusObserver(this);
    }

    private void initDetector() {
        // Local broadcasts stay inside this app's process; the receiver only hears the single
        // drive-mode status action given below.
        mBroadcastManager = LocalBroadcastManager.getInstance(mRootView.getContext());
        mBroadcastFilter = new IntentFilter("com.realnetworks.listen.services.status.ACTION_DRIVE_MODE_STATUS");
    }

    /**
     * Repaints every control from current DriveManager and status-manager state and attaches fresh
     * click listeners. It can run many times, from onResume and from onActiveStatusChanged.
     */
    private void initButtons() {
        Log.d(TAG, "initButtons()");
        final TextView tvDriveModeInfo = mRootView.findViewById(R.id.tvDriveModeOnOff);
        final Button btnSafeDriveOn = mRootView.findViewById(R.id.btnSafeDriveOn);
        final Button btnSafeDriveOff = mRootView.findViewById(R.id.btnSafeDriveOff);

        // auto detection button selection
        final ImageView ivAutoDetectBtn = mRootView.findViewById(R.id.ivAutoDetectBtn);

        if (DriveManager.getInstance().getDriveModeOn()) ivAutoDetectBtn.setSelected(true);
        else ivAutoDetectBtn.setSelected(false);

        // One progress dialog is shared by the On button's clicks for this wiring; it is shown
        // before activation and hidden in the result callback.
        final DialogProgress progressDialog = DialogProgress.createDialogWithMessage(mRootView.getContext(), R.string.common_indicator_please_wait_msg);

        btnSafeDriveOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final DriveManager safeDriveManager = DriveManager.getInstance();
                // A drive status already started by hand or by activity recognition makes the On
                // button do nothing.
                if (safeDriveManager.isStatusActivatedManually()
                        || safeDriveManager.isStatusActivatedByAR()) {
                    return;
                }

                IStatusManager statusManager = ListenApp.instance().statusManager();
                IActiveStatus activeStatus = statusManager == null ? null : statusManager.getActiveStatus();
                // When a Manual status is active, the drive status is not started. The user is
                // asked instead, and OK returns to MainActivity.
                if (activeStatus != null && (activeStatus.getStatusType() == StatusType.Manual)) {
                    // ask to reset
                    final RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.recurring_please_set_time_title);
                    builder.setMessage(R.string.status_drive_on_btn_already_manual_on);
                    builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            // CLEAR_TOP brings back an existing MainActivity and closes activities
                            // above it instead of stacking a new one. The preference set
                            // afterwards marks the next resume as a first one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getActivity().startActivity(intent);

                            ListenAppConfig.Preference.ON_RESUME_FIRST_TIME.setValue(true);
                        }
                    });
                    builder.show();
                    return;
                }

                // active State
                progressDialog.show();
                // The result arrives later through the listener, so the button and label change
                // only on success. An invalid token opens the token-expired dialog; any other
                // error shows a short toast.
                safeDriveManager.activateStatusRbtManually(mRootView.getContext(), new DriveManager.onListener() {
                    @Override
                    public void onResult(StatusManagerError statusError) {
                        progressDialog.hide();
                        if (statusError == StatusManagerError.NONE) {
                            btnSafeDriveOn.setSelected(true);
                            tvDriveModeInfo.setText(R.string.drive_btn_on);
                            // ARGB literal: 0xFF is fully opaque. This colour marks the on state
                            // everywhere in this class, and 0xFF666666 marks the off state.
                            tvDriveModeInfo.setTextColor(0xFF14BFB1);
                            GAUtils.sendEventToGA(getActivity(), "Status", "Drive", "StartManually", null, null);
                        } else if (statusError == StatusManagerError.INVALID_TOKEN) {
                            DialogTokenExpire.show(mRootView.getContext());
                        } else {
                            Toast.makeText(mRootView.getContext(), R.string.drive_mode_on_activate, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // Initial paint. It shows on if either activation flag is set. Otherwise, if getRbtOn is
        // true, the active status decides, and in every other case it shows off.
        final DriveManager safeDriveManager = DriveManager.getInstance();
        if (safeDriveManager.isStatusActivatedManually() || safeDriveManager.isStatusActivatedByAR() == true) {
            tvDriveModeInfo.setText(R.string.drive_btn_on);
            tvDriveModeInfo.setTextColor(0xFF14BFB1);
            if (safeDriveManager.isStatusActivatedManually() || safeDriveManager.isStatusActivatedByAR()) {
                btnSafeDriveOn.setSelected(true);
            }
        } else if (safeDriveManager.getRbtOn() == true) {
            IStatusManager statusManager = ListenApp.instance().statusManager();
            IActiveStatus activeStatus = statusManager == null ? null : statusManager.getActiveStatus();
            // An active status with an empty id counts as no status, so the label shows off.
            if (activeStatus == null || TextUtils.isEmpty(activeStatus.getStatus().getId())) {
                tvDriveModeInfo.setText(R.string.drive_btn_off);
                tvDriveModeInfo.setTextColor(0xFF666666);
                btnSafeDriveOn.setSelected(false);
            } else if (activeStatus.getStatusType().equals(StatusType.Drive)) {
                tvDriveModeInfo.setText(R.string.drive_btn_on);
                tvDriveModeInfo.setTextColor(0xFF14BFB1);
                btnSafeDriveOn.setSelected(true);
                // A Drive status found active with neither flag set is adopted as manual. A later
                // Off tap then goes through the manual-off confirmation popup.
                safeDriveManager.setStatusActivatedManually(true);
            } else {
                tvDriveModeInfo.setText(R.string.drive_btn_off);
                tvDriveModeInfo.setTextColor(0xFF666666);
                btnSafeDriveOn.setSelected(false);
            }
        } else {
            tvDriveModeInfo.setText(R.string.drive_btn_off);
            tvDriveModeInfo.setTextColor(0xFF666666);
            btnSafeDriveOn.setSelected(false);
        }

        // Off picks its path from how the status was started. An activity-recognition start offers
        // a timed pause; a manual start asks for confirmation. With neither flag set,
        // deactivateStatusRbt is called, and it returns at once while both flags are still false.
        btnSafeDriveOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DriveManager safeDriveManager = DriveManager.getInstance();
                if (safeDriveManager.isStatusActivatedByAR()) {
                    showPopMsgForTurnOff();
                } else if (safeDriveManager.isStatusActivatedManually()) {
                    showPopupManualOff();
                } else {
                    deactivateStatusRbt();
                }
            }
        });


        if (DriveManager.getInstance().getDriveModeOn()) ivAutoDetectBtn.setSelected(true);

        ivAutoDetectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles automatic detection and mirrors the new state into the selected flag,
                // the accessibility description (" On"/" Off" appended) and DriveManager's
                // drive-mode flag.
                if (DriveManager.getInstance().getDriveModeOn() == true) {
                    DriveManager.getInstance().onStopUpdates(mRootView.getContext());
                    ivAutoDetectBtn.setSelected(false);
                    ivAutoDetectBtn.setContentDescription(getResources().getString(R.string.drive_automatic_driving_detection) + " Off");

                    DriveManager.getInstance().setDriveModeOn(false);
                    GAUtils.sendEventToGA(getActivity(), "Status", "Drive", "AutoDetectionOff", null, null);
                } else {
                    DriveManager.getInstance().onStartUpdates(mRootView.getContext());
                    // This is a global broadcast on the application context, unlike the local
                    // broadcasts this fragment listens to.
                    ListenApp.instance().context().sendBroadcast(new Intent("realnetworks.drive.ar.status"));
                    ivAutoDetectBtn.setSelected(true);
                    ivAutoDetectBtn.setContentDescription(getResources().getString(R.string.drive_automatic_driving_detection) + " On");

                    DriveManager.getInstance().setDriveModeOn(true);
                    // The status service is only started when detection is switched on; switching
                    // off stops location updates but does not stop the service here.
                    ListenStatusService.startListenStatusService(getActivity());
                    GAUtils.sendEventToGA(getActivity(), "Status", "Drive", "AutoDetectionOn", null, null);
                }
            }
        });

        // Button Lights for Sound Status
        final ImageView lampSoundVibration = mRootView.findViewById(R.id.ivPilotLampSoundVibration);
        final ImageView lampSoundMute = mRootView.findViewById(R.id.ivPilotLampSoundMute);
        final ImageView lampSoundBell = mRootView.findViewById(R.id.ivPilotLampSoundBell);
        // All three lamps are cleared first so that exactly one ends up selected. Any ringer mode
        // other than Vibrate or Silent lights the bell.
        lampSoundVibration.setSelected(false);
        lampSoundMute.setSelected(false);
        lampSoundBell.setSelected(false);

        switch (DriveManager.getInstance().getRingerMode()) {
            case Vibrate:
                lampSoundVibration.setSelected(true);
                break;
            case Silent:
                lampSoundMute.setSelected(true);
                break;
            default:
                lampSoundBell.setSelected(true);
        }
    }

    /**
     * Shows a two-button alert; OK opens DriveSettingsActivity and Cancel only closes the alert.
     */
    private void showPopMsgForRbtSettings() {
        final RNAlertDialog.Builder builder = new RNAlertDialog.Builder(mRootView.getContext());
        builder.setTitle("Auto response disabled");
        builder.setMessage("Please enable Auto SMS Reply and/or Auto Call Response feature in the Settings menu.");
        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveToActivity(DriveSettingsActivity.class);
            }
        });
        builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation before ending a status. It does nothing when neither activation flag
     * is set. On OK it creates its own progress dialog for the deactivation request.
     */
    private void showPopupManualOff() {
        final DriveManager safeDriveManager = DriveManager.getInstance();
        if (!safeDriveManager.isStatusActivatedByAR() && !safeDriveManager.isStatusActivatedManually()) {
            return;
        }

        final TextView tvDriveModeInfo = mRootView.findViewById(R.id.tvDriveModeOnOff);
        final Button btnSafeDriveOn = mRootView.findViewById(R.id.btnSafeDriveOn);
        final ImageView ivAutoDetectBtn = mRootView.findViewById(R.id.ivAutoDetectBtn);


        final RNAlertDialog.Builder ad = new RNAlertDialog.Builder(
                mRootView.getContext());
        ad.setTitle(R.string.drive_auto_detection_off_popup_title);
        ad.setMessage(R.string.drive_manual_off_popup);
        ad.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final DialogProgress progressDialog = DialogProgress.createDialogWithMessage(mRootView.getContext(), R.string.common_indicator_please_wait_msg);
                progressDialog.show();
                safeDriveManager.deActivateStatusRbt(new DriveManager.onListener() {

                    @Override
                    public void onResult(StatusManagerError statusError) {
                        progressDialog.hide();
                        if (statusError == StatusManagerError.NONE) {
                            // On success the stored drive-start flag is cleared and the stored off
                            // time removed, so no pause end is kept.
                            ListenAppConfig.Preference.DRIVE_MODE_START.setValue(false);
                            ListenAppConfig.Preference.DRIVE_STATUS_OFF_TIME.remove();
                            btnSafeDriveOn.setSelected(false);
                            tvDriveModeInfo.setText(R.string.drive_btn_off);
                            tvDriveModeInfo.setTextColor(0xFF666666);
                            // This reads the AR flag as it stands when the result arrives, after
                            // the deactivation request has completed.
                            if (safeDriveManager.isStatusActivatedByAR()) {
                                ivAutoDetectBtn.setSelected(false);
                                DriveManager.getInstance().setDriveModeOn(false);
                            }
                            GAUtils.sendEventToGA(getActivity(), "Status", "Drive", "StopManually", null, null);
                        } else if (statusError == StatusManagerError.INVALID_TOKEN) {
                            DialogTokenExpire.show(mRootView.getContext());
                        } else {
                            Toast.makeText(mRootView.getContext(), R.string.drive_mode_on_deativate, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        ad.show();
    }

    /**
     * Offers three pause lengths for a status started by activity recognition. Each button ends
     * the status, records the length in hours and sends it as the analytics value, then closes the
     * dialog.
     */
    private void showPopMsgForTurnOff() {
        final DriveManager safeDriveManager = DriveManager.getInstance();
        final Dialog dialog = new Dialog(mRootView.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutInflater inflater = (LayoutInflater) mRootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.layout_listen_drive_off_popup, null);

        dialog.setCancelable(true);
        dialog.setContentView(popupView);
        dialog.show();
        // The back key can still cancel the dialog because it is cancelable, but touches outside
        // it do not close it.
        dialog.setCanceledOnTouchOutside(false);

        Button btn = popupView.findViewById(R.id.btn1Hrs);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deactivation is asynchronous, so setDurationOffMode on the next line runs as
                // soon as the request starts, not after its result. For example, the 3-hour button
                // passes 3 both here and as the analytics value.
                deactivateStatusRbt();
                safeDriveManager.setDurationOffMode(1);
                GAUtils.sendEventToGA(getActivity(), "Status", "Drive", "PauseAutoDetection", null,(long) 1);
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        btn = popupView.findViewById(R.id.btn3Hrs);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactivateStatusRbt();
                safeDriveManager.setDurationOffMode(3);
                GAUtils.sendEventToGA(getActivity(), "Status", "Drive", "PauseAutoDetection", null,(long) 3);
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        btn = popupView.findViewById(R.id.btn6Hrs);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactivateStatusRbt();
                safeDriveManager.setDurationOffMode(6);
                GAUtils.sendEventToGA(getActivity(), "Status", "Drive", "PauseAutoDetection", null,(long) 6);
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Shared deactivation path for the Off button and the pause dialog. It returns early unless
     * the status was started by hand or by activity recognition. On success it resets the stored
     * drive preferences and repaints the controls as off.
     */
    private void deactivateStatusRbt() {
        final TextView tvDriveModeInfo = mRootView.findViewById(R.id.tvDriveModeOnOff);
        final Button btnSafeDriveOn = mRootView.findViewById(R.id.btnSafeDriveOn);
        final ImageView ivAutoDetectBtn = mRootView.findViewById(R.id.ivAutoDetectBtn);

        final DriveManager safeDriveManager = DriveManager.getInstance();
        if (!safeDriveManager.isStatusActivatedByAR() && !safeDriveManager.isStatusActivatedManually()) {
            return;
        }

        final DialogProgress progressDialog = DialogProgress.createDialogWithMessage(mRootView.getContext(), R.string.common_indicator_please_wait_msg);
        progressDialog.show();
        safeDriveManager.deActivateStatusRbt(new DriveManager.onListener() {

            @Override
            public void onResult(StatusManagerError statusError) {
                progressDialog.hide();
                if (statusError == StatusManagerError.NONE) {
                    ListenAppConfig.Preference.DRIVE_MODE_START.setValue(false);
                    ListenAppConfig.Preference.DRIVE_STATUS_OFF_TIME.remove();
                    btnSafeDriveOn.setSelected(false);
                    tvDriveModeInfo.setText(R.string.drive_btn_off);
                    tvDriveModeInfo.setTextColor(0xFF666666);
                    // The auto-detect button and drive-mode flag are only switched off when the AR
                    // flag is still set when the result arrives; the analytics event is sent only
                    // in that case too.
                    if (safeDriveManager.isStatusActivatedByAR()) {
                        ivAutoDetectBtn.setSelected(false);
                        DriveManager.getInstance().setDriveModeOn(false);
                        GAUtils.sendEventToGA(getActivity(), "Status", "Drive", "StopManually", null, null);
                    }
                } else if (statusError == StatusManagerError.INVALID_TOKEN) {
                    DialogTokenExpire.show(mRootView.getContext());
                } else {
                    Toast.makeText(mRootView.getContext(), R.string.drive_mode_on_deativate, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void moveToActivity(Class c) {
        Intent intent = new Intent(mRootView.getContext(), c);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so repaints from broadcasts happen only while
        // the fragment is resumed.
        mBroadcastManager.unregisterReceiver(updateListReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The active status observer stays registered while paused, so that a status change then
        // still clears the drive flags; it is released when the fragment is destroyed.
        IStatusManager statusManager = ListenApp.instance().statusManager();
        if (statusManager != null) statusManager.unregisterActiveStatusObserver(this);
        super.onDestroy();
    }

    /**
     * Every drive-mode status broadcast received while resumed is passed to
     * parseIntentToShowStatusOfAutoDetect.
     */
    BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() action = " + intent.getAction());
            parseIntentToShowStatusOfAutoDetect(intent);
        }
    };

    /**
     * Only intents carrying the extra change the views, and the auto-detect button is left alone.
     * A true value shows on only when automatic detection is enabled; a false value always shows
     * off.
     */
    private void parseIntentToShowStatusOfAutoDetect(Intent intent) {
        Log.d(TAG, "parseIntentToShowStatusOfAutoDetect() action = " + intent.getAction());

        final TextView tvDriveModeInfo = mRootView.findViewById(R.id.tvDriveModeOnOff);
        final Button btnSafeDriveOn = mRootView.findViewById(R.id.btnSafeDriveOn);

        Bundle bundle = intent.getExtras();

        if (bundle != null && bundle.containsKey(INTENT_EXTRA_KEY)) {
            // Bundle.getBoolean returns false when the value stored under the key is not a
            // boolean, so such an intent paints the off state.
            if (bundle.getBoolean(INTENT_EXTRA_KEY)) {
                if (DriveManager.getInstance().getDriveModeOn() == false) return;

                tvDriveModeInfo.setText(R.string.drive_btn_on);
                tvDriveModeInfo.setTextColor(0xFF14BFB1);
                btnSafeDriveOn.setSelected(true);
            } else {
                tvDriveModeInfo.setText(R.string.drive_btn_off);
                tvDriveModeInfo.setTextColor(0xFF666666);
                btnSafeDriveOn.setSelected(false);
            }
        }
    }

    /**
     * Puts the drive-mode extra as true. NEW_TASK is needed so the start also works from a context
     * that is not an activity.
     */
    public static void startActivity(Context ctx) {
        Intent i = new Intent(ctx, DriveFragment.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(INTENT_EXTRA_KEY, true);
        ctx.startActivity(i);
    }

    @Override
    public void onActiveStatusChanged() {

        IStatusManager statusManager = ListenApp.instance().statusManager();
        if (statusManager == null) return;

        IActiveStatus activeStatus = statusManager.getActiveStatus();
        // Only a non-null status of a type other than Drive clears both activation flags and
        // rebuilds the controls. A null status or a Drive status leaves everything unchanged.
        if (activeStatus != null
                && !activeStatus.getStatusType().equals(StatusType.Drive)) {
            DriveManager driveManager = DriveManager.getInstance();
            driveManager.setStatusActivateByAR(false);
            driveManager.setStatusActivatedManually(false);

            initButtons();
        }
    }
}
