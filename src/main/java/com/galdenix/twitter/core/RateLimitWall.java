/*
 * Eagerly created singleton that gives access to the direct-message and GET quota configs.
 * onAppClose saves the GET quotas and, when it is non-zero, the server clock offset.
 */
package com.galdenix.twitter.core;

import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.galdenix.twitter.core.APIWallConfigs.DirectMessagesConfig;
import com.galdenix.twitter.core.APIWallConfigs.GETAPICallsConfig;

public class RateLimitWall {

	/**
	 * Built during class initialization, which constructs GETAPICallsConfig and reads
	 * SharedPreferences through Touiteur.appContext, so that context must be usable by then.
	 */
	private final static RateLimitWall ourInstance = new RateLimitWall();

	RateLimitWallConfig mConfig = new RateLimitWallConfig();

	public static RateLimitWall getInstance() {
		return ourInstance;
	}

	private RateLimitWall() {
	}

	public DirectMessagesConfig dmConfig() {
		return mConfig.getDirectMessagesConfig();
	}

	public GETAPICallsConfig apiConfig() {
		return mConfig.getApiCallsConfig();
	}
	
	public void onAppClose(){
		if(apiConfig()!=null){
			apiConfig().saveState();
			if(OAuthConsumerTwitter.instance.serverClockOffset!=0){
				OAuthConsumerTwitter.getPreferences().edit().putLong("SHARED_PREF_CLOCK_DELAY", OAuthConsumerTwitter.instance.serverClockOffset).commit();
			}
		}
	}

}
