/*
 * Turns a location delivery into an app-local broadcast. onHandleIntent runs on the IntentService
 * worker thread and pulls the LocationResult out of the incoming intent. If that result has a last
 * location, it sends ACTION_LOCATION with latitude and longitude extras through
 * LocalBroadcastManager. Null intents, intents without a result and results without a location are
 * dropped without any broadcast.
 */
package com.valsaro.metrorbt.services.status;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationResult;

public class LocationListener extends IntentService {
    private static final String TAG = "LocationListener";

    public LocationListener() {
        super(LocationListener.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // extractResult gives null when the intent carries no location result, so unrelated
        // intents stop here.
        final LocationResult result = LocationResult.extractResult(intent);
        if (result == null) {
            return;
        }
        Utils.log(TAG, "onHandleIntent() result = " + result);
        final Location lastLocation = result.getLastLocation();
        if(lastLocation == null) {
            return;
        }
        // Only receivers registered with LocalBroadcastManager in this process see this broadcast,
        // and both coordinates travel as double extras.
        Intent intent1 = new Intent(StatusConstants.ACTION_LOCATION);
        intent1.putExtra(StatusConstants.LOCATION_LATITUDE, lastLocation.getLatitude());
        intent1.putExtra(StatusConstants.LOCATION_LONGITUDE, lastLocation.getLongitude());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
    }
}
