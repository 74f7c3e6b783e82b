/*
 * Packet types; each ordinal is the type field sent on the wire.
 */
package com.zenraren.aps.helper.tcp;

public enum PacketId {
    NORMAL_ALARM_ID,
    ACK_ALARM_ID,
    HB_ALARM_ID,
    AUTH_ALARM_ID,
    AUTH_FAILED_ALARM_ID,
    AUTH_SUCCESS_ALARM_ID
}
