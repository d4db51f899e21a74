/*
 * Holds one stored cookie set, a url plus its name-to-value cookie map, as plain fields that Gson
 * writes to and reads from JSON in PersistentCookiesManager.
 */
package com.bridatra.touiteur.pictures.cookies;

import java.util.HashMap;

public class CookiesEntry {

	private String url;
	/**
	 * Starts as an empty map, so getCookies returns null only if setCookies was given null.
	 */
	private HashMap<String, String> cookies = new HashMap<String, String>();

	public CookiesEntry() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public HashMap<String, String> getCookies() {
		return cookies;
	}

	public void setCookies(HashMap<String, String> cookies) {
		this.cookies = cookies;
	}

	@Override
	public String toString() {
		return "CookiesEntry{" +
				"url='" + url + '\'' +
				", cookies=" + cookies +
				'}';
	}

}
