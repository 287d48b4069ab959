/*
 * Unchecked exception for failed service calls that carries the HTTP status code plus an optional
 * error code and source beside the message, and prints them all in toString. Constructors that
 * omit error or source leave those fields null.
 */
package com.talletia.easypdfcloud.app;

public class EasyPdfCloudServiceException extends RuntimeException {

	/**
	 * 0 is used when the failure has no HTTP status, as in the short-read check of the download.
	 */
	private final int statusCode;

	private final String error;

	private final String source;

    public EasyPdfCloudServiceException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.error = null;
        this.source = null;
    }

    public EasyPdfCloudServiceException(int statusCode, String message, String error) {
        super(message);
        this.statusCode = statusCode;
        this.error = error;
        this.source = null;
    }

    public EasyPdfCloudServiceException(int statusCode, String message, String error, String source) {
		super(message);
		this.statusCode = statusCode;
		this.error = error;
		this.source = source;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getError() {
		return error;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Builds "message (status: N, source: S, error: E)", leaving out null parts; message "Bad
	 * input", status 400 and error "invalid" give "Bad input (status: 400, error: invalid)".
	 */
	@Override
	public String toString() {
		String message = getMessage();

		StringBuilder sb = new StringBuilder();
		sb.append(message);
		sb.append(" (status: ");
		sb.append(statusCode);

		if (source != null) {
			sb.append(", source: ");
			sb.append(source);
		}

		if (error != null) {
			sb.append(", error: ");
			sb.append(error);
		}

		sb.append(")");

		return sb.toString();
	}

}
