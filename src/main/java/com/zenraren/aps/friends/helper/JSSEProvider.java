package com.zenraren.aps.friends.helper;

import java.security.Provider;

/**
 * Security provider registered by EmailSender before any mail session is built.
 */
public final class JSSEProvider extends Provider {

    public JSSEProvider() {
        super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
    }
}
