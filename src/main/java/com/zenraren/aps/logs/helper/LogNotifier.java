package com.zenraren.aps.logs.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenraren.aps.logs.model.LogModel;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.logs.model.LogModelBluetooth;
import com.zenraren.aps.logs.model.LogModelExpiration;
import com.zenraren.aps.logs.model.LogModelFriend;

/**
 * This class notifies the user when a new log has been set. The notification is a Android
 * notification. This class stores the last created notifications depending on its types
 * to cancel the last notification shown to user to prevent lingering notifications on
 * resolved logs.
 */
public class LogNotifier {
    //To keep track and cancel old notification ids on the phone notification
    private static int lastNotification,
            lastNotificationBluetooth,
            lastNotificationExpiration,
            lastNotificationFriend;
    /**
     * The fields are static, so they live only as long as the process. After a restart the
     * remembered ids are 0 again, and the last notification of each type is no longer cancelled.
     */
    private static NotificationChannel channel;
    //Whether new logs should be shown as notifications
    private static boolean shouldNotify = true;

    /**
     * The given log model will be set to be notified if notifications are set to true
     */
    public static void notifyLogModel(Context context, LogModel logModel) {
        // When notifications are off nothing is built or posted, and the log is not remembered for
        // a later cancel.
        if (shouldNotify) {
            notifyLog(logModel, ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    , getNotification(context, logModel));
        }
    }

    public static void setShouldNotify(boolean shouldNotify) {
        LogNotifier.shouldNotify = shouldNotify;
    }

    /**
     * Cancels the last Android Notification of the same log type, then shows the given notification
     */
    private static void notifyLog(LogModel logModel, NotificationManager notificationManager, Notification notification) {
        try {
            // Channels exist only from Android O. The channel is created once per process, and its
            // id must match the one given to the builder in getNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null) {
                channel = new NotificationChannel("aps_notification", "APS+",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }

            //Checking if the log has a status that changes, if so, cancel the old notification
            if (lastNotificationBluetooth != logModel.getNotificationId() && logModel instanceof LogModelBluetooth) {
                notificationManager.cancel(lastNotificationBluetooth);
                lastNotificationBluetooth = logModel.getNotificationId();
            } else if (lastNotificationFriend != logModel.getNotificationId() && logModel instanceof LogModelFriend) {
                notificationManager.cancel(lastNotificationFriend);
                lastNotificationFriend = logModel.getNotificationId();
            } else if (lastNotificationExpiration != logModel.getNotificationId() && logModel instanceof LogModelExpiration) {
                notificationManager.cancel(lastNotificationExpiration);
                lastNotificationExpiration = logModel.getNotificationId();
            } else if (lastNotification != logModel.getNotificationId() && logModel instanceof LogModelAlarm) {
                notificationManager.cancel(lastNotification);
                lastNotification = logModel.getNotificationId();
            }
            // Posting again with an id already shown replaces that notification, so a status
            // change of the same log updates it instead of adding a new one.
            notificationManager.notify(logModel.getNotificationId(), notification); //create the notification
        } catch (Exception e) {
            // Any failure is printed and swallowed, so a log is never held up by its notification.
            e.printStackTrace();
        }
    }

    /**
     * Creates the Notification given by the LogModel. Includes title and messages and clicking Pending intent.
     */
    private static Notification getNotification(Context context, LogModel logModel) {
        Log.e("Building", "notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "aps_notification")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), logModel.getLargeIconResource(context)))
                .setContentTitle(logModel.getTitleCharSequence(context))
                .setContentText(logModel.getMessageCharSequence(context))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(getPendingIntent(context, logModel)).setAutoCancel(true);
        if (logModel instanceof LogModelBluetooth) {
            // Only bluetooth logs get sound and this pattern: no delay, 1200 ms on, 500 ms off,
            // 1200 ms on.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{0, 1200, 500, 1200, 0}); //Intermittent Vibration Pattern
        } else {
            builder.setVibrate(new long[]{});
        }
        // 0 means no icon resource matched, and then no small icon is set.
        if (logModel.getSmallIconResource(context) != 0) {
            builder.setSmallIcon(logModel.getSmallIconResource(context));
        }
        return builder.build();
    }

    /**
     * Provides a pending intent that will start the MainActivity, and use ClickBroadcast reciever to open up the
     * specific LogDetailsFragment corresponding to this notification
     */
    private static PendingIntent getPendingIntent(Context context, LogModel logModel){
        Intent actionIntent = new Intent(context, NotificationClickBroadcastReceiver.class); //This broadcast receiver opens up the main activity to the intended log
        // The key "logId" must match the one read in NotificationClickBroadcastReceiver. It
        // carries the notification id, not the row id.
        actionIntent.putExtra("logId", logModel.getNotificationId());
        // The notification id is the request code, so each log gets its own PendingIntent. Logs
        // sharing one request code would reuse a single PendingIntent with the first log's extras,
        // since flag 0 does not update them.
        return PendingIntent.getBroadcast(context, logModel.getNotificationId(), actionIntent, 0); //Gives the intent to broadcast receiver
    }
}
