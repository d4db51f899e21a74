package com.bridatra.touiteur.pictures.bypass;

import java.util.HashMap;

/**
 * The cookies a media page handed out with its video URL, which loading that URL needs.
 */
public class BypassEntry {
	/**
	 * The key in BypassCache; an entry without it is not kept there.
	 */
	public String url;
	public HashMap<String, String> cookies;
}
