/*
 * Shared user-facing messages, identifiers and two size limits, kept as interface constants so
 * every class that references them reads the same values.
 */
package com.talletia.easypdfcloud;

/**
 * <p>Holds important all constants used in the app.</p>
 *
 */
public interface Constants {
	
	public static final String EASYPDFCLOUDAPI = "com.talletia.easypdfcloud.app";
	
	public static final String TAG = "com.talletia.easypdfcloud";
	
	/**
	 * ReceiveNConvertActivity skips copying any incoming URI whose encoded path contains this
	 * name, which is also the folder segment of the app's external storage path, so files already
	 * there are not copied into it again.
	 */
	public static final String PACKAGE_NAME = "com.easypdf.doc";
	
	public static final String PROPERTY_FILE_LOAD_FAILED = "Property file was not loaded correctly. Please contact the administrator.";
	
	public static final String CONFIGURATION_ERROR = "Configuration parameters are not set correctly. Please contact the administrator.";
	
	public static final String UNRECOGNIZED_FILE_FORMAT = "Unrecognized file format";
	
	public static final String VIEWER_APPLICATION_NOT_FOUND = "No viewer applications found";
	
	public static final String FILE_OPEN_WARNING = "Files without extension might not open properly in other apps.";
		
	public static final String FILE_NAME_CANNOT_BE_EMPTY = "File name cannot be empty";
	
	public static final String EXCEEDS_FILE_SIZE_LIMIT = "File is too large. Your file size must be 10MB or less.";
	
	public static final String NETWORK_ERROR = "Network error. Retry later.";

	public static final String NETWORK_AUTHENTICATOR_TAG = "com.talletia.easypdfcloud.utilities.NetworkAuthenticator";
	
	/**
	 * 2000000, one fifth of MAX_FILE_SIZE below.
	 */
	public static final long MAX_FILE_SIZE_FOR_DATA_CONNECTION = 2000000; 
	
	public static final long MAX_FILE_SIZE = 10000000;
}
