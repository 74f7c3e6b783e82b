/*
 * Converts a list of devices to and from one string of addresses, each followed by a semicolon, so
 * fromString reads back the devices fromArrayList wrote, with the same addresses in the same
 * order.
 */
package com.zenraren.aps.bluetooth.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class ArrayListBluetoothStringConverter {
    public static ArrayList<BluetoothDevice> fromString(String value) {
        ArrayList<BluetoothDevice> list = new ArrayList<>();

        // An empty string yields an empty list; split drops the trailing empty piece, so "A;B;"
        // gives two addresses.
        if (!value.isEmpty()) {
            String[] strings = value.split(";");

            for (String address : strings) {
                list.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
            }
        }
        return list;
    }

    public static String fromArrayList(ArrayList<BluetoothDevice> list) {
        StringBuilder builder = new StringBuilder();

        for (BluetoothDevice device : list) {
              builder.append(device.getAddress());
              builder.append(";");
        }

        return builder.toString();
    }
}
