/*
 * Gives screens access to stored Bluetooth device models through the settings database's device
 * DAO. The device LiveData is fetched once in the constructor, while getDeviceValue queries the
 * DAO by address again on each call, on the calling thread. Inserts go through a background
 * AsyncTask, so they finish after addDevice returns; deletion by address runs on the calling
 * thread.
 */
package com.zenraren.aps.bluetooth.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import com.zenraren.aps.bluetooth.model.BluetoothDeviceModel;
import com.zenraren.aps.settings.database.SettingsDatabase;

public class BluetoothDeviceViewModel extends AndroidViewModel {
    private SettingsDatabase settingsDatabase;
    private final LiveData<BluetoothDeviceModel> bluetoothDevice;

    public BluetoothDeviceViewModel(Application application) {
        super(application);
        settingsDatabase = SettingsDatabase.getDatabase(getApplication());
        bluetoothDevice = settingsDatabase.bluetoothDeviceModelDao().getDeviceItems();
    }

    public LiveData<BluetoothDeviceModel> getDevice() {
        return bluetoothDevice;
    }

    public BluetoothDeviceModel getDeviceValue(String address) {
        return settingsDatabase.bluetoothDeviceModelDao().getDeviceItemValue(address);
    }

    public void addDevice(){
        // Inserts a default-constructed model.
        new addAsyncTask(settingsDatabase).execute(new BluetoothDeviceModel());
    }

    public void addDevice(BluetoothDeviceModel bluetoothDeviceModel){
        new addAsyncTask(settingsDatabase).execute(bluetoothDeviceModel);
    }

    public void deleteDevice(BluetoothDeviceModel bluetoothDeviceModel) {
        settingsDatabase.bluetoothDeviceModelDao().deleteItemByAddress(bluetoothDeviceModel.getAddress());
    }

    private static class addAsyncTask extends AsyncTask<BluetoothDeviceModel, Void, Void> {

        private SettingsDatabase db;

        addAsyncTask(SettingsDatabase appDatabase) {
            db = appDatabase;
        }

        @Override
        protected Void doInBackground(final BluetoothDeviceModel... params) {
            // Only the first model passed is inserted; any further arguments are ignored.
            db.bluetoothDeviceModelDao().addDevice(params[0]);
            return null;
        }

    }
}
