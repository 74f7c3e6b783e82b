/*
 * Operations to store a device, delete it by address, and read device rows, either as observable
 * LiveData or as a direct value for one address.
 */
package com.zenraren.aps.bluetooth.model;

import android.arch.lifecycle.LiveData;

public interface BluetoothDeviceModelDao {
    void addDevice(BluetoothDeviceModel model);

    void deleteItemByAddress(String address);

    LiveData<BluetoothDeviceModel> getDeviceItems();

    BluetoothDeviceModel getDeviceItemValue(String address);
}
