/*
 * Schedules a one-shot wake-up alarm that calls back into the app. set stores the caller's
 * callback in a static field and registers an RTC_WAKEUP alarm whose PendingIntent broadcasts to
 * this receiver. When the alarm fires, onReceive invokes the stored callback. cancel removes the
 * alarm, given the PendingIntent that set returned. Both set and cancel use the application
 * context from ListenApp and do nothing when it is null.
 */
package com.valsaro.metrorbt.services.status;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.sql.Time;

public class ManualStatusAlarm extends WakefulBroadcastReceiver {
    private static final String TAG = ManualStatusAlarm.class.getSimpleName();

    public interface AlarmCallback {
        void onFinished();
    }

    /**
     * Only one callback is held at a time, and each successful set replaces it.
     */
    private static AlarmCallback sAlarmCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        UiUtils.log(TAG, "onReceive()" + (sAlarmCallback == null ? "sAlarmCallback is null":"sAlarmCallback is not null"));
        if(sAlarmCallback != null) {
            UiUtils.log(TAG, "sAlarmCallback = " + sAlarmCallback);
            sAlarmCallback.onFinished();
        }
    }

    /**
     * time is wall-clock milliseconds since the epoch. The method returns the PendingIntent to
     * keep for cancel, or null when there is no context; in that case neither the alarm nor the
     * callback is set.
     */
    public static PendingIntent set(long time, AlarmCallback alarmCallback) {
        final Context context = ListenApp.instance().context();
        if(context == null) {
            return null;
        }

        UiUtils.log(TAG, "set() time = " + time);
        Time t = new Time(time);
        UiUtils.log(TAG, "setStatusAlarm() time = " + t.toString() + " sAlarmCallback = " + alarmCallback);

        sAlarmCallback = alarmCallback;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // broadcast back to this receiver when the alarm fires
        Intent alarmIntent = new Intent(context, ManualStatusAlarm.class);
        // Every call builds an equal intent with request code 0, so it matches the earlier
        // PendingIntent, and AlarmManager.set with a matching PendingIntent replaces the earlier
        // alarm.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        // RTC_WAKEUP wakes the device even while it is idle
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, intent);

        return intent;
    }

    /**
     * A null intent, as returned by set when no context was available, is ignored.
     */
    public static void cancel(PendingIntent intent) {
        UiUtils.log(TAG, "cancel()");
        if(intent == null) {
            return;
        }

        final Context context = ListenApp.instance().context();
        if(context == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(intent);
    }
}
