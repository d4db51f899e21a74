/*
 * Gives subclasses persistence helpers: a private SharedPreferences file named after the app
 * package, and Gson conversion between JSON text and an endpoint-to-APICallConfig map. Subclasses
 * decide what saveState writes.
 */
package com.galdenix.twitter.core.APIWallConfigs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bridatra.touiteur.Touiteur;

import java.lang.reflect.Type;
import java.util.HashMap;

public abstract class BaseAPIConfig {
	
	public abstract void saveState();
	
	protected SharedPreferences getSharedPreferences(){
		return Touiteur.appContext.getSharedPreferences(Touiteur.appContext.getPackageName(), Context.MODE_PRIVATE);
	}
	
	protected String toString(HashMap<String, APICallConfig> configs){
		return  (new Gson()).toJson(configs);
	}
	
	protected HashMap<String, APICallConfig> fromString(String string){
		// The TypeToken keeps the generic map type so Gson builds APICallConfig values rather than
		// plain maps.
		Type collectionType = (new TypeToken<HashMap<String, APICallConfig>>(){}).getType();
		return (new Gson()).fromJson(string, collectionType);
	}
}
