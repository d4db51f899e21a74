/*
 * Hands out one mutable Defaults per endpoint, created on first request with 15 calls per
 * 15-minute window and reused for later requests of that endpoint.
 */
package com.galdenix.twitter.core.APIWallConfigs;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class APICallsDefaults{
	
	HashMap<String, Defaults> defaults = new HashMap<String, Defaults>();
	
	private Object lock = new Object();
	
	public Defaults getDefaults(String endpoint){
		Defaults defs = defaults.get(endpoint);
		
		if(defs == null){
			synchronized (lock) {
				defs = new Defaults();
				defaults.put(endpoint, defs);				
			}
		}		
		
		return defs;
	}
	
	public class Defaults{
		public int apiCallsQuantity = 15;
		public int rateWindow = 15;
		public TimeUnit rateWindowTimeUnit = TimeUnit.MINUTES;
	}
}
