/*
 * Exposes the Bluetooth settings record from the settings database. Observers get a LiveData
 * fetched once in the constructor, while getSettingsValue queries the DAO afresh on each call, on
 * the calling thread.
 */
package com.zenraren.aps.bluetooth.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import com.zenraren.aps.bluetooth.model.BluetoothSettingsModel;
import com.zenraren.aps.settings.database.SettingsDatabase;

public class BluetoothSettingsViewModel extends AndroidViewModel {
    private SettingsDatabase settingsDatabase;
    private final LiveData<BluetoothSettingsModel> bluetoothSettings;

    public BluetoothSettingsViewModel(Application application) {
        super(application);
        settingsDatabase = SettingsDatabase.getDatabase(this.getApplication());
        bluetoothSettings = settingsDatabase.bluetoothSettingsModelDao().getSettingsItem();
    }

    public LiveData<BluetoothSettingsModel> getSettings() {
        return bluetoothSettings;
    }

    public BluetoothSettingsModel getSettingsValue() {
        return settingsDatabase.bluetoothSettingsModelDao().getSettingsItemValue();
    }

    public  void addSettings() {
        // Stores a default-constructed settings model on the calling thread; BluetoothService
        // calls this when no settings exist.
        settingsDatabase.bluetoothSettingsModelDao().addSettings(new BluetoothSettingsModel());
    }

    public void addSettings(BluetoothSettingsModel bluetoothSettingsModel) {
        settingsDatabase.bluetoothSettingsModelDao().addSettings(bluetoothSettingsModel);
    }
}
