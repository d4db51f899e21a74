package com.bridatra.touiteur;

import com.bridatra.preferences.FontScale;

/**
 * The settings the user chooses, stored in the preferences file {@link #PREFS_NAME}.
 * The type of each default value is the type of the setting.
 */
public enum UserPreferences implements FontScale.PreferenceKey {
	// display
	DisplayTheme(ThemeMode.Normal),
	/**
	 * Read when the app starts; a change asks for a restart, as StreamMode2 does.
	 */
	DisplayLanguage("phone"),
	/**
	 * A string, turned into the text scale by ensureLoaded().
	 */
	FontSize("13"),
	UseSystemFont(false),
	NameDisplay(NameDisplayMode.REALNAME_USERNAME),
	NameDisplayColor(""),
	RetweetDisplay(RetweetDisplayMode.RT_REALNAME),
	LinkifyMode2(LinkifyMode.Color),
	MentionBG(MentionBackground.MentionBG_Color),
	FancyTime(true),
	HideAvatars(false),
	/**
	 * Boolean settings store true or false, matching the type of their default.
	 */
	useUserColors(true),
	useAutoExpand(false),
	ShowPreview(true),
	ExtendedPreviewImages(true),
	showGeoLocation(true),
	showMentions(true),
	showMuteMentions(false),
	RestorePosition(true),
	PullRefresh(true),
	HideEmptyPull(false),
	useVolumeScroll(false),
	OpenToTweet(false),
	// browsing
	InternalBrowser(true),
	ExternalBrowserTab(false),
	// composing
	SendOnEnter(false),
	SendLocation(false),
	replyAll(true),
	RTMode("default"),
	TweetShortener(ShortenerMode.Twitlonger),
	URLShortener("bitly"),
	BitlyName(""),
	BitlyKey(""),
	GoogleAccount(""),
	MediaHost(MediaHostMode.Twitter),
	VideoHost(MediaHostMode.Twitter),
	ResizeOnNetwork(NetworkResizeMode.Cell3G),
	ResizeOnMobileOption(MobileResizeMode.Small),
	LastTweetText(""),
	/**
	 * Timestamps are stored as text, "0" when none is set.
	 */
	LastTweetTimestamp("0"),
	LastDMText(""),
	LastDMTimestamp("0"),
	// streaming and server
	StreamMode2(StreamingMode.WhenRunning),
	SearchRetweets(true),
	RestServer(""),
	// notifications
	EnableNotifications(true),
	EnableNotificationsForTweets(false),
	EnableNotificationsForMentions(true),
	EnableNotificationsForDMs(true),
	EnableNotificationsLED(true),
	EnableNotificationsVibrate(true),
	GroupNotifications(true),
	/**
	 * Stored as text; the default is "15".
	 */
	NotificationDelay("15"),
	NotificationSound("default"),
	NotificationRingtone(""),
	NotificationVibratePattern(""),
	NotificationLedColor("green"),
	AllowEasterRing(true),
	// widgets and sharing
	WidgetToast(true),
	downloadAvatarsWidgets(true),
	ShareShowPlume(true),
	SendUsageStats(true),
	;

	public enum ThemeMode implements FontScale.EnumPreferenceByName {
		Normal,
		Light,
		Dark,
	}

	public enum NameDisplayMode implements FontScale.EnumPreferenceByName {
		REALNAME_USERNAME,
		AT_USERNAME,
		AT_USERNAME_REALNAME,
		AT_USERNAME_CLIENT,
	}

	public enum RetweetDisplayMode implements FontScale.EnumPreferenceByName {
		RT_REALNAME,
		RT_AT_SCREENNAME,
		RETWEET_AT_SCREENNAME,
	}

	public enum LinkifyMode implements FontScale.EnumPreferenceByName {
		None,
		Underline,
		Color,
		ColorUnderline,
	}

	public enum MentionBackground implements FontScale.EnumPreferenceByName {
		MentionBG_None,
		MentionBG_Color,
	}

	public enum ShortenerMode implements FontScale.EnumPreferenceByName {
		Twitlonger("TwitLonger"),
		TMI_Me("TMI.me"),
		;

		private final String name;

		ShortenerMode(String name) {
			this.name = name;
		}

		/**
		 * @return the name of the service shown to the user
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * The shortener used when the setting is reset.
	 */
	public static final ShortenerMode defaultShortener = ShortenerMode.Twitlonger;

	public enum MediaHostMode implements FontScale.EnumPreferenceByName {
		Twitter,
		Mobyto,
	}

	/**
	 * Compared by order: a mode resizes the pictures sent on its network and on every slower one.
	 */
	public enum NetworkResizeMode implements FontScale.EnumPreferenceByName {
		Never,
		Edge,
		Cell3G,
		Cell4G,
		Wimax,
		Wifi,
		Always,
	}

	public enum MobileResizeMode implements FontScale.EnumPreferenceByName {
		Never,
		Small,
	}

	public enum StreamingMode implements FontScale.EnumPreferenceByName {
		Always,
		WhenRunning,
		Never,
	}

	/**
	 * The file of the settings, as the backup and the widgets name it.
	 */
	public static final String PREFS_NAME = "TouiteurPrefs_v1";

	public final Object defaultValue;

	UserPreferences(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getKey() {
		return name();
	}

	public String getStorageName() {
		return name();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getDefaultValue() {
		return (T) defaultValue;
	}

	public Object defaultValue() {
		return defaultValue;
	}

	private static FontScale<UserPreferences> instance;

	/**
	 * The settings store, made on first use from the application context.
	 */
	public static synchronized FontScale<UserPreferences> getInstance() {
		if (instance == null) {
			instance = new FontScale<UserPreferences>(Touiteur.appContext, PREFS_NAME, new FontScale.KeyResolver<UserPreferences>() {
				@Override
				public UserPreferences fromName(String name) {
					// Unknown names in the file resolve to null.
					for (UserPreferences pref : values())
						if (pref.name().equals(name))
							return pref;
					return null;
				}
			});
			// Only FontSize is watched, so the scale follows the setting while the app runs.
			instance.registerListener(new FontScale.PreferenceChangeListener() {
				@Override
				public <K extends FontScale.PreferenceKey> void onPreferenceChanged(FontScale<K> preferences, K key) {
					if (key == FontSize) ensureLoaded();
				}
			}, java.util.Collections.singletonList(FontSize));
			// Runs after instance is set, so the getInstance() call inside it returns this store
			// and does not build another.
			ensureLoaded();
		}
		return instance;
	}

	/**
	 * Reads the text size setting into {@link FontScale#getScale()}: the size 13 is the scale 1, as
	 * the touit views read it.
	 */
	public static void ensureLoaded() {
		float scale;
		try {
			// The scale is (2 + size) / 15, so a size of 13 gives 1 and a size of 10 gives 0.8.
			scale = (2.0f + Float.parseFloat(getInstance().getString(FontSize))) / 15.0f;
		} catch (NumberFormatException e) {
			// Text that does not parse falls back to the normal scale.
			scale = 1.0f;
		}
		FontScale.setScale(scale);
	}
}
