/*
 * Callback contract for showing or hiding devices and for battery and wifi level changes at a
 * position.
 */
package com.zenraren.aps.bluetooth.helper;

public interface BluetoothStatusListener {
    void showDevices();
    void hideDevices();
    void onBatteryLevelChange(int level, int position);
    void onWifiLevelChange(int level, int position);
}
