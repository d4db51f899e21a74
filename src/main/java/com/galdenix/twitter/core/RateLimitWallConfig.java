/*
 * Bundles one DirectMessagesConfig and one GETAPICallsConfig; creating it loads the stored GET
 * quotas from SharedPreferences.
 */
package com.galdenix.twitter.core;

import com.galdenix.twitter.core.APIWallConfigs.DirectMessagesConfig;
import com.galdenix.twitter.core.APIWallConfigs.GETAPICallsConfig;

public class RateLimitWallConfig {

	DirectMessagesConfig mDirectMessagesConfig = new DirectMessagesConfig();
	GETAPICallsConfig mApiCallsConfig = new GETAPICallsConfig();
	
	public DirectMessagesConfig getDirectMessagesConfig() {
		return mDirectMessagesConfig;
	}
	public GETAPICallsConfig getApiCallsConfig() {
		return mApiCallsConfig;
	}
	
	
}
