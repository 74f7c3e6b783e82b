/*
 * Maps int codes to LogModelAlarm.SendState constants and back, using 0 and null for a missing
 * send state.
 */
package com.zenraren.aps.logs.converter;

import com.zenraren.aps.logs.model.LogModelAlarm;

public class SendStateConverter {

    /**
     * Returns null for 0, and otherwise the first of SENDING, FAILED, RETRYING, SUCCEED and CANCEL
     * whose code equals the value. Unknown codes throw IllegalArgumentException with a SendState
     * message.
     */
    public static LogModelAlarm.SendState toSendState(int value) {
        if (value == 0) {
            return null;
        }

        else if (value == LogModelAlarm.SendState.SENDING.getCode()) {
            return LogModelAlarm.SendState.SENDING;
        }

        else if (value == LogModelAlarm.SendState.FAILED.getCode()) {
            return LogModelAlarm.SendState.FAILED;
        }

        else if (value == LogModelAlarm.SendState.RETRYING.getCode()) {
            return LogModelAlarm.SendState.RETRYING;
        }

        else if (value == LogModelAlarm.SendState.SUCCEED.getCode()) {
            return LogModelAlarm.SendState.SUCCEED;
        }

        else if ( 		value == LogModelAlarm.SendState.CANCEL.getCode()) {
            return LogModelAlarm.SendState.CANCEL;
        }

        else {
            throw new IllegalArgumentException("Could not recognize SendState");
        }
    }

    /**
     * null becomes 0, so a stored 0 reads back as null.
     */
    public static int toInt(LogModelAlarm.SendState sendState) {
        if (sendState == null) {
            return 0;
        } else {
            return sendState.getCode();
        }
    }
}
