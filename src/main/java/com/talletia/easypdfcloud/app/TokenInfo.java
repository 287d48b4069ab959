/*
 * Value record for an OAuth access token with an optional refresh token, expiration and scope,
 * held in final fields. Being Serializable lets the file-based token manager write it with object
 * streams and read it back. That manager treats a null expiration as never expiring. Only the
 * four-argument constructor sets a refresh token.
 */
package com.talletia.easypdfcloud.app;

import java.io.Serializable;
import java.sql.Timestamp;

public class TokenInfo implements Serializable {

    private final String accessToken;
    private final String refreshToken;
    private final Timestamp expiration;
    private final String[] scope;

    public TokenInfo(String accessToken) {
        this.accessToken = accessToken;
        this.refreshToken = null;
        this.expiration = null;
        // With no scope given, splitting on spaces yields the one-element array {"epc.api"}.
        this.scope = "epc.api".split(" ");
    }

    public TokenInfo(String accessToken, Timestamp expiration) {
        this.accessToken = accessToken;
        this.refreshToken = null;
        this.expiration = expiration;
        this.scope = "epc.api".split(" ");
    }

    public TokenInfo(String accessToken, String[] scope) {
        this.accessToken = accessToken;
        this.refreshToken = null;
        this.expiration = null;
        // The array is cloned, so later changes by the caller don't reach it; a null scope throws
        // NullPointerException.
        this.scope = scope.clone();
    }

    public TokenInfo(String accessToken, Timestamp expiration, String[] scope) {
        this.accessToken = accessToken;
        this.refreshToken = null;
        this.expiration = expiration;
        this.scope = scope.clone();
    }

    public TokenInfo(String accessToken, String refreshToken, Timestamp expiration, String[] scope) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiration = expiration;
        this.scope = scope.clone();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Timestamp getExpiration() {
        return expiration;
    }

    public String[] getScope() {
        return scope;
    }

}
