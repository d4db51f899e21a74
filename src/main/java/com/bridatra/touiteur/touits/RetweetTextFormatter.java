/*
 * Turns a retweet's retweeter into a styled Spannable label, following the chosen
 * RetweetDisplayMode. format picks the display name or the user name and decides whether to wrap
 * it in the localized retweet_from text. applyStyles then lays the slab bold style over the name
 * and the light normal style over the surrounding words. The span objects are created once per
 * formatter and reused by every format call.
 */
package com.bridatra.touiteur.touits;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;

public class RetweetTextFormatter {

    /**
     * Row 0 styles the text around the name and row 1 the name itself. Index 0 of each row is null
     * and skipped by applyStyles.
     */
    private final CharacterStyle styles[][];
    private final UserPreferences.RetweetDisplayMode displayMode;

    public RetweetTextFormatter(UserPreferences.RetweetDisplayMode displayMode) {
        this.displayMode = displayMode;

        this.styles = new CharacterStyle[2][3];
        this.styles[0][0] = null;
        this.styles[0][1] = new TouitNameFormatter.TypefaceSpan(FontManager.FontFamily.robotoLight);
        this.styles[0][2] = new StyleSpan(Typeface.NORMAL);
        this.styles[1][0] = null;
        this.styles[1][1] = new TouitNameFormatter.TypefaceSpan(FontManager.FontFamily.robotoSlab);
        this.styles[1][2] = new StyleSpan(Typeface.BOLD);

    }

    public final Spannable format(Context context, final TouitTweet touit) {
        // get retweeter name
        boolean displayFrom = true;
        boolean useRealname = true;
        // RT_AT_SCREENNAME and RT_REALNAME show the bare name without the surrounding text.
        // RT_AT_SCREENNAME and RETWEET_AT_SCREENNAME use the user name rather than the display
        // name. Any other mode keeps both defaults: surrounding text plus display name.
        switch (this.displayMode) {
            case RT_AT_SCREENNAME:
                displayFrom = false;
                useRealname = false;
                break;
            case RT_REALNAME:
                displayFrom = false;
                break;
            case RETWEET_AT_SCREENNAME:
                useRealname = false;
                break;
            default:
                // real name with the "retweeted by" text
                break;
        }

        final String retweeterName = useRealname ? touit.getRetweeter().getDisplayName() : touit.getRetweeter().getUserName();
        final Spannable retweetSpannable;
        // A null or empty name yields an empty, unstyled Spannable.
        if (TextUtils.isEmpty(retweeterName)) {
            retweetSpannable = new SpannableString("");
        } else if (displayFrom) {
            if (context == null) {
                // Falls back to the application context so the string resource can still be
                // resolved when no context is passed.
                context = Touiteur.appContext;
            }
            final String retweetText = " " + context.getString(R.string.retweet_from, retweeterName);
            retweetSpannable = new SpannableString(retweetText);

            final String lowerText = retweetSpannable.toString();
            // The first occurrence of the name gives the range to style. For example, if the
            // formatted text were " retweeted by Ann", start is 14 and the name ends at 17, the
            // full length.
            int start = lowerText.indexOf(retweeterName);
            if (start < 0) {
                PlumeLog.logWarning(RetweetTextFormatter.class, "failed to find '" + retweeterName + "' in '" + retweetSpannable + "' with context:" + context);
                // If the localized string does not contain the name verbatim, styling starts at 0
                // instead of at -1.
                start = 0;
            }
            if (start > 0) {
                applyStyles(retweetSpannable, styles[0], 0, start);
            }
            applyStyles(retweetSpannable, styles[1], start, start + retweeterName.length());
            // A trailing part is styled only when text remains after the name. In the example
            // above nothing follows, so this step is skipped.
            if (start + retweeterName.length() < retweetSpannable.length()) {
                applyStyles(retweetSpannable, styles[0], start + retweeterName.length(), retweetSpannable.length());
            }
        } else {
            // Bare-name modes style the whole string with the name style.
            retweetSpannable = new SpannableString(retweeterName);

            applyStyles(retweetSpannable, styles[1], 0, retweetSpannable.length());
        }
        return retweetSpannable;
    }

    /**
     * Skips null entries and rethrows a bad range as a RuntimeException that carries the span, the
     * text and the bounds.
     */
    private static void applyStyles(Spannable formattedNames, CharacterStyle[] styles, int start, int end) {
        for (int t = 0; t < styles.length; t++) {
            if (styles[t] != null) {
                try {
                    formattedNames.setSpan(styles[t], start, end, 0);
                } catch (IndexOutOfBoundsException e) {
                    throw new RuntimeException("bad span for " + styles[t] + " in:" + formattedNames + " " + start + "/" + end + " in " + formattedNames, e);
                }
            }
        }
    }

}
