/*
 * Locates a Bluetooth device by opening one short GATT link to it: connect, hold the link for one
 * second, then disconnect and close it, with a 32 s timeout that closes the attempt if nothing
 * happens. While an attempt runs, the shared LiveData blocks saving; saving is allowed again three
 * seconds after the link closes. Only one attempt runs at a time.
 */
package com.zenraren.aps.bluetooth.helper;

import android.arch.lifecycle.MutableLiveData;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BluetoothDeviceLocater {
    private Handler handler = new Handler();
    /**
     * Non-null exactly while an attempt is open; locateBluetoothDevice ignores calls until
     * disconnectDevice clears it.
     */
    private BluetoothGatt bluetoothGatt;
    private MutableLiveData<Boolean> liveDataAllowSave;

    public BluetoothDeviceLocater(MutableLiveData<Boolean> liveDataAllowSave) {
        this.liveDataAllowSave = liveDataAllowSave;
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.w("connected", "Device connected");
                    try {
                        // Keeps the link up for one second before disconnecting, which blocks the
                        // callback thread for that time.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    gatt.disconnect();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    Log.w("disconnected", "Device disconnected");
                    disconnectDevice();
                }
            } else {
                // A failed status also ends the attempt at once.
                disconnectDevice();
            }
        }
    };

    /**
     * Ends an attempt that has not closed within 32 s.
     */
    Runnable connectionTimeout = new Runnable() {
        @Override
        public void run() {
            disconnectDevice();
        }
    };

    /**
     * Saving comes back 3 s after the link is closed, on the main thread, unless a new locate
     * started meanwhile.
     */
    Runnable allowSave = new Runnable() {
        @Override
        public void run() {
            liveDataAllowSave.setValue(true);
        }
    };

    private void disconnectDevice() {
        if (bluetoothGatt != null) {
            // A locate that ends before its timeout takes the timeout with it.
            handler.removeCallbacks(connectionTimeout);
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
            handler.postDelayed(allowSave, 3000);
        }
    }

    public void locateBluetoothDevice(Context context, BluetoothDevice device) {
        if (bluetoothGatt == null) {
            handler.removeCallbacks(allowSave);
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
            handler.postDelayed(connectionTimeout, 32000);
            // LiveData.setValue may only be called on the main thread, so other threads use
            // postValue, which applies the value later.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                liveDataAllowSave.setValue(false);
            } else {
                liveDataAllowSave.postValue(false);
            }
        }
    }
}
