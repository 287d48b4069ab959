/*
 * Immutable pair of client id and secret, passed together with UrlInfo and a TokenManager into the
 * EasyPdfCloud and EasyPdfCloudHTTPURL clients, as the tests do.
 */
package com.talletia.easypdfcloud.app;

/**
 * The client credentials that the service issued to this app.
 */
public class AppInfo {

    private final String clientId;

    private final String clientSecret;

    public AppInfo(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

}
