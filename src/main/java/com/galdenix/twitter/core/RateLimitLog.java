/*
 * Writes info logs of whether an endpoint's call was accepted or denied, with its remaining calls
 * and reset moment.
 */
package com.galdenix.twitter.core;

import android.util.Log;

import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.galdenix.twitter.core.APIWallConfigs.GETAPICallsConfig;

import java.util.Date;

public class RateLimitLog {

	final static String TAG = "RATE_LIMITED_API_CALLS";
	
	public static void logACCEPTED(String endpoint, String url, GETAPICallsConfig config) {		
		// The reset moment is resetTime seconds times 1000 plus the clock delay. getConfig creates
		// and stores a default quota if the endpoint had none, so logging can add entries.
		Log.i(TAG, "[ACCEPTED], endpoint = "+endpoint+"\n\turl: "+url+"\n\tremaining API calls: "+config.getConfig(endpoint).getRemains() +"\n\treset time: "+new Date(config.getConfig(endpoint).getResetTime()*1000+OAuthConsumerTwitter.instance.getClockDelay()).toString());
	}
	
	public static void logDENIED(String endpoint, String url, GETAPICallsConfig config) {
		Log.i(TAG, "[DENIED], endpoint = "+endpoint+"\n\turl: "+url+"\n\tremaining API calls: "+config.getConfig(endpoint).getRemains() +"\n\treset time: "+new Date(config.getConfig(endpoint).getResetTime()*1000+OAuthConsumerTwitter.instance.getClockDelay()).toString());
	}	
}
