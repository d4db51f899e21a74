/*
 * Holds one configuration request's outcome: the parsed Configuration, the raw JSON text, an error
 * message, a result code and the server's status code and message. The fetch task sets the result
 * code to CONFIGURATION_SUCCESS, CONFIGURATION_NO_CHANGE or CONFIGURATION_ERROR, while statusCode
 * carries the server's own value. Both codes start at -1, so an object that was never filled reads
 * as an error.
 */
package com.garrotor.advert.configuration;

/** A class to hold configuration request results */
public class ConfigurationResult {

	/**
	 * Same number as the server's success status 0, but code and statusCode are separate fields.
	 */
	public static final int CONFIGURATION_SUCCESS = 0;

	/** Configuration hasn't changed since the last one */
	public static final int CONFIGURATION_NO_CHANGE = 1;

	/**
	 * Also the initial value of both code and statusCode.
	 */
	public static final int CONFIGURATION_ERROR = -1;

	// Error codes
	private static final int FLAG_MISSING_PARTNER_KEYWORD = 1;
	/**
	 * Flags are powers of two, yet getStatusMessage matches single values only, so a combined
	 * status such as 3 (1 | 2) returns the server's own message.
	 */
	private static final int FLAG_MISSING_BUNDLE_ID = 2;
	private static final int FLAG_MISSING_PLATFORM = 4;
	private static final int FLAG_MISSING_VERSION = 8;
	private static final int FLAG_INVALID_PARTNER_KEYWORD = 16;

	private static final int FLAG_INVALID_PLATFORM = 32;

	/**
	 * Maps to the same text as FLAG_INVALID_PARTNER_KEYWORD (16).
	 */
	private static final int FLAG_INVALID_PARTNER_KEYWORD_ALT = 64;
	private static final int FLAG_INVALID_VERSION = 128;

	// Friendly messages
	private static final String MSG_SUCCESS = "The configuration call was successful.";
	private static final String MSG_MISSING_PARTNER_KEYWORD = "The configuration call request was missing the Partner Keyword.";
	private static final String MSG_MISSING_BUNDLE_ID = "The configuration call request was missing the Bundle ID.";
	private static final String MSG_MISSING_PLATFORM = "The configuration call request was missing the Platform.";
	private static final String MSG_MISSING_VERSION = "The configuration call request was missing the Version.";
	private static final String MSG_INVALID_PARTNER_KEYWORD = "The configuration call request contained an invalid Partner Keyword.";
	private static final String MSG_INVALID_PLATFORM = "The configuration call request contained an invalid Platform.";
	private static final String MSG_INVALID_PARTNER_KEYWORD_ALT = "The configuration call request contained an invalid Partner Keyword.";
	private static final String MSG_INVALID_VERSION = "The configuration call request contained an invalid Version.";

	/** The configuration instance */
	private Configuration configuration;

	/** The raw configuration, as text */
	private String configStr;

	/** The error message for the request, or null if there wasn't any */
	private String error;

	private int code = CONFIGURATION_ERROR;
	/**
	 * Stays -1 until setStatusCode is called.
	 */
	private int statusCode = CONFIGURATION_ERROR;
	private String statusMessage;

	/** @return the response configuration (only if completed successfully) */
	public Configuration getConfiguration() {
		return configuration;
	}

	/** @return any error information if there was an error */
	public String getError() {
		return error;
	}

	/** @return the result code, one of ConfigurationResult.CONFIGURATION_* */
	public int getCode() {
		return code;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public void setConfigStr(String configStr) {
		this.configStr = configStr;
	}

	public String getConfigStr() {
		return configStr;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		// Starts from the server's message, so a status with no case, such as the -1 set when the
		// response lacks a status, returns it unchanged; this may be null if never set.
		String friendlyMsg = statusMessage;
		switch (statusCode) {
		// A literal 0 rather than CONFIGURATION_SUCCESS because this switch is on the server
		// status code.
		case 0:
			friendlyMsg = MSG_SUCCESS;
			break;
		case FLAG_MISSING_PARTNER_KEYWORD:
			friendlyMsg = MSG_MISSING_PARTNER_KEYWORD;
			break;
		case FLAG_MISSING_BUNDLE_ID:
			friendlyMsg = MSG_MISSING_BUNDLE_ID;
			break;
		case FLAG_MISSING_PLATFORM:
			friendlyMsg = MSG_MISSING_PLATFORM;
			break;
		case FLAG_MISSING_VERSION:
			friendlyMsg = MSG_MISSING_VERSION;
			break;
		case FLAG_INVALID_PARTNER_KEYWORD:
			friendlyMsg = MSG_INVALID_PARTNER_KEYWORD;
			break;
		case FLAG_INVALID_PLATFORM:
			friendlyMsg = MSG_INVALID_PLATFORM;
			break;
		case FLAG_INVALID_PARTNER_KEYWORD_ALT:
			friendlyMsg = MSG_INVALID_PARTNER_KEYWORD_ALT;
			break;
		case FLAG_INVALID_VERSION:
			friendlyMsg = MSG_INVALID_VERSION;
			break;
		}
		return friendlyMsg;
	}

}
