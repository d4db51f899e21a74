package com.admarvel.android.admarvelspeechkitadapter;

/**
 * INSTANCE is built once, when this class is first initialized through getInstance.
 */
class SingletonHolder { 
	
	public static final AdMarvelSpeechKit INSTANCE = new AdMarvelSpeechKit();
	
	private SingletonHolder() {
        // Exists only to defeat instantiation.
    }
}
