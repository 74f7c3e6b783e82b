/*
 * Starts PanicService and BluetoothService through ServiceStarter on any broadcast it receives,
 * each only while its static serviceStarted flag is still false, so a running service is not
 * started again.
 */
package com.zenraren.aps.helper.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.helper.service.ServiceStarter;
import com.zenraren.aps.panic.service.PanicService;

public class StartOnBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PanicService.serviceStarted)
            ServiceStarter.startService(context, new Intent(context, PanicService.class));

        if (!BluetoothService.serviceStarted)
            ServiceStarter.startService(context, new Intent(context, BluetoothService.class));
    }
}
