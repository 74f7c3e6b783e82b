package com.zenraren.aps.helper.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Starts the app's services; from Android O on as foreground services, which call startForeground
 * themselves.
 */
public class ServiceStarter {
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }
}
