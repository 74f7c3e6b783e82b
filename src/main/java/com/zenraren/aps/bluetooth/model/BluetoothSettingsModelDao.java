/*
 * Operations to save the settings row and read it back, either as observable LiveData or as a
 * direct value.
 */
package com.zenraren.aps.bluetooth.model;

import android.arch.lifecycle.LiveData;

public interface BluetoothSettingsModelDao {
    void addSettings(BluetoothSettingsModel itemToAdd);

    LiveData<BluetoothSettingsModel> getSettingsItem();

    BluetoothSettingsModel getSettingsItemValue();
}
