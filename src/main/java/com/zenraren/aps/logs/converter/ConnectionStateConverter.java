/*
 * Maps int codes to LogModelBluetooth.ConnectionState constants and back, using 0 for a missing
 * state and null for a missing constant.
 */
package com.zenraren.aps.logs.converter;

import com.zenraren.aps.logs.model.LogModelBluetooth;

public class ConnectionStateConverter {

    /**
     * Checks 0 first and returns null, then matches the codes of DISCONNECTED, RECONNECTED and
     * FAILED_TO_RECONNECT in that order; any other value throws IllegalArgumentException.
     */
    public static LogModelBluetooth.ConnectionState toConnectionState(int value) {
        if (value == 0) {
            return null;
        }

        else if (value == LogModelBluetooth.ConnectionState.DISCONNECTED.getCode()) {
            return LogModelBluetooth.ConnectionState.DISCONNECTED;
        }
        else if (value == LogModelBluetooth.ConnectionState.RECONNECTED.getCode()) {
            return LogModelBluetooth.ConnectionState.RECONNECTED;
        }
        else if (value == LogModelBluetooth.ConnectionState.FAILED_TO_RECONNECT.getCode()) {
            return LogModelBluetooth.ConnectionState.FAILED_TO_RECONNECT;
        }
        else {
            throw new IllegalArgumentException("Could not recognize Type");
        }
    }

    /**
     * null becomes 0, which toConnectionState turns back into null.
     */
    public static int toInt(LogModelBluetooth.ConnectionState connectionState) {
        if (connectionState == null) {
            return 0;
        } else {
            return connectionState.getCode();
        }
    }
}
