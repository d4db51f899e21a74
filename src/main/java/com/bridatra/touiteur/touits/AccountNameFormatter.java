package com.bridatra.touiteur.touits;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

/**
 * Format the name of the account that received a touit so you can use it
 * in your views.
 * 
 */
public class AccountNameFormatter {

	/**
	 * Internal array used to style the displayed account name
	 */
	private final CharacterStyle[] style;

	/**
	 * Instantiate an {@link AccountNameFormatter} have your account name
	 * formatted differently.
	 * 
	 * @param fonts
	 *            the font of the surrounding text and the font of the account
	 *            name, can be null to use the default fonts
	 */
	public AccountNameFormatter(FontManager.FontFamily[] fonts) {
		// The array is expected to hold at least two fonts: index 0 for the surrounding text,
		// index 1 for the account name.
		if (fonts == null) {
			fonts = new FontManager.FontFamily[] { FontManager.FontFamily.robotoLight, FontManager.FontFamily.robotoSlab };
		}
		this.style = new CharacterStyle[2];
		this.style[0] = new TouitNameFormatter.TypefaceSpan(fonts[0]);
		this.style[1] = new TouitNameFormatter.TypefaceSpan(fonts[1]);
	}

	/**
	 * Get the formatted receiving account name from the given {@link TimeStampedTouit}
	 * @param touitByAccount a {@link TimeStampedTouit} we want to get the receiving account name
	 * @return a formatted string that you can display, empty if the account has no user name
	 */
	public Spannable getFormattedText(TimeStampedTouit<?> touitByAccount) {
		final String accountName = touitByAccount.getReceiverAccount().getUserName();
		// An empty or null user name yields an empty Spannable instead of a formatted sentence.
		if (TextUtils.isEmpty(accountName)) {
			return new SpannableString("");
		}
		final String displayed = Touiteur.appContext.getString(R.string.context_account, accountName);
		final Spannable toDisplay = new SpannableString(displayed);
		// Finds the first occurrence of the name, so if the template text itself contains the
		// name, the span lands there.
		final int appIndex = toDisplay.toString().indexOf(accountName);
		// Text before the name gets the surrounding style only when some exists; a span over zero
		// characters is skipped.
		if (appIndex > 0) {
			applySpan(toDisplay, this.style[0], 0, appIndex);
		}
		applySpan(toDisplay, this.style[1], appIndex, appIndex + accountName.length());
		// Styles any trailing template text after the name, e.g. name at 5 with length 4 in a
		// 12-char string styles 9 to 12.
		if (appIndex + accountName.length() < toDisplay.length()) {
			applySpan(toDisplay, this.style[0], appIndex + accountName.length(), toDisplay.length());
		}
		return toDisplay;
	}

	/**
	 * Apply a style on a portion of the given {@link Spannable}
	 * @param toDisplay the {@link Spannable} to style
	 * @param style the style to apply to the {@link Spannable}
	 * @param startIndex start of the {@link Spannable} to apply the style to
	 * @param endIndex end of the {@link Spannable} to apply the style to
	 */
	private static void applySpan(Spannable toDisplay, CharacterStyle style, int startIndex, int endIndex) {
		toDisplay.setSpan(style, startIndex, endIndex, 0);
	}


}
