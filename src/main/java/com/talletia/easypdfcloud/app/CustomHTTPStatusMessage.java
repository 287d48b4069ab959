/*
 * Immutable two-field result. The one-argument constructor leaves outputFileName null, so callers
 * must check it for null before using it when only a message was given.
 */
package com.talletia.easypdfcloud.app;

/**
 * Outcome of one conversion: the saved output path with "success", or a failure message, with the
 * failed file's name when the service gave one.
 */
public class CustomHTTPStatusMessage {

    private final String outputFileName;

    private final String message;

    public CustomHTTPStatusMessage(String outputFileName, String message) {
        this.outputFileName = outputFileName;
        this.message = message;
    }

    public CustomHTTPStatusMessage(String message) {
        this(null, message);
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public String getMessage() {
        return message;
    }

}
