/*
 * Keeps a token and a clock offset so each signature hashes the token with the supplier's current
 * time rather than the local one.
 */
package de.torratix.rcp.core.airable.objects;

import de.torratix.rcp.core.util.FormatUtils;

public final class AirableSignedToken {
    private String token = null;
    private Long timeOffset = Long.MIN_VALUE;

    public AirableSignedToken(String token, Long timeOffset) {
        this.token = token;
        // Given 990 while the local clock reads 1000 seconds, this stores 10, so later signatures
        // use local seconds minus 10.
        this.timeOffset = (System.currentTimeMillis() / 1000) - timeOffset;
    }

    // build signature from the combination: token + salt + adjusted current time
    public final String buildSignature() {
        String salt = "AIRABLE_TOKEN_SALT_PLACEHOLDER";
        Long time = (System.currentTimeMillis() / 1000) - timeOffset;
        return FormatUtils.hash(token + salt + time);
    }

    public final String getToken() {
        return token;
    }
}
