/*
 * Plain holder for a device address and name, stored by the device DAO as the Address and Name
 * columns; both fields start with fixed defaults until the setters replace them.
 */
package com.zenraren.aps.bluetooth.model;

public class BluetoothDeviceModel {

    private String Address
            = "00:00:00:00:00:00";

    private String Name = "Unknown";


    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
