/*
 * Maps int codes to LogModelFriend.PositionState constants and back, with 0 and null meaning no
 * position state.
 */
package com.zenraren.aps.logs.converter;

import com.zenraren.aps.logs.model.LogModelFriend;

public class PositionStateConverter {

    /**
     * 0 returns null; otherwise CURRENT_POSITION, LAST_POSITION and NO_POSITION are matched by
     * getCode() in that order, and an unmatched value throws IllegalArgumentException.
     */
    public static LogModelFriend.PositionState toPositionState(int value) {
        if (value == 0) {
            return null;
        }

        else if (value == LogModelFriend.PositionState.CURRENT_POSITION.getCode()) {
            return LogModelFriend.PositionState.CURRENT_POSITION;
        }
        else if (value == LogModelFriend.PositionState.LAST_POSITION.getCode()) {
            return LogModelFriend.PositionState.LAST_POSITION;
        }
        else if (value == LogModelFriend.PositionState.NO_POSITION.getCode()) {
            return LogModelFriend.PositionState.NO_POSITION;
        }
        else {
            throw new IllegalArgumentException("Could not recognize Type");
        }
    }

    /**
     * null maps to 0, the value toPositionState turns back into null.
     */
    public static int toInt(LogModelFriend.PositionState positionState) {
        if (positionState == null) {
            return 0;
        } else {
            return positionState.getCode();
        }
    }
}
