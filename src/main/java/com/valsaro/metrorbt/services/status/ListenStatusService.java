/*
 * A foreground Android service that keeps status detection running in the background. On creation
 * it checks four preference switches and stops itself if all are off. Otherwise it waits for the
 * app core to start, takes its status manager and turns on each enabled source: an hourly calendar
 * alarm, a one-minute recurring alarm, activity recognition and fused location updates. Location
 * and activity readings and start/stop commands arrive as local broadcasts under three action
 * strings, and one receiver routes them to location matching, drive detection or handleCommand.
 * onDestroy cancels the alarms, removes the updates, disconnects both clients and unregisters the
 * receiver.
 */
package com.valsaro.metrorbt.services.status;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.components.status_manager.Distance;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.ListenLocation;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.ILocationStatus;
import com.valsaro.metrorbt.domain.model.status.ILocationStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.NotificationOnGoing;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.main.status_calendar.StatusCalendarController;

import java.util.Calendar;

/**
 * Works as both a started and a bound service. Public methods such as activateCalendarEventChecker
 * can be reached through the binder returned by onBind.
 */
public class ListenStatusService extends Service {

    private static final String TAG = "ListenStatusService";

    /**
     * Location and activity recognition each get their own client, so handleCommand can connect or
     * disconnect one without touching the other.
     */
    private GoogleApiClient googleApiClientLocation;
    private GoogleApiClient googleApiClientActivityRecognition;
    private LocationRequest locationRequest;
    /**
     * These PendingIntents are kept so the same instances can be passed to the remove...Updates
     * calls. They are nulled after removal, and the disconnect methods check for that.
     */
    private PendingIntent activityRecognitionPendingIntent;
    private PendingIntent locationPendingIntent;
    private BroadcastReceiver listenStatusServiceBroadcastReceiver;
    /**
     * Last known coordinates. They are seeded from getLastLocation when the location client
     * connects, and they serve as defaults when a location broadcast lacks an extra.
     */
    private double lastLatitude;
    private double lastLongitude;

    private final IBinder listenStatusServiceBinder = new ListenStatusServiceBinder();

    /**
     * Stays null until the app core has started. Every status handler below returns early while it
     * is null.
     */
    private IStatusManager statusManager;

    /**
     * Stored so the deactivate methods can cancel the same alarm they scheduled.
     */
    private PendingIntent calendarEventCheckerPendingIntent;
    private PendingIntent recurringEventCheckerPendingIntent;

    /**
     * On Android O and later a service must be started with startForegroundService, which obliges
     * it to call startForeground soon after; onCreate does that before anything else. Any
     * exception from starting is printed and swallowed.
     */
    public static void startListenStatusService(Context context) {
        try {
            Utils.log(TAG, "startListenStatusService()");
            Intent intent = new Intent(context, ListenStatusService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.log(TAG, "onStartCommand()");
        return START_STICKY;
    }

    /**
     * Runs only on O and later; on older versions it does nothing. The channel id passed to the
     * builder must match the channel created here, or the notification has no channel to post to.
     */
    private void startDetailForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel =
                    new NotificationChannel("com.valsaro.metrorbt", "CallerTunes Status Service", NotificationManager.IMPORTANCE_NONE);

            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Calling this on every creation is allowed, because a channel with an existing id is
            // reused rather than duplicated.
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.valsaro.metrorbt");

            Notification notification = notificationBuilder
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.listen_noti_icon)
                    .setContentTitle("CallerTunes is running in background to detect status.")
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // Id 1 is the notification id for the foreground notification, which fulfils the
            // promise made by startForegroundService.
            startForeground(1, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground is entered before the preferences are read, so even a service that stops
        // itself straight away has met the foreground requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startDetailForeground();
        } else {
            // Before O, an empty Notification is enough to call startForeground.
            Notification notification = new Notification();
            startForeground(1, notification);
        }

        Utils.log(TAG, "onCreate()");

        // Stop myself if initial status is off.
        if (!ListenAppConfig.Preference.STATUS_CALENDAR_ON.getValue(false) &&
                !ListenAppConfig.Preference.DRIVE_MODE_AUTO_DETECTION_ON.getValue(false) &&
                !ListenAppConfig.Preference.LOCATION_SERVICE_STATUS_ON.getValue(false) &&
                !ListenAppConfig.Preference.RECURRING_STATUS_ON.getValue(false)) {
            // Returning here skips receiver registration and initialization entirely.
            ListenStatusService.this.stopSelf();
            UiUtils.log("ListenStatusService", "ListenStatusService = stop");
            return;
        }

        // One receiver instance is registered for all three actions, and onReceive tells them
        // apart by the action string.
        listenStatusServiceBroadcastReceiver = new ListenStatusServiceBroadcastReceiver();

        IntentFilter intentFilterLocation = new IntentFilter("com.realnetworks.listen.services.status.ACTION_LOCATION");
        LocalBroadcastManager.getInstance(this).registerReceiver(listenStatusServiceBroadcastReceiver, intentFilterLocation);

        IntentFilter intentFilterAR = new IntentFilter("com.realnetworks.listen.services.status.ACTION_AR");
        LocalBroadcastManager.getInstance(this).registerReceiver(listenStatusServiceBroadcastReceiver, intentFilterAR);

        IntentFilter intentFilter = new IntentFilter("com.realnetworks.listen.services.status.ACTION_COMMAND");
        LocalBroadcastManager.getInstance(this).registerReceiver(listenStatusServiceBroadcastReceiver, intentFilter);

        // If the core is not yet initialized it is started asynchronously, and initialize runs
        // only when start reports success. On failure the service keeps running with statusManager
        // null and no source enabled.
        if (!ListenApp.instance().isInitialized()) {
            ListenApp.instance().start(new IStarterCallback() {
                @Override public void onComplete(boolean success) {
                    if (success)
                    {
                        statusManager = ListenApp.instance().statusManager();
                        initialize();
                    }
                }
            });
        }
        else {
            statusManager = ListenApp.instance().statusManager();
            initialize();
        }
    }

    /**
     * Turns on each source whose switch is on. The calendar checker is gated by
     * StatusCalendarController rather than directly by a preference value.
     */
    private void initialize() {

        if (StatusCalendarController.getInstance().isEnabledStatusCalendar(this)) {
            activateCalendarEventChecker();
        }

        if (ListenAppConfig.Preference.RECURRING_STATUS_ON.getValue(false)) {
            activateRecurringEventChecker();
        }

        if (ListenAppConfig.Preference.DRIVE_MODE_AUTO_DETECTION_ON.getValue(false)) {
            connectActivityRecognitionUpdatesAndStart();
        }

        if (ListenAppConfig.Preference.LOCATION_SERVICE_STATUS_ON.getValue(false)) {
            connectLocationAndStartUpdates();
        }
    }


    /**
     * A client that is already connected or connecting causes an early return, so repeated START
     * commands do not build a second client. The method is synchronized so two callers cannot both
     * pass that check.
     */
    private synchronized void connectLocationAndStartUpdates() {

        Utils.log(TAG, "Building GoogleApiClient for LocationAPI");
        // A client that is connected or still connecting short-circuits, so it is never replaced
        // while it can still register updates.
        if (googleApiClientLocation != null && (googleApiClientLocation.isConnected() || googleApiClientLocation.isConnecting())) {
            return;
        }
        googleApiClientLocation = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Utils.log(TAG, "Connected to GoogleApiClient for LocationAPI");
                        // getLastLocation can return null when no fix is known; the earlier
                        // coordinates are then kept.
                        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClientLocation);
                        if (lastLocation != null) {
                            lastLatitude = lastLocation.getLatitude();
                            lastLongitude = lastLocation.getLongitude();
                        }
                        // Updates are requested only after the connection succeeds, since
                        // requestLocationUpdates needs a connected client.
                        ListenStatusService.this.startLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // After a suspension the same client is reconnected, and onConnected will
                        // request updates again.
                        googleApiClientLocation.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // A failed connection is only logged; nothing schedules a retry.
                        Utils.log(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
                    }
                })
                .addApiIfAvailable(LocationServices.API)
                .build();
        // The request must exist before connect, because onConnected calls startLocationUpdates,
        // which does nothing while locationRequest is null.
        createLocationRequest();
        googleApiClientLocation.connect();
    }

    /**
     * Follows the same guard-build-connect pattern as the location client, without a separate
     * request object.
     */
    private synchronized void connectActivityRecognitionUpdatesAndStart() {

        Utils.log(TAG, "Building GoogleApiClient for ACTIVITY_RECOGNITION_LISTENER");
        if (googleApiClientActivityRecognition != null && (googleApiClientActivityRecognition.isConnected() || googleApiClientActivityRecognition.isConnecting())) {
            return;
        }
        googleApiClientActivityRecognition = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Utils.log(TAG, "Connected to GoogleApiClient for ACTIVITY_RECOGNITION_LISTENER");
                        // Activity updates are requested only once the client is connected.
                        startActivityRecognitionUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Reconnects after a suspension, which triggers onConnected and a fresh
                        // update request.
                        googleApiClientActivityRecognition.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Utils.log(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
                    }
                })
                .addApiIfAvailable(ActivityRecognition.API)
                .build();
        googleApiClientActivityRecognition.connect();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call. Because
     * of that, a repeated request replaces the earlier one registered on it instead of adding a
     * second.
     */
    private void startLocationUpdates() {

        Utils.log(TAG, "startLocationUpdates()");
        if (googleApiClientLocation != null && locationRequest != null) {
            locationPendingIntent = PendingIntent.getService(this, 0, new Intent(this, LocationListener.class), PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClientLocation, locationRequest, locationPendingIntent);
        }
    }

    /**
     * Updates are removed while the client can still reach the API, and only then is it
     * disconnected. Nulling the intent makes a second call skip the removal step.
     */
    private void disconnectLocationUpdatesAndStop() {

        Utils.log(TAG, "disconnectLocationUpdatesAndStop()");
        if (googleApiClientLocation != null && locationPendingIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClientLocation, locationPendingIntent);
            locationPendingIntent = null;
        }
        if (googleApiClientLocation != null && (googleApiClientLocation.isConnected() || googleApiClientLocation.isConnecting())) {
            googleApiClientLocation.disconnect();
        }
    }

    /**
     * Interval and fastest interval are both 60000 ms, so readings are asked for about once a
     * minute and accepted no more often than that, at high accuracy.
     */
    private void createLocationRequest() {

        locationRequest = new LocationRequest();
        locationRequest.setInterval(60000L);
        locationRequest.setFastestInterval(60000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    private void startActivityRecognitionUpdates() {

        Utils.log(TAG, "startActivityRecognitionUpdates()");
        activityRecognitionPendingIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionListener.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // 10000 ms asks for activity detections roughly every ten seconds.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClientActivityRecognition, 10000L, activityRecognitionPendingIntent);
    }

    /**
     * Same order as the location teardown: remove updates, drop the intent, then disconnect.
     */
    private void disconnectActivityRecognitionUpdatesAndStop() {

        Utils.log(TAG, "disconnectActivityRecognitionUpdatesAndStop()");
        if (googleApiClientActivityRecognition != null && activityRecognitionPendingIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClientActivityRecognition, activityRecognitionPendingIntent);
            activityRecognitionPendingIntent = null;
        }
        if (googleApiClientActivityRecognition != null && (googleApiClientActivityRecognition.isConnected() || googleApiClientActivityRecognition.isConnecting())) {
            googleApiClientActivityRecognition.disconnect();
        }
    }

    /**
     * Alarms are cancelled first, then sensor updates are removed, and the receiver is
     * unregistered last, just before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Utils.log(TAG, "onDestroy()");
        deactivateCalendarEventChecker();
        deactivateRecurringEventChecker();

        disconnectLocationUpdatesAndStop();
        disconnectActivityRecognitionUpdatesAndStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listenStatusServiceBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Compares the reading with each saved location status and activates the first one within 100
     * metres that is not deactivated, provided no Location status is already active. Example: a
     * saved status 60 m away while a non-Location status is active leads to activation and a
     * break. If the active status is already of type Location, a nearby status counts as matched
     * but nothing changes. If no status lies within 100 m, an active Location status is
     * deactivated.
     */
    private void handleUpdatedLocation(double latitude, double longitude) {
        if (statusManager == null) {
            return;
        }

        IActiveStatus activeStatus = statusManager.getActiveStatus();
        ILocationStatusList locationStatusList = statusManager.getLocationStatusList();
        // With no saved locations, an active Location status has nothing to justify it and is
        // switched off.
        if (locationStatusList == null || locationStatusList.getStatusCount() <= 0) {
            if (activeStatus != null && activeStatus.getStatusType() == StatusType.Location) {
                deactivateStatus(StatusType.Location);
            }
            return;
        }

        ListenLocation listenLocation = new ListenLocation(latitude, longitude);

        boolean matched = false;
        int count = locationStatusList.getStatusCount();
        for(int i=0;i<count;i++)
        {
            ILocationStatus locationStatus = locationStatusList.getStatus(i);
            // The saved coordinates are wrapped in a ListenLocation so Distance.distanceBetween
            // can compare the two points.
            ListenLocation locationStatus_Location = new ListenLocation(locationStatus.getLocation().latitude, locationStatus.getLocation().longitude);

            Distance distanceBetween = Distance.distanceBetween(listenLocation, locationStatus_Location);
            // The radius is strict: 99.9 m matches and 100.0 m does not.
            if (distanceBetween.toMetres() < 100.0) {
                // With nothing active, any nearby status that is not deactivated is activated and
                // the loop ends.
                if((activeStatus == null) && !locationStatus.isDeactivated())
                {
                    activateStatus(locationStatus, StatusType.Location);
                    matched = true;
                    break;
                }
                else if((activeStatus != null) && (activeStatus.getStatusType() != StatusType.Location) && !locationStatus.isDeactivated())
                {
                    // A non-Location status that is active gives way to the nearby location
                    // status.
                    activateStatus(locationStatus, StatusType.Location);
                    matched = true;
                    break;
                }
                else
                {
                    // Keep looking for another nearby status that can be activated.
                    matched = true;
                }
            }
        }
        // Only a Location-type active status is dropped when nothing is near; calendar, recurring
        // or drive statuses are left untouched.
        if(matched == false)
        {
            if((activeStatus != null) && (activeStatus.getStatusType() == StatusType.Location))
            {
                deactivateStatus(StatusType.Location);
            }
        }
    }

    /**
     * The callback ignores both request and error, so a failed activation leaves no trace here.
     */
    private void activateStatus(IStatus status, StatusType type)
    {
        UiUtils.log("ListenStatusService", "activateStatus");

        if (statusManager == null) {
            return;
        }

        statusManager.activateStatus(status, type, new IStatusManagerCallback() {
            @Override
            public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                /* Do nothing */
            }
        });
    }

    /**
     * statusType is final so the anonymous callback can read it after the asynchronous call
     * completes.
     */
    private void deactivateStatus(final StatusType statusType)
    {
        UiUtils.log("ListenStatusService", "deactivateStatus() statusType = " + statusType);

        if (statusManager == null) {
            return ;
        }

        statusManager.deactivateStatus(new IStatusManagerCallback() {
            @Override
            public void onComplete(StatusManagerRequest request, StatusManagerError error) {

                // For a deactivate request, success or an already-deactivated status both clear
                // the ongoing notification. A Location deactivation also clears the location
                // user-off flag through the status manager.
                if (request == StatusManagerRequest.DEACTIVATE_STATUS) {
                    if (error == StatusManagerError.NONE || error == StatusManagerError.ALREADY_DEACTIVATED) {
                        NotificationOnGoing.cancel();
                        if(statusType == StatusType.Location) {
                            statusManager.clearLocationUserOff();
                        }
                    }
                } else {
                    // For any other request value, the error chooses the UI response:
                    // token-expired dialog, suspended-customer screen, or a generic dialog showing
                    // the error name.
                    if (error == StatusManagerError.INVALID_TOKEN) {
                        DialogTokenExpire.show(getApplicationContext());
                    } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                        ExceptionCasesActivity.suspendedCustomerException(getApplicationContext());
                    } else {
                        DialogGenericError.show(getApplicationContext(), error.toString());
                    }
                }
            }
        });
    }

    /**
     * The activity type is logged by name, but status changes happen only when
     * isNeededToChangeStatusByAR allows them.
     */
    private void handleUpdatedActivityRecognition(int activityType, int confidence) {
        Utils.log(TAG, "handleUpdatedActivityRecognition() activityType = " + getNameFromType(activityType) + " confidence = " + confidence);

        if (isNeededToChangeStatusByAR()) {
            activityChangeStatus(activityType, confidence);
        }
    }

    /**
     * Called after a successful drive-status activation to put DriveManager into drive mode.
     */
    private void driveDetectionStart() {

        Utils.log(TAG, "### Activate Status RBT start ###");
        DriveManager.getInstance().setDriveMode();
    }

    /**
     * Only IN_VEHICLE with confidence 75 or more is considered. With drive-status off time 0,
     * activation needs more than 85: for example 90 activates, while 80 or exactly 85 is only
     * logged. With a nonzero off time and drive mode enabled, any confidence from 75 up refreshes
     * drive mode through setDriveMode.
     */
    private void activityChangeStatus(int activityType, int confidence) {

        DriveManager driveManager = DriveManager.getInstance();
        if (driveManager == null)
            return;

        Utils.log(TAG, "activityChangeStatus() ### activityType = " + getNameFromType(activityType) + " confidence = " + confidence + " ###");

        if (activityType == DetectedActivity.IN_VEHICLE) {
            if (confidence >= 75) {
                if ((driveManager.getDriveStatusOffTime() == 0)) {
                    if (confidence > 85) {
                        UiUtils.log(TAG, "activityChangeStatus()");
                        activateStatusForDriveAutoDetection();
                    } else {
                        Utils.log(TAG, "### Confidence less than 85 ###");
                    }
                } else if (driveManager.isDriveModeEnabled()) {
                    Log.d(TAG, "### Update status of duration time ###");
                    driveManager.setDriveMode();
                }
            }
        }
    }

    /**
     * Only a NONE result has effects: drive mode is set, the safe-drive activity is notified, and
     * a global broadcast is sent through the application context. Any other error is ignored.
     */
    private void activateStatusForDriveAutoDetection() {

        DriveManager driveManager = DriveManager.getInstance();

        driveManager.activateStatusRbtForAR(this, new DriveManager.onListener() {
            @Override public void onResult(StatusManagerError error) {
                if (error == StatusManagerError.NONE) {
                    driveDetectionStart();
                    DriveManager.getInstance().sendBroadCastingToSafeDriveActivity(true, getApplicationContext());
                    ListenApp.instance().context().sendBroadcast(new Intent("com.realnetworks.drive.status.off.event"));
                }
            }
        });

    }

    /**
     * All four checks must pass: a DriveManager instance exists, drive mode is on, no duration-off
     * mode is active, and the current status was not activated manually.
     */
    private boolean isNeededToChangeStatusByAR() {

        DriveManager driveManager = DriveManager.getInstance();
        if (driveManager == null) {
            return false;
        }

        if (!driveManager.getDriveModeOn()) {
            return false;
        }

        if (driveManager.getDurationOffMode()) {
            return false;
        }

        if (driveManager.isStatusActivatedManually()) {
            return false;
        }

        return true;
    }

    /**
     * Each category takes START or STOP, and any other command value does nothing. ALL starts or
     * stops the four sources in a fixed order, with the sensors before the alarms.
     */
    private void handleCommand(StatusConstants.CATEGORY category, StatusConstants.COMMAND command) {
        UiUtils.log(TAG, "handleCommand() category = " + category + " command = " + command);

        switch (category) {
            case ACTIVITY_RECOGNITION_LISTENER:
                if (command == StatusConstants.COMMAND.START) {
                    connectActivityRecognitionUpdatesAndStart();
                } else if (command == StatusConstants.COMMAND.STOP) {
                    disconnectActivityRecognitionUpdatesAndStop();
                }
                break;
            case LOCATION_LISTENER:
                if (command == StatusConstants.COMMAND.START) {
                    connectLocationAndStartUpdates();
                } else if (command == StatusConstants.COMMAND.STOP) {
                    disconnectLocationUpdatesAndStop();
                }
                break;
            case RECURRING_EVENT_CHECKER:
                if (command == StatusConstants.COMMAND.START) {
                    activateRecurringEventChecker();
                } else if (command == StatusConstants.COMMAND.STOP) {
                    deactivateRecurringEventChecker();
                }
                break;
            case CALENDAR_EVENT_CHECKER:
                if (command == StatusConstants.COMMAND.START) {
                    activateCalendarEventChecker();
                } else if (command == StatusConstants.COMMAND.STOP) {
                    deactivateCalendarEventChecker();
                }
                break;
            case ALL:
                if (command == StatusConstants.COMMAND.START) {
                    connectActivityRecognitionUpdatesAndStart();
                    connectLocationAndStartUpdates();
                    activateRecurringEventChecker();
                    activateCalendarEventChecker();
                } else if (command == StatusConstants.COMMAND.STOP) {
                    disconnectActivityRecognitionUpdatesAndStop();
                    disconnectLocationUpdatesAndStop();
                    deactivateRecurringEventChecker();
                    deactivateCalendarEventChecker();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Public, so a bound client can call it. The first check fires 5 s from now and then about
     * hourly (3600000 ms), inexactly, with RTC_WAKEUP waking the device. FLAG_CANCEL_CURRENT
     * cancels any matching PendingIntent before the new one is stored for
     * deactivateCalendarEventChecker.
     */
    public void activateCalendarEventChecker() {

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        calendarEventCheckerPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, CalendarEventChecker.class), PendingIntent.FLAG_CANCEL_CURRENT);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis() + 5000,
                3600000L, calendarEventCheckerPendingIntent);
    }

    /**
     * Does nothing if the checker was never activated in this instance.
     */
    public void deactivateCalendarEventChecker() {

        if (calendarEventCheckerPendingIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(calendarEventCheckerPendingIntent);
        }
    }

    /**
     * First broadcast after 60 s, then roughly every 60 s. As with the calendar checker, the new
     * PendingIntent replaces any previous one and is kept for cancellation.
     */
    private void activateRecurringEventChecker() {

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        recurringEventCheckerPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, RecurringEventChecker.class), PendingIntent.FLAG_CANCEL_CURRENT);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis() + 60000L,
                60000L, recurringEventCheckerPendingIntent);
    }

    private void deactivateRecurringEventChecker() {
        if (recurringEventCheckerPendingIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(recurringEventCheckerPendingIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return listenStatusServiceBinder;
    }

    /**
     * Lets an in-process client obtain the service instance directly.
     */
    public class ListenStatusServiceBinder extends Binder {
        public ListenStatusService getService() {
            return ListenStatusService.this;
        }
    }

    /**
     * Registered through LocalBroadcastManager, so it receives only broadcasts sent inside this
     * app process.
     */
    private class ListenStatusServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String actionIntent = intent.getAction();
            Utils.log(TAG, "onReceive() intent = " + actionIntent);

            if (actionIntent.equalsIgnoreCase("com.realnetworks.listen.services.status.ACTION_LOCATION")) {
                // Missing extras fall back to the stored coordinates, so a broadcast without them
                // reprocesses the last known location.
                lastLatitude = intent.getDoubleExtra("latitude", lastLatitude);
                lastLongitude = intent.getDoubleExtra("longitude", lastLongitude);
                handleUpdatedLocation(lastLatitude, lastLongitude);
            } else if (actionIntent.equalsIgnoreCase("com.realnetworks.listen.services.status.ACTION_AR")) {
                // -1 marks a missing extra; both extras must be present before the reading is
                // handled.
                int activityType = intent.getIntExtra("activity_type", -1);
                int confidence = intent.getIntExtra("confidence", -1);
                if (activityType != -1 && confidence != -1) {
                    handleUpdatedActivityRecognition(activityType, confidence);
                }
            } else if (actionIntent.equalsIgnoreCase("com.realnetworks.listen.services.status.ACTION_COMMAND")) {
                // The category and command travel as Serializable enums and are cast back before
                // dispatch.
                StatusConstants.CATEGORY category = (StatusConstants.CATEGORY) intent.getSerializableExtra("extra_category");
                StatusConstants.COMMAND command = (StatusConstants.COMMAND) intent.getSerializableExtra("extra_command");
                handleCommand(category, command);
            }
        }
    }

    /**
     * Gives readable names for log lines only. Types not listed, such as WALKING or RUNNING, fall
     * through to "unknown" just like UNKNOWN itself.
     */
    private String getNameFromType(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            case DetectedActivity.TILTING:
                return "tilting";
            default:
                return "unknown";
        }
    }
}
