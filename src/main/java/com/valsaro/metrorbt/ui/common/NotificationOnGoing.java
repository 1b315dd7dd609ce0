/*
 * Keeps one ongoing status notification for the app. A single instance, created by initialize from
 * the first Context passed, owns the NotificationManager and posts under the fixed id 1001.
 * show(title) rebuilds and reposts the notification, and cancel removes it; cancelGCM removes any
 * other id through the same manager. The static entry points catch and print every exception, so
 * calling them before initialize prints a NullPointerException and shows nothing.
 */
package com.valsaro.metrorbt.ui.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valsaro.metrorbt.R;

public class NotificationOnGoing {
    /**
     * A fixed id, so each show replaces the current notification instead of adding another.
     */
    private static int ON_GOING_NOTIFICATION_ID = 1001;

    private static final String ON_GOING_CHANNEL_ID = "on_going";

    private static NotificationOnGoing gInstance = null;

    private NotificationManager mNotificationManager = null;

    private Context mContext = null;

    public static void initialize(Context context) {
        // Later calls are ignored, so the first Context given stays in use for as long as the
        // static field holds the instance.
        if (gInstance == null) {
            gInstance = new NotificationOnGoing(context);
        }
    }

    public static void show(String title) {
        try {
            gInstance.showNotification(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancel() {
        try {
            gInstance.cancel(ON_GOING_NOTIFICATION_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelGCM(int id) {
        try {
            gInstance.cancel(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private NotificationOnGoing(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showNotification(String title) {
        try {
            long when = System.currentTimeMillis();
            Bitmap remoteLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.listen_shortcut_icon);

            // content는 기본 View를 사용하고, 가로형 Icon은 setLargeIcon 으로,
            // 좌측하단 작은 원 영역에는 작은 단색 icon을 제공한다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels are required from Android O on. The builder below posts to this same
                // channel id.
                NotificationChannel channel = new NotificationChannel(ON_GOING_CHANNEL_ID,
                        mContext.getString(R.string.on_going_title), NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    mContext, ON_GOING_CHANNEL_ID);
            Intent notificationIntent = new Intent(mContext, UiUtils.getMainActivityClass());
            // SINGLE_TOP reuses the main activity when it is already on top and delivers this
            // intent to it. The statusOn extra is the only data carried.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("statusOn", "statusOn");
            // Request code 0 with the same intent yields the same PendingIntent on every show.
            // FLAG_IMMUTABLE is requested only from API 23, where it is defined.
            PendingIntent intent = PendingIntent.getActivity(mContext, 0,
                    notificationIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // setOngoing stops the user from swiping the notification away, so it stays until
            // cancel() is called.
            mBuilder.setLargeIcon(remoteLargeIcon).setOngoing(true)
                    .setSmallIcon(R.drawable.listen_noti_icon).setWhen(when)
                    .setTicker(title)
                    .setContentIntent(intent)
                    .setContentTitle(
                            mContext.getString(R.string.on_going_title))
                    .setContentText(title);

            Notification notification = mBuilder.build();

            mNotificationManager.notify(ON_GOING_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelAll() {
        mNotificationManager.cancelAll();
    }

    private void cancel(int id) {
        mNotificationManager.cancel(id);
    }
}
