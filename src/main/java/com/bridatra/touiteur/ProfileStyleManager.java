/*
 * Builds text styling for a profile screen from the user's profile colors when the useUserColors
 * preference is on, and falls back to the view settings for any color left at 0. The constructor
 * resolves the colors once and prebuilds two span sets, one for a count line and one for a label,
 * which formatButtonString applies to a string resource. The remaining methods push text, link,
 * background and shadow colors onto TextViews.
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

import com.bridatra.socialapi.UserColors;
import com.bridatra.touiteur.touits.ViewTouitSettings;

public class ProfileStyleManager {

	private final Context context;
	private final CharacterStyle[][] styles;
	/**
	 * linkColor drives setLightTextShadow and setLightLinkShadow; fillColor is only exposed
	 * through getFillColor.
	 */
	private final int linkColor, fillColor;

	ProfileStyleManager(Context ctx, ViewTouitSettings settings, UserColors colors) {
		this.context = ctx;
		int bkgColor = 0;
		int txtColor = 0;
		int lnkColor = 0;
		int fllColor = 0;
		if (UserPreferences.getInstance().getBoolean(UserPreferences.useUserColors)) {
			bkgColor = colors.getProfileBackgroundColor();
			txtColor = colors.getProfileTextColor();
			lnkColor = colors.getProfileLinkColor();
			fllColor = colors.getProfileLinkColor();
		}
		// A value of 0 counts as unset, so each color missing from the profile, or all of them
		// when the preference is off, falls back to the settings; the text and link fallbacks are
		// derived from the resolved background.
		if (bkgColor == 0) bkgColor = settings.backgroundColor;
		if (txtColor == 0) txtColor = settings.styleForColor(ViewTouitSettings.ColorRole.Text, bkgColor);
		if (lnkColor == 0) lnkColor = settings.styleForColor(ViewTouitSettings.ColorRole.Link, bkgColor);
		if (fllColor == 0) fllColor = settings.backgroundColor;

		this.linkColor = lnkColor;
		this.fillColor = fllColor;

		// Row 0 styles the count (bold, 16dp, txtColor passed through generateLighterColor with
		// 40) and row 1 the label (normal, 12dp, txtColor); the true flag makes the sizes
		// device-independent.
		styles = new CharacterStyle[2][3];
		styles[0][0] = new StyleSpan(Typeface.BOLD);
		styles[0][1] = new AbsoluteSizeSpan((int) 16, true);
		styles[0][2] = new ForegroundColorSpan(TouiteurUtils.generateLighterColor(txtColor, 40));

		styles[1][0] = new StyleSpan(Typeface.NORMAL);
		styles[1][1] = new AbsoluteSizeSpan(12, true);
		styles[1][2] = new ForegroundColorSpan(txtColor);
	}

	public Spannable formatButtonString(int rstring, int len) {
		String net = context.getString(rstring);

		// The resource is expected to end its label with "\n%1$s". For "Followers\n%1$s" and len
		// 42 the result is "42\nFOLLOWERS", with idx 2, so row 0 covers 0..2 and row 1 covers
		// 2..12.
		int index = net.indexOf("\n%1$s");
		SpannableStringBuilder sb;
		int idx=0;
		if (index >= 0) {
			sb = new SpannableStringBuilder();
			sb.append(String.valueOf(len));
			idx = sb.length();
			sb.append('\n');
			sb.append(StringUtils.stringToUppercase(net.substring(0, index)));
		} else {
			// With no marker idx stays 0, so row 0 spans an empty range and the whole uppercased
			// string takes the label style.
			sb = new SpannableStringBuilder(StringUtils.stringToUppercase(net));
		}
		for (CharacterStyle style : styles[0]) {
			sb.setSpan(style, 0, idx, 0);
		}
		for (CharacterStyle style : styles[1]) {
			sb.setSpan(style, idx, sb.length(), 0);
		}

		return sb;
	}

	public void setLightTextShadow(TextView textView) {
		textView.setTextColor(context.getResources().getColor(android.R.color.white));
		// Text is forced to white while links keep the resolved link color, passed through
		// generateLightColorWithMin with 20.
		textView.setLinkTextColor(TouiteurUtils.generateLightColorWithMin(linkColor, 20));
		textView.setShadowLayer(1, 1, 1, AppUtils.colorDark);
	}

	public void setFilledText(TextView textView) {
		textView.setTextColor(context.getResources().getColor(R.color.plume_text_lightgray));
		textView.setLinkTextColor(context.getResources().getColor(R.color.plume_textname_blue));
		textView.setBackgroundResource(R.color.plume_flymenu_bg);
	}

	public void setLightLinkShadow(TextView textView) {
		textView.setTextColor(linkColor);
		textView.setShadowLayer(1, 1, 1, adjustLinkColor(linkColor));
	}

	// shadow color derived from the HSV components of the link color, masked with its alpha
	private int adjustLinkColor(int color) {
		// Keeps only the alpha byte of the color, with the RGB bits cleared.
		int bgNoAlpha = ~0xffffff & color;

			float[] hsvColor = new float[3];
			// XOR with the alpha byte clears it, so only the RGB part is converted to HSV.
			Color.colorToHSV(color ^ bgNoAlpha, hsvColor);
			// Hue is remapped by band: 250 gives 110, 100 gives 260, 170 gives 10, and 190 gives
			// 10.
			if (Float.compare(hsvColor[0], 200) > 0) {
				hsvColor[0] = 360.f - hsvColor[0];
			} else if (Float.compare(hsvColor[0], 160) < 0) {
				hsvColor[0] = 360.f - hsvColor[0];
			} else if (Float.compare(hsvColor[0], 180) < 0) {
				hsvColor[0] = 180.f - hsvColor[0];
			} else {
				hsvColor[0] -= 180.f;
			}

			if (Float.compare(hsvColor[2], .6f) > 0) {
				hsvColor[0] = 1.f - hsvColor[2];
			} else if (Float.compare(hsvColor[2], .4f) < 0) {
				hsvColor[0] = 1.f - hsvColor[2];
			} else if (Float.compare(hsvColor[2], .5f) < 0) {
				hsvColor[0] = 0.f;
			} else {
				hsvColor[0] = 0.f;
			}

			return bgNoAlpha & Color.HSVToColor(hsvColor);
	}
	
	public int getFillColor() {
        return fillColor;
	}

}
