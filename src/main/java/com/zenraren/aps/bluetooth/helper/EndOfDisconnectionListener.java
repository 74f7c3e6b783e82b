/*
 * Single callback, notifyEnd, used to signal that a disconnection has ended.
 */
package com.zenraren.aps.bluetooth.helper;

public interface EndOfDisconnectionListener {
    void notifyEnd();
}
