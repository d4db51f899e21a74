package com.garrotor.advert.configuration;

/**
 * The status part of a configuration answer: code 0 is success, any other code an error the
 * message tells.
 */
class ConfigStatusItem {
	/**
	 * Filled by Gson from the status object of the answer.
	 */
	int code;
	String message;
}
