package de.torratix.rcp.core.airable;

/**
 * Login state of a renderer's Airable account. The code holds no sign-in (see AirableService), so
 * the account stays logged out.
 */
public final class AirableAccount {
    private boolean loggedIn = false;

    public final boolean isLoggedIn() {
        return loggedIn;
    }
}
