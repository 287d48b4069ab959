/*
 * Loads and saves one TokenInfo; implemented both in memory and in a file.
 */
package com.talletia.easypdfcloud.app;

public interface TokenManager {

    TokenInfo loadTokenInfo();

    public void saveTokenInfo(TokenInfo tokenInfo);

}
