/*
 * Unchecked exception for OAuth2 failures that carries the HTTP status and the server's error code
 * and description. toString joins them, as in "msg (status: 401, error: invalid_token)", and
 * leaves out null parts.
 */
package com.talletia.easypdfcloud.app;

@SuppressWarnings("serial")
public class EasyPdfCloudAuthException extends RuntimeException {
	private final int statusCode;
	private final String error;
	private final String errorDescription;
	
	public EasyPdfCloudAuthException(int statusCode, String message, String error, String errorDescription) {
		super(message);
		this.statusCode = statusCode;
		this.error = error;
		this.errorDescription = errorDescription;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public String getError() {
		return error;
	}
	public String getErrorDescription() {
		return errorDescription;
	}
	/**
	 * The status is always printed; error and description are added only when they are non-null.
	 */
	public String toString() {
		String message = this.getMessage();
		StringBuilder sb = new StringBuilder();
		sb.append(message);
		sb.append(" (status: ");
		sb.append(this.statusCode);
		if (this.error != null) {
			sb.append(", error: ");
			sb.append(this.error);
		}
		if (this.errorDescription != null) {
			sb.append(", description: ");
			sb.append(this.errorDescription);
		}
		sb.append(")");
		
		return sb.toString();
	}
}
