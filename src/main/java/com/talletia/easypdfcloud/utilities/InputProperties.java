/*
 * Reads a Java properties stream into six string settings: a client id and secret, two workflow
 * names, and an API and an OAuth2 base URL, each exposed through a getter and setter.
 * loadProperties must run before the getters return anything but null. It overwrites all six
 * fields, storing null for any absent key, then checks four of them. The setters accept any value,
 * including null, with no checks.
 */
package com.talletia.easypdfcloud.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class InputProperties {
    /**
     * Filled from the key epc.clientID. The other fields likewise each come from one epc.* key in
     * loadProperties.
     */
    private String clientId;
    private String clientSecret;
    private String apiBaseUrl;
    private String oauth2BaseUrl;
    private String pdf2wordWorkflowName;
    private String convert2PDFWorkflowName;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }



    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }



    public String getPdf2wordWorkflowName() {
        return pdf2wordWorkflowName;
    }

    public void setPdf2wordWorkflowName(String pdf2wordWorkflowName) {
        this.pdf2wordWorkflowName = pdf2wordWorkflowName;
    }




    public String getConvert2PDFWorkflowName() {
        return convert2PDFWorkflowName;
    }

    public void setConvert2PDFWorkflowName(String convert2pdfWorkflowName) {
        convert2PDFWorkflowName = convert2pdfWorkflowName;
    }

    /**
     * Properties.load parses key=value lines and leaves the stream open, so the caller still owns
     * it and must close it. All six fields are assigned before any check, so when a check throws,
     * the object keeps the values just read.
     */
    public void loadProperties(InputStream is) throws IOException {
        Properties properties = new Properties();
        properties.load(is);
        setClientId(properties.getProperty("epc.clientID"));
        setClientSecret(properties.getProperty("epc.clientSecret"));
        setPdf2wordWorkflowName(properties.getProperty("epc.pdf-to-word-workflowName"));
        setConvert2PDFWorkflowName(properties.getProperty("epc.convert-to-pdf-workflowName"));
        setApiBaseUrl(properties.getProperty("epc.apiBaseUrl"));
        setOauth2BaseUrl(properties.getProperty("epc.oauth2BaseUrl"));
        // A missing or empty value gets the IllegalArgumentException. The two base URLs are never
        // checked and may be null or empty.
        if (getClientId() == null || getClientId().isEmpty()) {
            throw new IllegalArgumentException("Configuration parameters are not set correctly. Please contact" +
                    " the administrator.");
        }
        if (getClientSecret() == null || getClientSecret().isEmpty()) {
            throw new IllegalArgumentException("Configuration parameters are not set correctly. Please contact" +
                    " the administrator.");
        }
        // The checks run in the order id, secret, convert workflow, then PDF-to-Word workflow, and
        // all four messages are identical, so the exception does not tell which key failed.
        if (getConvert2PDFWorkflowName() == null || getConvert2PDFWorkflowName().isEmpty()) {
            throw new IllegalArgumentException("Configuration parameters are not set correctly. Please contact" +
                    " the administrator.");
        }
        if (getPdf2wordWorkflowName() == null || getPdf2wordWorkflowName().isEmpty()) {
            throw new IllegalArgumentException("Configuration parameters are not set correctly. Please contact" +
                    " the administrator.");
        }
    }

    public String getOauth2BaseUrl() {
        return oauth2BaseUrl;
    }

    public void setOauth2BaseUrl(String oauth2BaseUrl) {
        this.oauth2BaseUrl = oauth2BaseUrl;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }
}
