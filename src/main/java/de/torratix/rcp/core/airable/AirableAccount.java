package de.torratix.rcp.core.airable;

/**
 * Login state of a renderer's Airable account, part of the AirableService stand-in. The code
 * holds no sign-in, so the account stays logged out.
 */
public final class AirableAccount {
    private boolean loggedIn = false;

    public final boolean isLoggedIn() {
        return loggedIn;
    }
}
