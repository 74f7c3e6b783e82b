/*
 * Maps int codes to ExpirationManager.ExpirationState constants and back, with 0 standing for no
 * state and null for no constant.
 */
package com.zenraren.aps.logs.converter;

import com.zenraren.aps.helper.expiration.ExpirationManager;

public class ExpirationStateConverter {

    /**
     * Tests 0 first, so 0 always returns null. The seven constants are then compared in order by
     * getCode(), and the first equal one wins. Any other value throws IllegalArgumentException.
     */
    public static ExpirationManager.ExpirationState toExpirationState(int value) {
        if (value == 0) {
            return null;
        }

        else if (value == ExpirationManager.ExpirationState.NOT_EXPIRED.getCode()) {
            return ExpirationManager.ExpirationState.NOT_EXPIRED;
        }
        else if (value == ExpirationManager.ExpirationState.EXPIRE_TOMORROW.getCode()) {
            return ExpirationManager.ExpirationState.EXPIRE_TOMORROW;
        }
        else if (value == ExpirationManager.ExpirationState.EXPIRE_IN_THREE.getCode()) {
            return ExpirationManager.ExpirationState.EXPIRE_IN_THREE;
        }
        else if (value == ExpirationManager.ExpirationState.EXPIRED.getCode()) {
            return ExpirationManager.ExpirationState.EXPIRED;
        }
        else if (value == ExpirationManager.ExpirationState.ERROR_EXPIRE_TOMORROW.getCode()) {
            return ExpirationManager.ExpirationState.ERROR_EXPIRE_TOMORROW;
        }
        else if (value == ExpirationManager.ExpirationState.ERROR_EXPIRE_IN_THREE.getCode()) {
            return ExpirationManager.ExpirationState.ERROR_EXPIRE_IN_THREE;
        }
        else if (value == ExpirationManager.ExpirationState.ERROR_EXPIRED.getCode()) {
            return ExpirationManager.ExpirationState.ERROR_EXPIRED;
        }
        else {
            throw new IllegalArgumentException("Could not recognize Type");
        }
    }

    /**
     * Gives 0 for null and the constant's own code otherwise. A non-null state passed through
     * toInt and then toExpirationState comes back as the first constant with that code.
     */
    public static int toInt(ExpirationManager.ExpirationState expirationState) {
        if (expirationState == null) {
            return 0;
        } else {
            return expirationState.getCode();
        }
    }
}
