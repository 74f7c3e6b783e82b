/*
 * Maps int codes to LogModelAlarm.Subtype constants and back, treating 0 and null as no subtype.
 */
package com.zenraren.aps.logs.converter;

import com.zenraren.aps.logs.model.LogModelAlarm;

public class SubtypeConverter {

    /**
     * 0 yields null before any comparison. The value is then compared with getCode() of the eight
     * constants, from DEFAULT to PANIC_SMS_STOP in order, and the first match is returned.
     * Anything else throws IllegalArgumentException. Because 0 is tested first, a subtype comes
     * back only for a non-zero code.
     */
    public static LogModelAlarm.Subtype toSubtype(int value) {
        if (value == 0) {
            return null;
        }

        else if (value == LogModelAlarm.Subtype.DEFAULT.getCode()) {
            return LogModelAlarm.Subtype.DEFAULT;
        }
        else if (value == LogModelAlarm.Subtype.PANIC_STOP.getCode()) {
            return LogModelAlarm.Subtype.PANIC_STOP;
        }
        else if (value == LogModelAlarm.Subtype.CREATION.getCode()) {
            return LogModelAlarm.Subtype.CREATION;
        }
        else if (value == LogModelAlarm.Subtype.CANCELLATION.getCode()) {
            return LogModelAlarm.Subtype.CANCELLATION;
        }
        else if (value == LogModelAlarm.Subtype.AUTOMATIC_TRACKING.getCode()) {
            return LogModelAlarm.Subtype.AUTOMATIC_TRACKING;
        }
        else if (value == LogModelAlarm.Subtype.PERIODIC_TEST.getCode()) {
            return LogModelAlarm.Subtype.PERIODIC_TEST;
        }
        else if (value == LogModelAlarm.Subtype.PANIC_SMS.getCode()) {
            return LogModelAlarm.Subtype.PANIC_SMS;
        }
        else if (value == LogModelAlarm.Subtype.PANIC_SMS_STOP.getCode()) {
            return LogModelAlarm.Subtype.PANIC_SMS_STOP;
        }
        else {
            throw new IllegalArgumentException("Could not recognize Subtype");
        }

    }

    /**
     * Inverse direction: null gives 0 and a constant gives its getCode().
     */
    public static int toInt(LogModelAlarm.Subtype subtype) {
        if (subtype == null) {
            return 0;
        } else {
            return subtype.getCode();
        }
    }

}
