package com.zenraren.aps.bluetooth.helper;

import java.util.UUID;

/**
 * GATT ids of the help button. The descriptor and the battery ids are the standard Bluetooth ones.
 * The button's own service and characteristics are not documented in this project: the three
 * UUID_LOST_* values are chosen 16-bit ids (0xFFE0-0xFFE2) on the Bluetooth base UUID.
 */
public class UUIDUtils {
    public static final UUID UUID_LOST_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    // Notifications: [0x07, level] is a battery reading, [0xAA, 0x02] a press.
    public static final UUID UUID_LOST_ENABLE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    // Written without response, e.g. {0xAA, 0x07, 0xB1} switches the button off.
    public static final UUID UUID_LOST_WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID Battery_Service_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID Battery_Level_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
