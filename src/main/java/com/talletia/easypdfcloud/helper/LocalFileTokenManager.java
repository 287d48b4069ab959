package com.talletia.easypdfcloud.helper;

import com.talletia.easypdfcloud.app.EasyPdfCloudClientException;
import com.talletia.easypdfcloud.app.TokenInfo;
import com.talletia.easypdfcloud.app.TokenManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LocalFileTokenManager will store the token locally to a file where it can be 
 * retrieved for future use.
 *
 */
public class LocalFileTokenManager implements TokenManager {

//<editor-fold defaultstate="collapsed" desc="Fields">

    private static final Object fileLock = new Object();

    /**
     * fileLock is static, so every instance shares it, even those using different paths.
     */
    private final String filePath;
    /**
     * Caches the first token read or saved. Later loads use this copy and skip the file.
     */
    private volatile TokenInfo tokenInfo;
//</editor-fold>

    /**
     * Constructor with the filePath to store the token into. 
     * @param filePath - Filepath
     */
    public LocalFileTokenManager(String filePath) {
        this.filePath = filePath;
        this.tokenInfo = null;
    }

    /**
     * Clears the token.
     */
    public void ClearTokenInfo() {
        // Clears only the in-memory copy. The file stays, so the next load reads it back.
        tokenInfo = null;
    }

    /**
     * Loads the token when available and Returns the TokenInfo object, which is used for authorization.
     * @return - null if token is expired or not set otherwise returns authorization info.
     */
    @Override
    public TokenInfo loadTokenInfo() {
        Logger.getLogger(LocalFileTokenManager.class.getName()).info("loadTokenInfo()");
        // The file is read only when nothing is cached. The second null check inside the lock
        // stops a waiting thread from reading again after another thread has filled the cache.
        if (tokenInfo == null) {
            File tokenFile = new File(filePath);
            if (tokenFile.exists()) {
                synchronized (fileLock) {
                    if (tokenInfo == null) {
                        try {
                            FileInputStream fileInput = new FileInputStream(filePath);
                            ObjectInputStream objectInput;
                            try {
                                objectInput = new ObjectInputStream(fileInput);
                            } catch (IOException ex) {
                                // an empty or corrupt file: its stream is closed before the error goes on
                                fileInput.close();
                                throw ex;
                            }
                            try {
                                // A class mismatch or unreadable data throws
                                // EasyPdfCloudClientException instead of returning null.
                                tokenInfo = (TokenInfo) objectInput.readObject();
                            } catch (ClassNotFoundException | IOException ex) {
                                Logger.getLogger(LocalFileTokenManager.class.getName()).log(Level.SEVERE, null, ex);
                                throw new EasyPdfCloudClientException(ex);
                            } finally {
                                objectInput.close();
                            }
                        } catch (FileNotFoundException ex) {
                            Logger.getLogger(LocalFileTokenManager.class.getName()).log(Level.SEVERE, null, ex);
                            throw new EasyPdfCloudClientException(ex);
                        } catch (StreamCorruptedException ex) {
                            throw new EasyPdfCloudClientException(ex);
                        } catch (IOException ex) {
                            throw new EasyPdfCloudClientException(ex);
                        }
                    }
                }
            }
        }
        // An expired token returns null but stays cached and on file. A null expiration never
        // expires. A token whose expiry equals the current millisecond still counts as valid.
        // The field is read once, so a token cleared meanwhile by another thread is not dereferenced.
        TokenInfo tokenInfo = this.tokenInfo;
        if (tokenInfo != null) {
            //check if the token is not expired
            Timestamp expiration = tokenInfo.getExpiration();
            if (expiration != null) {
                long expirationTime = expiration.getTime();
                long currentTime = new Date().getTime();
                if (currentTime > expirationTime) {
                    Logger.getLogger(LocalFileTokenManager.class.getName()).info("Token expired");
                    return null;
                }
            }
        }
        return tokenInfo;
    }

    /**
     * Save the token information to the file. 
     * @param tokenInfo - Authorization information.
     */
    @Override
    public void saveTokenInfo(TokenInfo tokenInfo) {
        Logger.getLogger(LocalFileTokenManager.class.getName()).info("saveTokenInfo()");
        // The cache is set even for null. Null leaves the file untouched, so the next load reads
        // the old token from it.
        this.tokenInfo = tokenInfo;
        if (tokenInfo != null) {
            synchronized (fileLock) {
                try {
                    // FileOutputStream truncates any existing file at this path before the token
                    // is written.
                    ObjectOutputStream objectOutput = new ObjectOutputStream(new FileOutputStream(filePath));
                    try {
                        objectOutput.writeObject(tokenInfo);
                    } catch (IOException ex) {
                        Logger.getLogger(LocalFileTokenManager.class.getName()).log(Level.SEVERE, null, ex);
                        throw new EasyPdfCloudClientException(ex);
                    } finally {
                        objectOutput.close();
                    }
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(LocalFileTokenManager.class.getName()).log(Level.SEVERE, null, ex);
                    throw new EasyPdfCloudClientException(ex);
                } catch (IOException ex) {
                    throw new EasyPdfCloudClientException(ex);
                }
            }
        }
    }

}
