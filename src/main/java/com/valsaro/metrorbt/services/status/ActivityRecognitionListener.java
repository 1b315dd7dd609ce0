package com.valsaro.metrorbt.services.status;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Receives activity recognition updates. It logs every probable activity and rebroadcasts the most
 * probable one within the app.
 */
public class ActivityRecognitionListener extends IntentService {
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSZ";
	private static final String LOG_DELIMITER = ";;";
    private SimpleDateFormat mDateFormat;

    private static final String TAG = "ActivityRecognitionListener";

	public ActivityRecognitionListener() {
		super(TAG);
	}

	/**
	 * This method is called for every activity broadcast 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // The system can deliver a null intent when it restarts the service; such calls are
        // ignored.
        if(intent == null) return;

        try {
            mDateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();
        } catch (Exception e) {
            UiUtils.log(TAG, "Date formatting exception.");
        }
        mDateFormat.applyPattern(DATE_FORMAT_PATTERN);
        mDateFormat.applyLocalizedPattern(mDateFormat.toLocalizedPattern());

		// If the intent contains an update
		if (ActivityRecognitionResult.hasResult(intent)) {
			// Get the update
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

			logActivityRecognitionResult(result);

			DetectedActivity mostProbableActivity = result.getMostProbableActivity();

			// Get the confidence % (probability)
			int confidence = mostProbableActivity.getConfidence();
			/*
			 * Types are defined as static ints in the DetectedActivity class.
			 * The currentType is one of :
			 * {@link DetectedActivity#IN_VEHICLE},
			 * {@link DetectedActivity#ON_BICYCLE},
			 * {@link DetectedActivity#ON_FOOT},
			 * {@link DetectedActivity#STILL},
			 * {@link DetectedActivity#UNKNOWN},
			 * {@link DetectedActivity#TILTING}.
			 */
			int type = mostProbableActivity.getType();

			Utils.log(TAG, "onHandleIntent() type = " + getNameFromType(type) + ", confidence = " + confidence);

            // Receivers listen for this action and read "activity_type" and "confidence" (0 to
            // 100).
            Intent activityUpdate = new Intent("com.realnetworks.listen.services.status.ACTION_AR");
            activityUpdate.putExtra("activity_type", type);
            activityUpdate.putExtra("confidence", confidence);
            // A local broadcast never leaves this app's process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(activityUpdate);
		}
	}

	/**
	 * Logs every probable activity of the update
	 * @param result The result extracted from the incoming Intent
	 */
	private void logActivityRecognitionResult(ActivityRecognitionResult result) {
		for (DetectedActivity detectedActivity : result.getProbableActivities()) {
			int type = detectedActivity.getType();
			// Get the confidence % (probability)
			int confidence = detectedActivity.getConfidence();
            Utils.log(TAG, "logActivityRecognitionResult() type = " + getNameFromType(type) + ", confidence = " + confidence);
		}
	}
	
	/**
	 * Any type not listed here, including UNKNOWN, maps to "unknown".
	 */
	private String getNameFromType(int activityType) {
		switch(activityType) {
			case DetectedActivity.IN_VEHICLE:
				return "in_vehicle";
			case DetectedActivity.ON_BICYCLE:
				return "on_bicycle";
			case DetectedActivity.ON_FOOT:
				return "on_foot";
			case DetectedActivity.STILL:
				return "still";
			case DetectedActivity.TILTING:
				return "tilting";
			case DetectedActivity.UNKNOWN:
			default:
				return "unknown";
		}
	}
}
