/*
 * Maps int codes to LogModelAlarm.Detail constants and back, with 0 and null standing for each
 * other as the missing value.
 */
package com.zenraren.aps.logs.converter;

import com.zenraren.aps.logs.model.LogModelAlarm;

public class DetailConverter {

    /**
     * Returns null for 0, otherwise the first constant whose getCode() equals the value, and
     * throws IllegalArgumentException when none of the three matches.
     */
    public static LogModelAlarm.Detail toDetail(int value) {
        if (value == 0) {
            return null;
        }

        else if (value == LogModelAlarm.Detail.NO_DESTINATION.getCode()) {
            return LogModelAlarm.Detail.NO_DESTINATION;
        }
        else if (value == LogModelAlarm.Detail.SENDING_PRIMARY_IP.getCode()) {
            return LogModelAlarm.Detail.SENDING_PRIMARY_IP;
        }
        else if (value == LogModelAlarm.Detail.SENDING_SECONDARY_IP.getCode()) {
            return LogModelAlarm.Detail.SENDING_SECONDARY_IP;
        }
        else {
            throw new IllegalArgumentException("Could not recognize Type");
        }
    }

    public static int toInt(LogModelAlarm.Detail detail) {
        if (detail == null) {
            return 0;
        } else {
            return detail.getCode();
        }
    }
}
