package com.bridatra.touiteur;

/**
 * The colour of the names in the touits (NameDisplayColor), edited from the settings.
 */
public class TouiteurNameColorSetting extends TouiteurColorSetting {

	/**
	 * The setting this screen edits; its stored default is an empty string.
	 */
	@Override
	protected UserPreferences getSettingName() {
		return UserPreferences.NameDisplayColor;
	}
}
