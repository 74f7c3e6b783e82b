/*
 * Builds one ongoing notification whose tap opens MainActivity, and caches it in a static field,
 * so every later call returns the same object and ignores its context argument. On Android 8.0 and
 * later it first creates the low-importance, badge-free channel the notification uses. Callers
 * read its fixed id through getServiceNotificationId.
 */
package com.zenraren.aps.helper.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zenraren.aps.ApsApplication;
import com.zenraren.aps.MainActivity;
import com.zenraren.aps.R;

public class ServiceNotificationCreator {
    public static Notification getServiceNotification(Context context){
        if (serviceNotification == null) {
            // The channel is kept static so it is created at most once per process; creation is
            // skipped if no NotificationManager is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && serviceChannel == null) {
                serviceChannel = new NotificationChannel("APS_SERVICES",
                        "APS Services",
                        NotificationManager.IMPORTANCE_LOW);
                serviceChannel.setDescription("APS running in background");
                serviceChannel.setShowBadge(false);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(serviceChannel);
                }
            }

            Intent activityIntent = new Intent(context, MainActivity.class);
            // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);

            // PRIORITY_MAX only affects devices before Android 8.0; from then on the channel's low
            // importance governs.
            serviceNotification = new NotificationCompat.Builder(context, "APS_SERVICES")
                    .setAutoCancel(false)
                    .setContentTitle(ApsApplication.getAppName(context) + " - " + context.getString(R.string.operational))
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pendingActivityIntent)
                    .setOngoing(true)
                    .setContentText("")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
        }
        return serviceNotification;
    }

    public static int getServiceNotificationId(){
        return SERVICE_NOTIFICATION_ID;
    }

    private static NotificationChannel serviceChannel;
    private static Notification serviceNotification;
    private static final int SERVICE_NOTIFICATION_ID = -99;
}
