/*
 * Adjusts the panic service's shared GPS interval on low-battery and okay-battery broadcasts. On
 * low battery, an interval under 60000 ms is raised to 60000. On okay battery, an interval of
 * exactly 60000 is reset to half the panic delay in ms, with a floor of 15000. After a change the
 * GPS listener is restarted: with argument 2 while the status model is active, otherwise with 1
 * while the rendezvous omw setting is active, otherwise not at all.
 */
package com.zenraren.aps.helper.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenraren.aps.panic.service.PanicService;

public class BatteryLevelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW) &&
                    PanicService.statusModel.getGpsInterval() < 60000)
            {
                PanicService.statusModel.setGpsInterval(60000);
                if (PanicService.statusModel.isActive())
                {
                    PanicService.instance.StartGpsListener(2);
                } else
                if (PanicService.rendezVousSettingsModel.isOmwActive())
                {
                    PanicService.instance.StartGpsListener(1);
                }
            } else
            if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY) &&
                    PanicService.statusModel.getGpsInterval() == 60000)
            {
                // Example: a panic delay of 20 gives 10000, which is raised to the 15000 floor; a
                // delay of 60 gives 30000.
                long gps_interval = (PanicService.panicSettingsModel.getPanicDelay()*1000)/2;
                if (gps_interval < 15*1000){
                    gps_interval = 15*1000;
                }

                // Only a delay of 120 gives 60000 here, which would change nothing, so the
                // listener is not restarted.
                if (PanicService.statusModel.getGpsInterval() == gps_interval){
                    return;
                }
                PanicService.statusModel.setGpsInterval(gps_interval);
                if (PanicService.statusModel.isActive())
                {
                    PanicService.instance.StartGpsListener(2);
                } else
                if (PanicService.rendezVousSettingsModel.isOmwActive())
                {
                    PanicService.instance.StartGpsListener(1);
                }
            }

        }catch (NullPointerException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
