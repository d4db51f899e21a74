/*
 * Declares the keys and defaults of an internal settings store named "HiddenPrefs", held by one
 * shared FontScale instance. Each constant's name() is its stored key, and the resolver maps a
 * stored name back to its constant through findByName, so renaming a constant detaches it from
 * values saved under the old name.
 */
package com.bridatra.touiteur;

import com.bridatra.preferences.FontScale.PreferenceKey;
import com.bridatra.preferences.FontScale.KeyResolver;
import com.bridatra.preferences.FontScale;

public enum InvisiblePreferences implements PreferenceKey {
	/**
	 * The literal's type fixes the default's boxed type: 0L gives a Long, 0 or -1 an Integer and
	 * false a Boolean, so readers must ask for that type.
	 */
	LastWidgetUpdate((Object)0L),
	LastAnalyticsStats((Object)0L),
	senderAccount((Object)null),
	senderAccountFb((Object)null),
	ColorClipboardInt(-1),
	ForceAPIv11((Object)false),
	ImagePreviewHint((Object)0),
	UsedAppActivity(false),
	UsedWidget((Object)false),
	StringAPiRateSeconds((Object)null),
	StringAPiRateMinutes((Object)null),
	StringAPiRateOther((Object)null),
	InterstitialData((Object)null),
	LastInterstitialQuery((Object)0L),
	ResetAvatars(false),
	ShownDMStreaming(false),
	Show_Ads(true),
	LastMuteSync(0L),
	AdmarvelPos(0),
	VervePos(1),
	AdMobPosition(2),
	AdMediationType(0),
	StartScreenADs((Object)true),
	StartScreenADTime((Object)3000L),
	StartScreeADSleep((Object)2160000L),

	AdsPermissionShowDate(0L),

	DontShowDMAttachWarning(false),

	NextGeoTagPermissionsAsk(0L),
	CurrentGeoTagPermissionsInterval(-1),

	IsFirstRESTForFirstAccount(false),

	CharLimit(280);

	private final Object defaultValue;

	private static final String PREFS_NAME = "HiddenPrefs";

	private static final FontScale<InvisiblePreferences> instance = new FontScale<InvisiblePreferences>(Touiteur.appContext, PREFS_NAME,
			new KeyResolver() {
				@Override
				public InvisiblePreferences fromName(String contentName) {
					return InvisiblePreferences.findByName(contentName);
				}
			});

	public static FontScale<InvisiblePreferences> getPreferences() {
		return instance;
	}

	private InvisiblePreferences(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getKey() {
		return name();
	}

	/**
	 * Linear scan over all constants; a name with no matching constant yields null.
	 */
	private static InvisiblePreferences findByName(String name) {
		for (InvisiblePreferences e : InvisiblePreferences.values()) {
			if (e.getKey().equals(name))
				return e;
		}
		return null;
	}

	/**
	 * Unchecked cast: the T the caller asks for must match the default's boxed type, or the cast
	 * fails where the result is used, e.g. reading ColorClipboardInt as a Long.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getDefaultValue() {
		return (T) this.defaultValue;
	}
}
