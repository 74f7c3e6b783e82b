/*
 * Converts between stored int codes and LogModelAlarm.AlarmType constants in both directions, with
 * 0 standing for a missing type and null for a missing constant.
 */
package com.zenraren.aps.logs.converter;

import com.zenraren.aps.logs.model.LogModelAlarm;

public class AlarmTypeConverter {

    /**
     * Compares the value with each constant's getCode() in turn and returns the first match. Zero
     * is checked before any code, so it always yields null. A value that matches no constant
     * throws IllegalArgumentException.
     */
    public static LogModelAlarm.AlarmType toAlarmType(int value) {
        if (value == 0) {
            return null;
        }
        else if (value == LogModelAlarm.AlarmType.PANIC.getCode()) {
            return LogModelAlarm.AlarmType.PANIC;
        }
        else if (value == LogModelAlarm.AlarmType.RENDEZVOUS.getCode()) {
            return LogModelAlarm.AlarmType.RENDEZVOUS;
        }
        else if (value == LogModelAlarm.AlarmType.MANUAL_TEST.getCode()) {
            return LogModelAlarm.AlarmType.MANUAL_TEST;
        }
        else if (value == LogModelAlarm.AlarmType.PERIODIC_TEST.getCode()) {
            return LogModelAlarm.AlarmType.PERIODIC_TEST;
        }
        else if (value == LogModelAlarm.AlarmType.ROADSIDE.getCode()) {
            return LogModelAlarm.AlarmType.ROADSIDE;
        }
        else if (value == LogModelAlarm.AlarmType.MEDICAL.getCode()) {
            return LogModelAlarm.AlarmType.MEDICAL;
        }
        else if (value == LogModelAlarm.AlarmType.FIRE.getCode()) {
            return LogModelAlarm.AlarmType.FIRE;
        }
        else {
            throw new IllegalArgumentException("Could not recognize Type");
        }
    }

    /**
     * Inverse of toAlarmType: null gives 0, so toAlarmType(toInt(null)) is null again.
     */
    public static int toInt(LogModelAlarm.AlarmType type) {
        if (type == null) {
            return 0;
        } else {
            return type.getCode();
        }
    }
}
