/*
 * Mutable pair of base URLs, one for OAuth2 and one for the API, which the conversion helper
 * builds from the properties file. The constructor assigns both through the setters.
 */
package com.talletia.easypdfcloud.app;

public class UrlInfo {

    private String OAuth2BaseUrl;

    private String ApiBaseUrl;

    public UrlInfo(String OAuth2BaseUrl, String ApiBaseUrl) {
        setOAuth2BaseUrl(OAuth2BaseUrl);
        setApiBaseUrl(ApiBaseUrl);
    }

    public String getOAuth2BaseUrl() {
        return OAuth2BaseUrl;
    }

    public void setOAuth2BaseUrl(String OAuth2BaseUrl) {
        this.OAuth2BaseUrl = OAuth2BaseUrl;
    }

    public String getApiBaseUrl() {
        return ApiBaseUrl;
    }

    public void setApiBaseUrl(String ApiBaseUrl) {
        this.ApiBaseUrl = ApiBaseUrl;
    }

}
