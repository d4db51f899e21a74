/*
 * Lists keys for internal app settings kept in the InternalPrefs store, each with a default fixed
 * by its constructor. Flags default to a boolean, StopNotice defaults to an enum constant, and
 * keys declared without arguments default to the integer 0. One preference store is created when
 * the enum is first initialised, and its resolver maps stored names back to constants.
 */
package com.bridatra.touiteur;

import com.bridatra.preferences.FontScale;

/**
 * Keys used to store settings in internal preferences
 */
public enum InternalPrefKey implements FontScale.PreferenceKey {
    SdCardWarned(false),
    TutorialDisplayed2(false),
    @Deprecated
    NoticeFlyMenu(false),
    KnowScrollableWidget(false),
    ConfirmDeleteColumn(true),
    SendTweetLocation(true),
    /**
     * Which stop notice
     */
    StopNotice(NotifyPolicy.NEVER_NOTIFIED),
    WizardCount,
    HadAccount(false),

    /**
     * when the user swipes the expandable scroll tutorial
     */
    ExpandableScrollTutorialSwiped,
    /**
     * counter for the expandable scroll tutorial
     */
    ExpandableScrollTutorialCount;	    	

    public final static String PREFS_NAME="InternalPrefs";

    private final Object defaultValue;

	private InternalPrefKey() {
		// Boxed as Integer 0. Because getDefaultValue casts without a check, these keys have to be
		// read as integers.
		this.defaultValue = 0;
	}

	private InternalPrefKey(boolean defaultValue) {
		this.defaultValue = Boolean.valueOf(defaultValue);
	}

	private InternalPrefKey(Enum<?> defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public final String getKey() {
		return name();
	}

	@Override
	public final <T> T getDefaultValue() {
		return (T) defaultValue;
	}

	public static FontScale<InternalPrefKey> getPreferences() {
		return instance;
	}

	private static final FontScale<InternalPrefKey> instance = new FontScale<InternalPrefKey>(Touiteur.appContext, PREFS_NAME, new FontScale.KeyResolver() {
		@Override
		public final Object fromName(String key) {
			for (InternalPrefKey pref:InternalPrefKey.values()) {
				if (pref.name().equals(key)) return pref;
			}
			return null;
		}
	});
	
	public static enum NotifyPolicy implements FontScale.EnumPreferenceByName {
		NEVER_NOTIFIED,
		/**
		 * remind me later
		 */
		ASK_AGAIN_LATER,
		/**
		 * silently quit the app
		 */
		SILENT_APP_EXIT, 
		;

		@Override
		public int getValue(Enum<?> e) {
			// Values are stored as ordinals, so reordering the constants changes the meaning of
			// saved values. getEnum throws for an out-of-range index.
			return ((NotifyPolicy)e).ordinal();
		}

		@Override
		public Enum<?> getEnum(int i) {
			return NotifyPolicy.values()[i];
		}		
	}
}
