/*
 * Holds Twitter's server-side limits (short-link lengths, media limits, DM length, picture sizes)
 * as preference keys with built-in defaults in a store named "TwitterConfig". refreshPreferences
 * requests fresh values by passing LastConnection as the listener to
 * TwitterUtils.doAfterFirstTwitterQuery, and onTwitterFirstQuery writes the received values and
 * rebuilds the placeholder links. getTweetLength swaps each detected link for a placeholder of the
 * configured length before counting with the twitter-text parser.
 */
package com.bridatra.touiteur;

import android.graphics.Point;
import android.text.SpannableString;
import android.text.style.URLSpan;

import com.bridatra.TextFormatter;
import com.bridatra.preferences.FontScale.PreferenceKey;
import com.bridatra.preferences.FontScale.KeyResolver;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.twitter.TwitterUtils;
import com.bridatra.socialapi.twitter.TwitterUtils.FirstTwitterQueryListener;
import com.galdenix.twitter.MediaConfiguration;
import com.twitter.twittertext.TwitterTextParser;

public enum TwitterConfig implements PreferenceKey, FirstTwitterQueryListener {
	UrlLength((Object)22),
	UrlLengthHttps((Object)23),
	MediaUrlLength((Object)23),

	PhotoSizeLimit((Object)3145728),
	VideoSizeLimit((Object)(15728640)),

	VideoDurationLimit((Object)(30)),

	MaxDMLength((Object)140),

	MediaThumb((Object)new MediaSize(150, 150)),
	MediaSmall((Object)new MediaSize(480, 340)),
	MediaMedium((Object)new MediaSize(1200, 600)),
	MediaLarge((Object)new MediaSize(2048, 1024)),

	LastConnection(0L);

	private final Object defaultValue;

	private static final String PREFS_NAME = "TwitterConfig"; //$NON-NLS-1$

	private static final long DELAY_BETWEEN_CALLS = 86400000L;

	private static final FontScale<TwitterConfig> instance = new FontScale<TwitterConfig>(Touiteur.appContext, PREFS_NAME, new KeyResolver() {
		@Override
		public TwitterConfig fromName(String contentName) {
			return TwitterConfig.findByName(contentName);
		}
	});

	private TwitterConfig(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getKey() {
		return name();
	}

	/**
	 * Placeholder links as long as a shortened link: the defaults are 12+10=22 and 13+10=23
	 * characters, matching UrlLength and UrlLengthHttps. getTweetLength reads only
	 * LastConnection's copies.
	 */
	private String fakeHttpURL = "http://t.co/xxxxxxxxxx"; //$NON-NLS-1$
	private String fakeHttpsURL = "https://t.co/xxxxxxxxxx"; //$NON-NLS-1$

	public static FontScale<TwitterConfig> refreshPreferences() {
		long updated = instance.getLong(LastConnection);
		long current = System.currentTimeMillis();
		// fetch the configuration again at most once a day
		if (current > updated + DELAY_BETWEEN_CALLS || !instance.contains(LastConnection)) {
			// Also runs when LastConnection has never been stored, whatever getLong returned.
			TwitterUtils.doAfterFirstTwitterQuery(LastConnection);

			// The timestamp is stored as soon as the request is started, not when the answer
			// arrives, so further calls within the same day do not request again.
			instance.put(LastConnection, current);
		}
		return instance;
	}

	private static TwitterConfig findByName(String name) {
		for (TwitterConfig e : TwitterConfig.values()) {
			if (e.getKey().equals(name))
				return e;
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getDefaultValue() {
		return (T) this.defaultValue;
	}

	@Override
	public void onTwitterFirstQuery(MediaConfiguration data) {
		int length = data.shortUrlLength;
		instance.put(UrlLength, length);
		StringBuilder tokens = new StringBuilder("http://t.co/"); //$NON-NLS-1$
		for (int i = 12; i < length; i++)
			tokens.append("x"); //$NON-NLS-1$
		fakeHttpURL = tokens.toString();

		length = data.shortUrlLengthHttps;
		instance.put(UrlLengthHttps, length);
		tokens = new StringBuilder("https://t.co/"); //$NON-NLS-1$
		// Same for https, whose prefix is 13 characters.
		for (int i = 13; i < length; i++)
			tokens.append("x"); //$NON-NLS-1$

		fakeHttpsURL = tokens.toString();
		instance.put(MediaUrlLength, data.charactersReservedPerMedia);

		instance.put(PhotoSizeLimit, data.photoSizeLimit);

		instance.put(MaxDMLength, data.dmTextCharacterLimit);

		// Each picture size is stored as received or, when the answer lacks it, removed, so no
		// size from an earlier answer is kept.
		final androidx.collection.SimpleArrayMap<String, Point> imagesSizes = data.photoSizes;
		if (imagesSizes.containsKey("thumb")) { //$NON-NLS-1$
			instance.put(MediaThumb, new MediaSize(imagesSizes.get("thumb"))); //$NON-NLS-1$
		} else {
			instance.remove(MediaThumb);
		}
		if (imagesSizes.containsKey("small")) { //$NON-NLS-1$
			instance.put(MediaSmall, new MediaSize(imagesSizes.get("small"))); //$NON-NLS-1$
		} else {
			instance.remove(MediaSmall);
		}
		if (imagesSizes.containsKey("medium")) { //$NON-NLS-1$
			instance.put(MediaMedium, new MediaSize(imagesSizes.get("medium"))); //$NON-NLS-1$
		} else {
			instance.remove(MediaMedium);
		}
		if (imagesSizes.containsKey("large")) { //$NON-NLS-1$
			instance.put(MediaLarge, new MediaSize(imagesSizes.get("large"))); //$NON-NLS-1$
		} else {
			instance.remove(MediaLarge);
		}
	}

	/**
	 * Width and height of a picture size Twitter serves; stored as "WIDTHxHEIGHT".
	 */
	public static final class MediaSize {
		public final int width;
		public final int height;

		public MediaSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public MediaSize(Point size) {
			this(size.x, size.y);
		}

		@Override
		public String toString() {
			return width + "x" + height; //$NON-NLS-1$
		}
	}

	/**
	 * The stored size of MediaThumb, MediaSmall, MediaMedium or MediaLarge, else its default.
	 */
	public static MediaSize getMediaSize(TwitterConfig key) {
		// refreshPreferences may start a new request, but the value read here is whatever is
		// stored at this moment.
		String value = refreshPreferences().getString(key);
		// Splits at the first 'x': "1200x600" gives 1200 and 600.
		int separator = value.indexOf('x');
		return new MediaSize(Integer.parseInt(value.substring(0, separator)), Integer.parseInt(value.substring(separator + 1)));
	}

	public static String removeMediaLinks(String text) {
		// Only when media is hosted on Twitter are the placeholder picture links stripped,
		// followed by one trailing line separator if the text then ends with one.
		final UserPreferences.MediaHostMode imageService = (UserPreferences.MediaHostMode) UserPreferences.getInstance().getValue(UserPreferences.MediaHost);
		if (imageService == UserPreferences.MediaHostMode.Twitter) {
			text = text.replaceAll("https://pic.twitter.com/xxxxxxxx", "").replaceAll("https://pic.twitter.com/vvvvvvvv", ""); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$  //$NON-NLS-5$
			if (text.endsWith(System.lineSeparator()))
				text = text.substring(0, text.lastIndexOf(System.getProperty("line.separator"))); //$NON-NLS-1$
		}
		return text;
	}

	public static int getTweetLength(String text) {
		// Only what TextFormatter.linkify marks as a URL span counts as a link.
		SpannableString spannable = new SpannableString(text);
		TextFormatter.linkify(spannable);
		URLSpan spans[] = spannable.getSpans(0, spannable.length(), URLSpan.class);
		if (spans.length != 0) {
			// The daily refresh is only triggered when the text contains a link.
			refreshPreferences();
			// links are counted with the length of a shortened t.co link
			for (int i = 0; i < spans.length; i++) {
				// String.replace swaps every occurrence, so a link written twice is replaced in
				// both places; an https link of any length then counts as the 23-character https
				// placeholder by default.
				String url = spans[i].getURL();
				if (url.startsWith("https")) //$NON-NLS-1$
					text = text.replace(url, LastConnection.fakeHttpsURL);
				else if (url.startsWith("http")) //$NON-NLS-1$
					text = text.replace(url, LastConnection.fakeHttpURL);
			}
		}

		return TwitterTextParser.parseTweet(text).weightedLength;
	}
}
