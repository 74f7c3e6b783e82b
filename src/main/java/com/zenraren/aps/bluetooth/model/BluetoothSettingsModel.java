/*
 * Holds the settings row: an Active flag, the selected devices, and a public id that starts at 1,
 * matching the id = 1 row read by the settings DAO.
 */
package com.zenraren.aps.bluetooth.model;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class BluetoothSettingsModel {


    private Boolean Active=false;

    private ArrayList<BluetoothDevice> SelectedDevices=new ArrayList<>();

    public int id=1;

    public Boolean isActive() {
        return Active;
    }

    public void setActive(Boolean active) {
        Active = active;
    }

    public ArrayList<BluetoothDevice> getSelectedDevices() {
        return SelectedDevices;
    }

    public void setSelectedDevices(ArrayList<BluetoothDevice> selectedDevices) {
        SelectedDevices = selectedDevices;
    }
}
