package com.bridatra.touiteur;

import com.bridatra.preferences.FontScale;

final class SizeSettings$1 implements FontScale.KeyResolver {

	@Override
	public final Object fromName(String key) {
		// Matches enum constant names exactly, case included; an unknown key gives null.
		for (SizeSettings pref : SizeSettings.values()) {
			if (pref.name().equals(key))
				return pref;
		}
		return null;
	}
}
