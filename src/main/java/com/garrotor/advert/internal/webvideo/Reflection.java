package com.garrotor.advert.internal.webvideo;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Reflection {
	// NOTE! All reflection usage must be safe so if something is different that we expected, no exceptions thrown
	
	/**
	 * Removes all HTML5VideoInline audio focus listeners from the AudioManager.
	 * 
	 * @param context Context to use for retrieving the AudioManager service.
	 */
	public static void clearAudioManagerInlineVideos(Context context) {
		// The audio focus listeners of inline web view video players are removed by matching on
		// their class name.
		clearAudioManager(context, "android.webkit.HTML5VideoInline");
	}

	/**
	 * Removes all HTML5VideoFullScreen audio focus listeners from the AudioManager.
	 * 
	 * @param context Context to use for retrieving the AudioManager service.
	 */
	public static void clearAudioManagerFullscreenVideos(Context context) {
		clearAudioManager(context, "android.webkit.HTML5VideoFullScreen");
	}

	/**
	 * Removes all audio focus listeners with class name className from the AudioManager.
	 * 
	 * @param context Context to use for retrieving the AudioManager service.
	 * @param className Class name to remove from the audio manager listeners.
	 */
	public static void clearAudioManager(Context context, String className) {
		// A private AudioManager field; if it is missing or has another type, the catch below
		// makes this a no-op.
		final String FieldName = "mAudioFocusIdListenerMap";
		
		try {
			Field listenerMapField = AudioManager.class.getDeclaredField(FieldName);
			listenerMapField.setAccessible(true);
			
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> listenerMap = (HashMap<String, Object>)listenerMapField.get(am);
			
			if (listenerMap == null) {
				// No audio focus
				return;
			}
			
			Iterator<Map.Entry<String, Object>> i = listenerMap.entrySet().iterator();
			while (i.hasNext()) {
				Object obj = i.next().getValue();
				if (obj != null) {
					Class<?> cls = obj.getClass();
					// The exact runtime class name must match, so subclasses are not removed.
					// Removing through the iterator avoids ConcurrentModificationException.
					if (cls.getName().equals(className)) {
						i.remove();
					}
				}
			}
		} catch (Exception e) {
			// We can safely skip this as it's just an audio manager, but it should not
			// happen as long as the names of the components do not change.
		}
	}
	
	/**
	 * Reflection to set the View's mListenerInfo attribute to a new empty ListenerInfo object.
	 * 
	 */
	public static void clearViewListenerInfo(View view) {
		// Replaces the view's listener holder with an empty one, which drops all registered
		// listeners at once.
		final String ListenerInfoClassName = "android.view.View$ListenerInfo";
		final String ListenerInfoFieldName = "mListenerInfo";
		
		Field listenerInfoField = null;
		Constructor<?> listenerInfoConstructor = null;
		
		Class<?> cls;
		
		try {
			listenerInfoField = View.class.getDeclaredField(ListenerInfoFieldName);
			listenerInfoField.setAccessible(true);
			
			cls = Class.forName(ListenerInfoClassName);
			listenerInfoConstructor = cls.getDeclaredConstructor(); 
			listenerInfoConstructor.setAccessible(true);

			// cls is never null here, because Class.forName throws instead of returning null.
			if (cls != null) {
				listenerInfoField.set(view, listenerInfoConstructor.newInstance());
			}		
		} catch (Exception e) {
			// Quietly fail, as nothing bad is going to happen if we do not set
			// the mListenerInfo attribute
		}
		finally {
			// Accessibility is reset even when a step above threw.
			if (listenerInfoField != null) {
				listenerInfoField.setAccessible(false);
			}
			
			if (listenerInfoConstructor != null ) {
				listenerInfoConstructor.setAccessible(false);
			}
		}
	}
}
