/*
 * Builds text styling for a profile header from the user's profile colors. When those colors are
 * turned off or unset, it uses the theme settings instead. The constructor resolves the colors
 * once and prepares two span sets. One is a bold, 16dp, brightened set for the numeric value and
 * the other a normal 12dp set for the label. buildHeaderText applies the spans to a localized
 * title, and the apply methods color TextViews from the resolved link color or from fixed
 * resources.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.bridatra.socialapi.ProfileColors;
import com.bridatra.touiteur.touits.ViewTouitSettings;

public final class ProfileTextStyle {

	private final Context context;
	/**
	 * Row 0 styles the header value and row 1 the title below it, and the same span objects are
	 * set again on every built text.
	 */
	private final CharacterStyle[][] spanStyles;
	private final int linkColor;
	final int accentColor;

	ProfileTextStyle(Context context, ViewTouitSettings settings, ProfileColors colors) {
		this.context = context;
		// Zero means unset: colors stay 0 when the user-colors preference is off, and a profile
		// color that is 0 also falls back to the settings.
		int bgColor = 0;
		int textColor = 0;
		int linkColor = 0;
		int accentColor = 0;
		if (UserPreferences.getInstance().getBoolean(UserPreferences.useUserColors)) {
			bgColor = colors.getProfileBackgroundColor();
			textColor = colors.getProfileTextColor();
			linkColor = colors.getProfileLinkColor();
			// The accent also takes the profile link color, but its fallback is the theme color
			// rather than a readable link color.
			accentColor = colors.getProfileLinkColor();
		}
		if (bgColor==0) {
			// background color fallback to theme
			bgColor = settings.themeColor;
		}
		if (textColor==0) {
			// text color fallback to main readable color
			textColor = settings.colorFor(ViewTouitSettings.ColorRole.Text, bgColor);
		}
		if (linkColor==0) {
			// link color to fallback
			linkColor = settings.colorFor(ViewTouitSettings.ColorRole.Link, bgColor);
		}
		if (accentColor==0){
			accentColor = settings.themeColor;
		}
		this.linkColor = linkColor;
		this.accentColor = accentColor;

		spanStyles = new CharacterStyle[][] {
				{new StyleSpan(Typeface.BOLD), new AbsoluteSizeSpan(16, true), new ForegroundColorSpan(AppUtils.brighten(textColor, 40))},
				{new StyleSpan(Typeface.NORMAL), new AbsoluteSizeSpan(12, true), new ForegroundColorSpan(textColor)}
		};
	}

	/**
	 * The title marks where the number goes with a line break before the first placeholder. For
	 * value 42 and title "Followers\n%1$s", the text becomes "42\nFOLLOWERS" with headerEnd 2, so
	 * "42" is large and bold and the rest is small.
	 */
	public Spannable buildHeaderText(int titleId, int headerValue) {
		String title = context.getString(titleId);
		int breakindex = title.indexOf("\n%1$s");
		SpannableStringBuilder builder;
		int headerEnd = 0;
		if (breakindex>=0) {
			builder = new SpannableStringBuilder();
			builder.append(String.valueOf(headerValue));
			headerEnd = builder.length();
			builder.append('\n');
			builder.append(StringUtils.stringToUppercase(title.substring(0, breakindex)));
		} else {
			// Without the marker, headerEnd stays 0 and the header spans cover an empty range. The
			// whole uppercased title then gets the small style, and the value is not shown.
			builder = new SpannableStringBuilder(StringUtils.stringToUppercase(title));
		}

		for (CharacterStyle style : spanStyles[0]) {
			builder.setSpan(style, 0, headerEnd, 0);
		}
		for (CharacterStyle style : spanStyles[1]) {
			builder.setSpan(style, headerEnd, builder.length(), 0);
		}
		return builder;
	}

	public void applyInverseStyle(TextView view) {
		view.setTextColor(context.getResources().getColor(android.R.color.white));
		// The link color goes through ensureReadable here, while applyProfileStyle uses it as-is
		// for the text color.
		view.setLinkTextColor(AppUtils.ensureReadable(linkColor));
		view.setShadowLayer(1f, 1f, 1f, AppUtils.colorDark);
	}

	public void applyDefaultStyle(TextView view) {
		view.setTextColor(context.getResources().getColor(R.color.plume_text_lightgray));
		view.setLinkTextColor(context.getResources().getColor(R.color.plume_textname_blue));
		view.setBackgroundResource(R.color.plume_flymenu_bg);
	}

	public void applyProfileStyle(TextView view) {
		view.setTextColor(linkColor);
		// The shadow color is computed from the link color by complementaryColor.
		view.setShadowLayer(1f, 1f, 1f, complementaryColor(linkColor));
	}


	private static int complementaryColor(int color) {
		// Alpha is kept apart and restored on the result, so the input's alpha is preserved.
		int alpha = 0xFF000000 & color;
		int colorc = 0x00FFFFFF & color;
		float[] hsv = new float[3];
		Color.colorToHSV(colorc, hsv);
		// The hue is remapped by ranges, e.g. 100 becomes 260 and 170 becomes 10; the value step
		// below then adjusts brightness.
		if (Float.compare(hsv[0], 200) > 0) {
			hsv[0] = 360 - hsv[0];
		} else if (Float.compare(hsv[0], 160) < 0) {
			hsv[0] = 360 - hsv[0];
		} else if (Float.compare(hsv[0], 180) < 0) {
			hsv[0] = 180 - hsv[0];
		} else {
			// Hues from 180 to 200 shift down by 180, so 190 becomes 10.
			hsv[0] = hsv[0] - 180;
		}
		// Brightness far from the middle is mirrored, so 0.8 becomes 0.2 and 0.3 becomes 0.7,
		// while values from 0.4 to 0.6 become 0, which is black.
		if (Float.compare(hsv[2], 0.6f) > 0) {
			hsv[2] = 1 - hsv[2];
		} else if (Float.compare(hsv[2], 0.4f) < 0) {
			hsv[2] = 1 - hsv[2];
		} else if (Float.compare(hsv[2], 0.5f) < 0) {
			hsv[2] = 0;
		} else {
			hsv[2] = 0;
		}

		return (Color.HSVToColor(hsv) & 0x00FFFFFF) | alpha;
	}
}
