package com.bridatra.touiteur.touits;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

/**
 * Format the application name from the client which tweeted the message, or the
 * recipient of a private message, so you can use it in your views.
 *
 */
public class AppNameFormatter {

	/**
	 * Internal array used to style the displayed application name
	 */
	private final CharacterStyle[][] styles;

	/**
	 * Instantiate an {@link AppNameFormatter} have your application name formatted differently.
	 * @param color how the application name should be colored
	 */
	public AppNameFormatter(int color) {
		// Index 0 styles the surrounding text and index 1 the app or recipient name; both share
		// the given color.
		FontManager.FontFamily[] font = new FontManager.FontFamily[] { FontManager.FontFamily.robotoLight, FontManager.FontFamily.roboto };
		this.styles = new CharacterStyle[2][];
		// style of the surrounding text
		this.styles[0] = new CharacterStyle[] {
				new ForegroundColorSpan(color),
				new TouitNameFormatter.TypefaceSpan(font[0]) };
		// style of the application or recipient name
		this.styles[1] = new CharacterStyle[] {
				new ForegroundColorSpan(color),
				new TouitNameFormatter.TypefaceSpan(font[1]) };
	}

	/**
	 * Get the formatted application name from the given {@link TouitTweet}
	 * @param touitByApp a {@link TouitTweet} we want to get the application name
	 * @return a formatted string that you can display, empty if there is no name to display
	 */
	public Spannable getFormattedText(TouitTweet touitByApp) {
		final String appName;
		final String displayed;

		// Public tweets show the client application, private messages show the recipient's user
		// name.
		if (!touitByApp.isPrivate()) {
			appName = touitByApp.getAppSource();
			displayed = Touiteur.appContext.getString(R.string.from_client, appName);
		} else {
			appName = touitByApp.getDMRecipient().getUserName();
			displayed = Touiteur.appContext.getString(R.string.to_user, appName);
		}

		final Spannable toDisplay;
		// The check happens after the template is built, so a null name still goes into getString
		// before being rejected here.
		if (TextUtils.isEmpty(appName)) {
			return new SpannableString("");
		}
		toDisplay = new SpannableString(displayed);
		// First occurrence of the name in the formatted string decides where the name style
		// starts.
		final int appIndex = toDisplay.toString().indexOf(appName);
		if (appIndex > 0) {
			applySpans(toDisplay, this.styles[0], 0, appIndex);
		}
		applySpans(toDisplay, this.styles[1], appIndex, appIndex + appName.length());
		if (appIndex + appName.length() < toDisplay.length()) {
			applySpans(toDisplay, this.styles[0], appIndex + appName.length(), toDisplay.length());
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
		// The same span objects are reused on each call; setting a span already attached to this
		// Spannable moves it, so a range applied later replaces an earlier one of the same style.
		for (int i = 0; i < styles.length; i++) {
			spanned.setSpan(styles[i], startIndex, endIndex, 0);
		}
	}

}
