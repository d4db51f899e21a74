/*
 * Holds the per-endpoint quotas for GET calls, restored from SharedPreferences when the object is
 * built and written back as JSON after each update. getConfig creates a quota from the endpoint's
 * defaults on first use. updateConfig stores new counters and saves at once. saveState removes the
 * stored key when the map is empty.
 */
package com.galdenix.twitter.core.APIWallConfigs;

import java.util.HashMap;

import android.text.TextUtils;

public class GETAPICallsConfig extends BaseAPIConfig{
	
	public static String SHARED_PREF_GET_API_LIMITS = "SHARED_PREF_GET_API_LIMITS";
	
	/**
	 * Field initializers run before this body, so configs and lock already exist when loadState
	 * runs.
	 */
	public GETAPICallsConfig() {
		loadState();
	}
	
	APICallsDefaults defaults = new APICallsDefaults();
	
	HashMap<String, APICallConfig> configs = new HashMap<String, APICallConfig>();
	
	private Object lock = new Object();
		
	public APICallConfig getConfig(String endpoint){
		APICallConfig config;
		synchronized (lock) {
			config = configs.get(endpoint);
			if(config == null){
				config = initConfig(endpoint);
				configs.put(endpoint, config);
			}
		}
		// Set on every return, since instances from initConfig, or from stored JSON without an
		// endpoint, would otherwise hold null.
		config.setEndpoint(endpoint);
		return config;
	}
	
	public void updateConfig(String endpoint, int limit, int remains, long resetTime){
		synchronized (lock) {			
			// The lock is reentrant, so getConfig's nested synchronized block does not stall.
			// commit writes to storage synchronously on each update.
			getConfig(endpoint).update(limit, remains, resetTime);
			saveState();
		}		
	}
	
	private APICallConfig initConfig(String endpoint) {
		return new APICallConfig(endpoint, defaults.getDefaults(endpoint));
	}
	
	@Override
	public void saveState(){
		synchronized (lock) {
			if(configs != null && !configs.isEmpty()){
				String _configs = toString(configs);
				getSharedPreferences().edit().putString(SHARED_PREF_GET_API_LIMITS, _configs).commit();
			}else{
				deleteState();
			}
		}
	}
		
	private void deleteState() {
		synchronized (lock) {
			getSharedPreferences().edit().remove(SHARED_PREF_GET_API_LIMITS).commit();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadState() {
		synchronized (lock) {			
			String _configs = getSharedPreferences().getString(SHARED_PREF_GET_API_LIMITS, null);
			if(!TextUtils.isEmpty(_configs)){
				HashMap<String, APICallConfig> configs = fromString(_configs);
				if (configs!=null) {
					this.configs = configs;
				}
			}
		}
	}

	private void logState(){
	}
}
