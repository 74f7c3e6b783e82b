package com.zenraren.aps.logs.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenraren.aps.MainActivity;

/**
 * Once a notification made by APS App is clicked, this broadcast reciever will be started, and will use the logId
 * provided by the notification to pass onto the MainActivity to open to the log details fragment immediately.
 */
public class NotificationClickBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id;
        // 0 is the default when the extra is missing, and then nothing is opened.
        id =  intent.getIntExtra("logId", 0);
        if (id != 0) {
            Intent intentOpenLog = new Intent(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a receiver context. CLEAR_TASK, which
            // works only together with it, replaces any existing task so MainActivity starts
            // fresh.
            intentOpenLog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentOpenLog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentOpenLog.putExtra("logId", id);
            context.startActivity(intentOpenLog);
        }
    }
}
