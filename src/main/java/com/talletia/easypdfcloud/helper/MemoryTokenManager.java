package com.talletia.easypdfcloud.helper;

import com.talletia.easypdfcloud.app.TokenInfo;
import com.talletia.easypdfcloud.app.TokenManager;

import java.util.logging.Logger;

/**
 * MemoryTokenManager is used to store the token in memory unlike in file.
 *
 */
public class MemoryTokenManager implements TokenManager {

//<editor-fold defaultstate="collapsed" desc="Fields">
    private TokenInfo tokenInfo;
//</editor-fold>

    /**
     * Constructor 
     */
    public MemoryTokenManager() {
        // Holds the token for this instance only. EasyPDFCloudHelper creates a new one per convert
        // call, so a token never carries over to the next call.
        this.tokenInfo = null;
    }

    /**
     * Returns the TokenInfo object
     */
    @Override
    public TokenInfo loadTokenInfo() {
        // Logs under LocalFileTokenManager's logger name, so messages from both managers appear
        // together.
        Logger.getLogger(LocalFileTokenManager.class.getName()).info("loadTokenInfo()");
        // Unlike LocalFileTokenManager, no expiration check is done here. A stored token is
        // returned as is.
        return tokenInfo;
    }

    /**
     * Saves the token
     * @param tokenInfo - TokenInfo object
     */
    @Override
    public void saveTokenInfo(TokenInfo tokenInfo) {
        Logger.getLogger(LocalFileTokenManager.class.getName()).info("saveTokenInfo()");
        this.tokenInfo = tokenInfo;
    }

}
