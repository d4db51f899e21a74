package com.bridatra.touiteur.touits;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.log.TouiteurLog;

/**
 * Format the retweeter name from a {@link TouitTweet} so you can display it in your views
 * The resulting output depends on the {@link UserPreferences.RetweetDisplayMode} choosen.
 *
 */
public class RetweetNameFormatter {

	/**
	 * Internal array used to style the displayed retweeter name
	 */
	private final CharacterStyle[][] styles;
	/**
	 * How we want to display the retweeter names
	 */
	private final UserPreferences.RetweetDisplayMode displayMode;

	/**
	 * Instantiate a {@link RetweetNameFormatter} have your retweet names formatted differently.
	 * if you use this formatter with another displayType, then it uses the display name with the retweet prefix.
	 * @param displayType how should the retweets names be displayed (see {@link UserPreferences.RetweetDisplayMode} for the different possible values)
	 * @param color how the retweeter name should be colored
	 */
	public RetweetNameFormatter(UserPreferences.RetweetDisplayMode displayType, int color) {
		this.displayMode = displayType;
		this.styles = new CharacterStyle[2][];

		// Always null, so it fills the first slot of each style array and applySpans skips it.
		final CharacterStyle retweetname = null;

		FontManager.FontFamily[] font = new FontManager.FontFamily[] { FontManager.FontFamily.robotoLight, FontManager.FontFamily.robotoSlab };
		// style of the surrounding text
		this.styles[0] = new CharacterStyle[] {
				retweetname,
				new TouitNameFormatter.TypefaceSpan(font[0]),
				new StyleSpan(Typeface.NORMAL) };
		// style of the retweeter name
		this.styles[1] = new CharacterStyle[] {
				retweetname,
				new TouitNameFormatter.TypefaceSpan(font[1]),
				new StyleSpan(Typeface.BOLD) };
	}

	/**
	 * Get the formatted retweeter name from the given {@link TouitTweet}
	 * The name used depends on the {@link UserPreferences.RetweetDisplayMode} selected.
	 * @param touitByProtected the context used to load the prefix text, may be null
	 * @param touitByRetweet a {@link TouitTweet} we want to get the retweeter name
	 * @return a formatted string that you can display, empty if the retweeter has no name to display
	 */
	public Spannable getFormattedText(Context touitByProtected, TouitTweet touitByRetweet) {
		final String tweeterName;
		final boolean withPrefix;

		// Modes other than the three listed fall to default: display name with the retweet prefix.
		switch (this.displayMode) {
		default:
			tweeterName = touitByRetweet.getRetweeter().getDisplayName();
			withPrefix = true;
			break;
		case RT_REALNAME:
			tweeterName = touitByRetweet.getRetweeter().getDisplayName();
			withPrefix = false;
			break;
		case RT_AT_SCREENNAME:
			tweeterName = touitByRetweet.getRetweeter().getUserName();
			withPrefix = false;
			break;
		case RETWEET_AT_SCREENNAME:
			tweeterName = touitByRetweet.getRetweeter().getUserName();
			withPrefix = true;
		}

		final Spannable toDisplay;
		if (TextUtils.isEmpty(tweeterName)) {
			return new SpannableString("");
		}
		if (withPrefix) {
			final Context context = (touitByProtected != null) ? touitByProtected : Touiteur.appContext;
			// The leading space is part of the text, so the name is never at index 0 and the
			// surrounding style always covers at least that space.
			toDisplay = new SpannableString(" " + context.getString(R.string.retweet_from, tweeterName));
			int realnameIndex = toDisplay.toString().indexOf(tweeterName);
			// If a localized template alters the name so it is not found, the name style is
			// applied from index 0 instead of failing with a negative index.
			if (realnameIndex < 0) {
				TouiteurLog.w(RetweetNameFormatter.class, "failed to find '" + tweeterName + "' in '" + toDisplay
						+ "' with context:" + context);
				realnameIndex = 0;
			}
			if (realnameIndex > 0) {
				applySpans(toDisplay, this.styles[0], 0, realnameIndex);
			}
			applySpans(toDisplay, this.styles[1], realnameIndex, realnameIndex + tweeterName.length());
			if (realnameIndex + tweeterName.length() < toDisplay.length()) {
				applySpans(toDisplay, this.styles[0], realnameIndex + tweeterName.length(), toDisplay.length());
			}
		}
		else {
			toDisplay = new SpannableString(tweeterName);
			applySpans(toDisplay, this.styles[1], 0 , toDisplay.length());
		}
		return toDisplay;
	}

	/**
	 * Apply all the styles on a portion of the given {@link Spannable}
	 * @param spanned the {@link Spannable} to style
	 * @param styles the styles to apply to the {@link Spannable}
	 * @param startIndex start of the {@link Spannable} to apply the styles to
	 * @param endIndex end of the {@link Spannable} to apply the styles to
	 */
	private static void applySpans(Spannable spanned, CharacterStyle[] styles, int startIndex, int endIndex) {
		for (final CharacterStyle style : styles) {
			if (style==null)
				continue;
			try {
				spanned.setSpan(style, startIndex, endIndex, 0);
			} catch (IndexOutOfBoundsException e) {
				// Rethrown with the span range and text so a bad index can be traced.
				throw new RuntimeException("bad span for "+style+" in:"+spanned+" "+startIndex+"/"+endIndex+" in "+spanned, e);
			}
		}
	}


}
