/*
 * Counts broadcasts in a 2-second window that the first broadcast opens on the main looper. When
 * the window closes, it starts a panic and vibrates for 2 seconds if no panic is active and the
 * count reaches the configured click count, which must itself be 4 or more. The receiving context
 * is taken as the PanicService, with PanicService.instance as a fallback.
 */
package com.zenraren.aps.helper.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.zenraren.aps.panic.service.PanicService;

public class PowerButtonTrigger extends BroadcastReceiver {

    private PanicService service = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service == null)
            service = (PanicService)context;

        if (!timerRunning){
            counter = 0;
            // Example: with a setting of 5, five broadcasts within 2 seconds of the first one
            // trigger the panic, while four do not.
            timerHandler.postDelayed(triggerTimer, 2000);
            timerRunning = true;
        }

        counter++;
    }

    Runnable triggerTimer = new Runnable() {
        @Override
        public void run() {
            if (PanicService.panicSettingsModel.getPowerButtonClicks() >= 4 &&
                    counter >= PanicService.panicSettingsModel.getPowerButtonClicks() && !PanicService.statusModel.isActive()){
                if (service == null)
                    service = PanicService.instance;
                if(!PanicService.statusModel.isActive()){
                    service.PanicClick();
                }
                Vibrator v = (Vibrator)service.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(2000);
            }

            timerHandler.removeCallbacks(this);
            // Clearing the flag lets the next broadcast open a fresh window with the count reset
            // to zero.
            timerRunning = false;
        }
    };

    private boolean timerRunning = false;
    private byte counter = 0;
    private Handler timerHandler = new Handler(Looper.getMainLooper());
}
