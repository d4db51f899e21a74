/*
 * Keeps one shared adapter that stores speech credentials and an ad site/banner pair, then passes
 * them to a NuanceSpeechKit wrapper. Call authorize before initializeSpeechKit, because initialize
 * reads the stored app id, key, server and port; before that they are null and port is -1.
 */
package com.admarvel.android.admarvelspeechkitadapter;

import android.content.Context;

public class AdMarvelSpeechKit {
	
	public static final int SDK_VERSION = 1;
	public static final int INVALID_AD_ID = -1;
	private static final String adNetworkId = "admarvel";

	private NuanceSpeechKit speechKit; 
	private byte[] appKey = null; // application key, decoded from hex or given as bytes
	private String speechKitAppId;
	private String server = null;
	private int port = -1;
	private String siteId;
	private String bannerId;
	
	AdMarvelSpeechKit() {
		speechKit = new NuanceSpeechKit();
    }
	
	public void logEvent() {
		if (speechKit != null) {
			speechKit.logEvent(adNetworkId, siteId, bannerId);
		}
	}
	
	/**
	 * Each call returns the same instance, built once by SingletonHolder.
	 */
	public static AdMarvelSpeechKit getInstance() {
        return SingletonHolder.INSTANCE;
    }
	
	public NuanceSpeechKit getSpeechKit() {
		return speechKit;
	}
	
	public void authorize(String speechKitAppId, String appKey, String server, int port) {
		this.speechKitAppId = speechKitAppId;
		this.appKey = hexStringToBytes(appKey);
		this.server = server;
		this.port = port;
	}
	
	public void authorize(String speechKitAppId, byte[] appKey, String server, int port) {
		this.speechKitAppId = speechKitAppId;
		this.appKey = appKey;
		this.server = server;
		this.port = port;
	}
		
	/**
	 * Also records the ids that logEvent reports; logging earlier sends nulls.
	 */
	public void initializeSpeechKit(Speech listener, Context context, String bannerId, String siteId) {
		if (speechKit != null) {
			speechKit.setSpeechKitListener(listener);
			speechKit.initialize(speechKitAppId, server, port, appKey, context);
			this.bannerId = bannerId;
			this.siteId = siteId;
		}
	}
	
	/**
	 * Each two hex digits make one byte, e.g. "0aff" gives {0x0a, (byte) 0xff}; an odd-length
	 * string throws when the last pair is cut.
	 */
	private byte[] hexStringToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int idx = 0; idx < hex.length(); idx += 2) {
			bytes[idx / 2] = (byte) Integer.parseInt(hex.substring(idx, idx + 2), 16);
		}
		return bytes;
	}
}
