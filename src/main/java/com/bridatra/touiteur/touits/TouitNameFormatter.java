/*
 * Builds the styled name label of a touit in three steps. getNameParts picks one or two name
 * strings from the display mode, the touit type and the DM context. joinNames joins them on one or
 * two lines, and applyStyles lays one span row over the first part and another over the rest. The
 * display mode is read from UserPreferences once per formatter, and span objects are built in the
 * constructor and reused by each format call. The first constructor also builds reply styles for
 * direct messages; the second builds only colour and size spans, or none when no colours are
 * given.
 */
package com.bridatra.touiteur.touits;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

import java.lang.reflect.Array;

public final class TouitNameFormatter {

    /**
     * Captured when the formatter is built, so a later preference change needs a new formatter.
     */
    public final UserPreferences.NameDisplayMode nameDisplayMode = (UserPreferences.NameDisplayMode) UserPreferences.getInstance().get(UserPreferences.NameDisplay);
    /**
     * Number of name parts that may be shown. joinNames and applyStyles only handle a second part
     * when this is above 1.
     */
    private final int displayLines;
    public final CharacterStyle[][] styles;
    private final CharacterStyle[][] replyStyles;

    public TouitNameFormatter(ColorStateList[] colors, FontManager.FontFamily[] fonts) {
        displayLines = 2;
        styles = new CharacterStyle[2][3];
        // Row 0 styles the first name part in colors[0] at normal style. Row 1 styles the second
        // part in colors[1] at three-quarter size. Each row's font comes from the matching fonts
        // entry.
        styles[0][0] = new TextAppearanceSpan(null, 0, -1, colors[0], null);
        styles[0][1] = new StyleSpan(Typeface.NORMAL);
        styles[0][2] = new TypefaceSpan(fonts[0]);
        styles[1][0] = new TextAppearanceSpan(null, 0, -1, colors[1], null);
        styles[1][1] = new RelativeSizeSpan(0.75f);
        styles[1][2] = new TypefaceSpan(fonts[1]);

        // Reply rows keep full size and use fonts[0] for both parts, differing only in colour.
        replyStyles = new CharacterStyle[2][2];
        replyStyles[0][0] = new TextAppearanceSpan(null, 0, -1, colors[0], null);
        replyStyles[0][1] = new TypefaceSpan(fonts[0]);
        replyStyles[1][0] = new TextAppearanceSpan(null, 0, -1, colors[1], null);
        replyStyles[1][1] = new TypefaceSpan(fonts[0]);
    }

    public TouitNameFormatter(int[] colors, int lineCount) {
        this.displayLines = lineCount;
        // The row count for the style table is clamped to 1..2: 0 gives 1 and 3 gives 2.
        // displayLines keeps the raw value, so 0 still hides the second part in joinNames. A
        // negative count reaches Array.newInstance unchanged when colors is non-null, which throws
        // NegativeArraySizeException.
        final int lc = this.displayLines == 0 ? 1 : (this.displayLines > 2 ? 2 : this.displayLines);
        if (colors == null) {
            // Null colours disable styling, and format then returns plain text.
            styles = null;
        } else {
            styles = (CharacterStyle[][]) Array.newInstance(CharacterStyle.class, new int[]{lc, 2});
            styles[0][0] = new ForegroundColorSpan(colors[0]);
            // This null slot is skipped by applyStyleRange.
            styles[0][1] = null;
            if (lc >= 2) {
                styles[1][0] = new ForegroundColorSpan(colors[1]);
                styles[1][1] = new RelativeSizeSpan(0.75f);
            }
        }
        // applyStyles' DM branch reads replyStyles, which stays null here, so that branch needs
        // the first constructor.
        replyStyles = null;
    }

    public final Spannable format(TimeStampedTouit userTouit, boolean displayInMultipleLines, boolean isDm, boolean stylesOnOneSpan, boolean ignoreRelativeSize) {
        String[] userNames = getNameParts(userTouit, isDm);
        SpannableStringBuilder formattedNames = new SpannableStringBuilder(joinNames(userNames, displayInMultipleLines));

        if (styles != null) {
            // DM styling applies only when the caller is in a DM view and the touit really is a
            // direct message.
            applyStyles(formattedNames, userNames, isDm && userTouit.getType() == TouitTweet.TOUIT_DIRECT, stylesOnOneSpan, ignoreRelativeSize);
        }

        return formattedNames;
    }

    private String[] getNameParts(TimeStampedTouit touit, boolean isDm) {
        UserPreferences.NameDisplayMode nameDisplayMode = this.nameDisplayMode;
        // Facebook touits never use the real-name modes: any mode other than AT_USERNAME becomes
        // AT_USERNAME_CLIENT.
        if ((touit instanceof TouitFacebook) && nameDisplayMode != UserPreferences.NameDisplayMode.AT_USERNAME) {
            nameDisplayMode = UserPreferences.NameDisplayMode.AT_USERNAME_CLIENT;
        }

        final User touitUser = touit.getSender();
        // type 3: direct message
        if (touit.getType() == TouitTweet.TOUIT_DIRECT) {
            String[] userNames = new String[2];

            String prefix = "";
            User sendTo = ((TouitTweet) touit).getDMRecipient();
            User sendFrom = touitUser;
            // In a DM view, an own message swaps the pair, so the other party comes first and the
            // own name follows the "< " prefix. A received message keeps the sender first and
            // prefixes the recipient with "> ".
            if (isDm) {
                if (touit.isOurOwn()) {
                    prefix = "< ";
                    sendTo = sendFrom;
                    sendFrom = ((TouitTweet) touit).getDMRecipient();
                } else {
                    prefix = "> ";
                }
            }
            // Only REALNAME_USERNAME shows display names here; every other mode uses user names.
            // Outside a DM view, the second part is wrapped in the to_user string instead of a
            // prefix.
            if (nameDisplayMode == UserPreferences.NameDisplayMode.REALNAME_USERNAME) {
                userNames[0] = sendFrom == null ? "" : sendFrom.getDisplayName();
                userNames[1] = sendTo == null ? "" : sendTo.getDisplayName();
                if (isDm) {
                    userNames[1] = prefix + userNames[1];
                } else {
                    userNames[1] = Touiteur.appContext.getString(R.string.to_user, userNames[1]);
                }
            } else {
                userNames[0] = sendFrom == null ? "" : sendFrom.getUserName();
                userNames[1] = sendTo == null ? "" : sendTo.getUserName();
                if (isDm) {
                    userNames[1] = prefix + userNames[1];
                } else {
                    userNames[1] = Touiteur.appContext.getString(R.string.to_user, userNames[1]);
                }
            }
            // Direct messages always return two parts, even in AT_USERNAME mode.
            return userNames;
        }

        String[] userNames;
        switch (nameDisplayMode) {
            case AT_USERNAME_CLIENT:
                userNames = new String[2];
                userNames[0] = touitUser == null ? "" : touitUser.getUserName();
                // The second part is the touit's app source wrapped in from_client, even when the
                // sender is null.
                userNames[1] = Touiteur.appContext.getString(R.string.from_client, touit.getAppSource());
                break;
            case AT_USERNAME_REALNAME:
                userNames = new String[2];
                userNames[0] = touitUser == null ? "" : touitUser.getUserName();
                userNames[1] = touitUser == null ? "" : touitUser.getDisplayName();
                break;
            case AT_USERNAME:
                // A single part, so joinNames and applyStyles never handle a second line.
                userNames = new String[1];
                userNames[0] = touitUser == null ? "" : touitUser.getUserName();
                break;
            case REALNAME_USERNAME:
            // Unknown modes fall back to display name followed by user name.
            default:
                userNames = new String[2];
                userNames[0] = touitUser == null ? "" : touitUser.getDisplayName();
                userNames[1] = touitUser == null ? "" : touitUser.getUserName();
                break;
        }
        return userNames;
    }

    public final String joinNames(String[] userNames, boolean displayInMultipleLines) {
        // A null array gives an empty label, and a null first part is treated as empty.
        if (userNames == null) {
            return "";
        }

        StringBuilder formattedNames = new StringBuilder(userNames[0] == null ? "" : userNames[0]);
        if (userNames.length > 1 && displayLines > 1) {
            // The separator is added only when the first part is non-empty. Ann and ann on
            // multiple lines give Ann, a newline and ann (7 characters), while an empty first part
            // gives just ann.
            if (formattedNames.length() != 0) {
                formattedNames.append(displayInMultipleLines ? '\n' : ' ');
            }
            formattedNames.append(userNames[1]);
        }
        return formattedNames.toString();
    }

    public final void applyStyles(Spannable formattedNames, String[] userNames, boolean isDM, boolean stylesOnOneSpan, boolean ignoreRelativeSize) {
        if (userNames == null || userNames[0] == null) {
            return;
        }

        // Ranges assume the text was built by joinNames from these same parts: the first part
        // spans 0 to its length, and the rest, separator included, follows. With Ann and ann on
        // two lines, row 0 covers 0..3 and row 1 covers 3..7.
        final int firstLineLength = userNames[0].length();
        if (isDM) {
            // stylesOnOneSpan puts the first row over the whole label and never uses the second
            // row.
            if (stylesOnOneSpan) {
                applyStyleRange(formattedNames, replyStyles[0], 0, formattedNames.length(), ignoreRelativeSize);
            } else {
                applyStyleRange(formattedNames, replyStyles[0], 0, firstLineLength, ignoreRelativeSize);
                if (userNames.length > 1 && displayLines > 1) {
                    applyStyleRange(formattedNames, replyStyles[1], firstLineLength, formattedNames.length(), ignoreRelativeSize);
                }
            }
        } else {
            if (stylesOnOneSpan) {
                applyStyleRange(formattedNames, this.styles[0], 0, formattedNames.length(), ignoreRelativeSize);
            } else {
                applyStyleRange(formattedNames, this.styles[0], 0, firstLineLength, ignoreRelativeSize);
                if (userNames.length > 1 && this.displayLines > 1) {
                    applyStyleRange(formattedNames, this.styles[1], firstLineLength, formattedNames.length(), ignoreRelativeSize);
                }
            }
        }
    }

    /**
     * Skips null slots. With ignoreRelativeSize it also drops any RelativeSizeSpan, so both parts
     * keep the same size.
     */
    private static void applyStyleRange(Spannable formattedNames, CharacterStyle[] styles, int start, int end, boolean ignoreRelativeSize) {
        for (int t = 0; t < styles.length; t++) {
            if (styles[t] != null) {
                if (!ignoreRelativeSize || !(styles[t] instanceof RelativeSizeSpan)) {
                    formattedNames.setSpan(styles[t], start, end, 0);
                }
            }
        }
    }

    /**
     * Passes the system family name to the platform TypefaceSpan but overrides drawing and
     * measuring to set FontManager's typeface for the family itself.
     */
    static class TypefaceSpan extends android.text.style.TypefaceSpan {
        private final FontManager.FontFamily font;

        /**
         * Create a TypefaceSpan for the given font family
         */
        public TypefaceSpan(FontManager.FontFamily fontFamily) {
            super(FontManager.getSystemFamilyName(fontFamily));
            font = fontFamily;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeface(ds, font);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, font);
        }

        /**
         * Apply the typeface to the given Paint.
         *
         * @param paint the Paint to apply the typeface to
         * @param fontFamily the font family to use
         */
        private static void applyTypeface(Paint paint, FontManager.FontFamily fontFamily) {
            int styleFlags;
            final Typeface old = paint.getTypeface();
            if (old == null) {
                styleFlags = 0;
            } else {
                styleFlags = old.getStyle();
            }

            Typeface tf = Touiteur.getFontManager().getTypeface(fontFamily);
            if (tf != null) {
                // Style bits the new typeface already carries are cleared, and any that remain are
                // faked. For example, old bold-italic (3) with a bold typeface (1) leaves 2, so
                // only the italic skew is applied. With no typeface available, the old one stays
                // and all its bits are faked on top.
                styleFlags &= ~tf.getStyle();
                paint.setTypeface(tf);
            }
            if ((styleFlags & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((styleFlags & Typeface.ITALIC) != 0) {
                // A negative skew slants the glyphs to imitate italic.
                paint.setTextSkewX(-0.25f);
            }
        }
    }

}
