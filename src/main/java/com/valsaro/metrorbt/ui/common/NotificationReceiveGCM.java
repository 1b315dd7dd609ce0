/*
 * Posts notifications for received push messages, and each kind opens a different target when
 * tapped. Each static show overload creates the single instance from the first Context if needed
 * and then, under the class lock, picks a builder. Extras produce an ongoing custom-layout notice
 * that opens GcmWakeUpActivity. A title with a message opens SplashActivity carrying the message
 * as gcmType, a title alone opens SplashActivity without it, and a URL opens a view intent. Every
 * builder uses the current time, cast to int, as both the notification id and the PendingIntent
 * request code, so notices stack and keep separate tap intents.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.services.push.GcmWakeUpActivity;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

public class NotificationReceiveGCM {

    private static NotificationReceiveGCM gInstance = null;

    private NotificationManager mNotificationManager = null;

    private Context mContext = null;

    /**
     * Id of the most recent notice. Each builder overwrites it.
     */
    private int mNotificationId = 0;

    private NotificationReceiveGCM(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The instance is created lazily here and in the other overloads. Context arguments after the
     * first are ignored.
     */
    public static synchronized void show(Context context, String title, String message, Bundle extras) {
        if (gInstance == null) {
            gInstance = new NotificationReceiveGCM(context);
        }
        gInstance.show(title, message, extras);
    }

    public static synchronized void show(Context context, String title, String message) {
        if (gInstance == null) {
            gInstance = new NotificationReceiveGCM(context);
        }
        // Dispatch example: a message of "" or null goes to showNotificationAndLaunchListen with
        // only the title. Any other message becomes the gcmType extra.
        if (!TextUtils.isEmpty(message)) {
            gInstance.showNotificationAndLaunchToActivity(title, message);
        } else {
            gInstance.showNotificationAndLaunchListen(title);
        }
    }

    public static synchronized void show(Context context, String title, String launchUrl, String launchText) {
        if (gInstance == null) {
            gInstance = new NotificationReceiveGCM(context);
        }
        gInstance.showNotificationAndOpenWebLink(title, launchUrl);
    }

    /**
     * Does nothing until some show call has created the instance.
     */
    public static void cancel() {
        if (gInstance != null) {
            gInstance.cancelAllNotices();
        }
    }

    private void show(String title, String message, Bundle extras) {
        if (mNotificationManager == null) {
            return;
        }
        long when = System.currentTimeMillis();
        // The cast keeps the low 32 bits of the millisecond clock; for example 4294967396 ms (2^32
        // + 100) gives id 100. Ids may be negative. Two notices in the same millisecond share an
        // id, so the second replaces the first.
        mNotificationId = (int) when;
        // Oreo 이상 버전에서는 notification시 channel을 생성 해야하므로
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The vibration array alternates wait and vibrate times in milliseconds: 100 off, 200
            // on, 100 off, 200 on.
            NotificationChannel notificationChannel = new NotificationChannel("defaultChannelId", "Default channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Default channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            // VISIBILITY_PRIVATE hides the notice's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        Bitmap remoteLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.listen_shortcut_icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "defaultChannelId");
        Intent notificationIntent = new Intent(mContext, GcmWakeUpActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // All incoming extras are forwarded to GcmWakeUpActivity. notificationId is added as a
        // decimal string, not an int.
        notificationIntent.putExtras(extras);
        notificationIntent.putExtra("notificationId", String.valueOf(mNotificationId));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Add the parent's stack
        stackBuilder.addParentStack(GcmWakeUpActivity.class);
        // Add the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        // Using the notice id as the request code keeps this PendingIntent apart from those of
        // other notices. FLAG_UPDATE_CURRENT replaces extras only when the same code comes up
        // again.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(mNotificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        // The custom layout shows the shortcut icon and the message text.
        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.layout_notification_gcm);
        view.setImageViewResource(R.id.bigIcon, R.drawable.listen_shortcut_icon);
        view.setTextViewText(R.id.message, message);
        // Ongoing, so the notice stays until it is cancelled. The ticker carries the message
        // rather than the title.
        mBuilder.setOngoing(true).setSmallIcon(R.drawable.listen_noti_icon).setWhen(when).setTicker(message).setContentIntent(pendingIntent).setContent(view);
        Notification notification = mBuilder.build();
        notification.contentView = view;
        mNotificationManager.notify(mNotificationId, notification);
    }

    private void showNotificationAndLaunchListen(String title) {
        if (mNotificationManager == null) {
            return;
        }
        long when = System.currentTimeMillis();
        mNotificationId = (int) when;
        // Oreo 이상 버전에서는 notification시 channel을 생성 해야하므로
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("defaultChannelId", "Default channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Default channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        Bitmap remoteLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.listen_shortcut_icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "defaultChannelId");
        // No gcmType extra is added here, so SplashActivity receives only notificationId.
        Intent notificationIntent = new Intent(mContext, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("notificationId", String.valueOf(mNotificationId));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Add the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(mNotificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        // Unlike the extras variant, this notice is not ongoing. It uses the standard layout, with
        // the app name as the title and the push title as the text.
        mBuilder.setLargeIcon(remoteLargeIcon).setSmallIcon(R.drawable.listen_noti_icon).setWhen(when).setTicker(title).setContentIntent(pendingIntent).setContentTitle(mContext.getString(R.string.app_name)).setContentText(title);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(mNotificationId, notification);
    }

    private void showNotificationAndLaunchToActivity(String title, String gcmType) {
        if (mNotificationManager == null) {
            return;
        }
        long when = System.currentTimeMillis();
        mNotificationId = (int) when;
        // Oreo 이상 버전에서는 notification시 channel을 생성 해야하므로
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("defaultChannelId", "Default channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Default channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        Bitmap remoteLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.listen_shortcut_icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "defaultChannelId");
        Intent notificationIntent = new Intent(mContext, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The push message travels as the gcmType extra.
        notificationIntent.putExtra("gcmType", gcmType);
        notificationIntent.putExtra("notificationId", String.valueOf(mNotificationId));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Add the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(mNotificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setLargeIcon(remoteLargeIcon).setSmallIcon(R.drawable.listen_noti_icon).setWhen(when).setTicker(title).setContentIntent(pendingIntent).setContentTitle(mContext.getString(R.string.app_name)).setContentText(title);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(mNotificationId, notification);
    }

    private void showNotificationAndOpenWebLink(String title, String launchUrl) {
        if (mNotificationManager == null) {
            return;
        }
        long when = System.currentTimeMillis();
        mNotificationId = (int) when;
        // Oreo 이상 버전에서는 notification시 channel을 생성 해야하므로
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("defaultChannelId", "Default channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Default channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

        }
        Bitmap remoteLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.listen_shortcut_icon);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "defaultChannelId");
        if (TextUtils.isEmpty(launchUrl)) {
            // An empty or null URL falls back to a fixed home page.
            launchUrl = "http://www.homepage.example/";
        }
        if (!launchUrl.startsWith("http://") && !launchUrl.startsWith("https://")) {
            launchUrl = "http://" + launchUrl;
        }
        // No component is set, so the system resolves any app that handles ACTION_VIEW for this
        // URI.
        Intent webPageIntent = new Intent(Intent.ACTION_VIEW);
        webPageIntent.setData(Uri.parse(launchUrl));
        webPageIntent.putExtra("notificationId", String.valueOf(mNotificationId));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Add the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(webPageIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(mNotificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setLargeIcon(remoteLargeIcon).setSmallIcon(R.drawable.listen_noti_icon).setWhen(when).setTicker(title).setContentIntent(pendingIntent).setContentTitle(mContext.getString(R.string.app_name)).setContentText(title);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(mNotificationId, notification);
    }

    /**
     * NotificationManager.cancelAll removes every notification this app has posted, not only the
     * ones built here.
     */
    private void cancelAllNotices() {
        mNotificationManager.cancelAll();
    }
}
