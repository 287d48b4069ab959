/*
 * Unchecked exception type with the four usual RuntimeException constructors, each of which passes
 * its arguments to super.
 */
package com.talletia.easypdfcloud.app;

public class EasyPdfCloudClientException extends RuntimeException {

	public EasyPdfCloudClientException() {
	}

	public EasyPdfCloudClientException(String message) {
		super(message);
	}

	public EasyPdfCloudClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public EasyPdfCloudClientException(Throwable cause) {
		super(cause);
	}

}
