/*
 * Central per-activity display settings for touit rows. It copies a set of user preferences and
 * the account state into fields, maps a touit's color to a theme index, and from that index picks
 * text colors, drawables, name formatters and retweet formatters; it also applies link styling to
 * touit text. resolveThemeIndex is the hub: colorFor, ColorStyle, drawableFor, scrollDrawableFor
 * and the formatter lookups all go through it, using the themeIndex and themeColor set from the
 * DisplayTheme preference. Formatters, gradient and tile drawables and four shared ColorStyle
 * instances live in static fields shared by all instances; the constructor fills the formatters
 * and gradients only once, and preference changes rebuild or clear them. Registered ThemeListeners
 * are held weakly and are notified through refreshRunnable when a watched preference or the
 * multi-account Twitter state changes after construction.
 */
package com.bridatra.touiteur.touits;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.CounterListenerRef;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.ProfileFacebook;
import com.bridatra.touiteur.ProfileTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.UserColorsDatabase;
import com.bridatra.widgets.android.ScrollThemeWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ViewTouitSettings implements FontScale.PreferenceChangeListener, AccountRegistry.AccountListener {

	/**
	 * Picture state constants passed to pictureBackgroundFor. They are 1-based row numbers into
	 * bgDrawableIds: 1 selects the loading background and 2 the broken one.
	 */
	public static final class SpacingStyle {
		public static final int smallSpacing = 1;
		public static final int largeSpacing = 2;

		private static final int[] spacingValues = new int[] {
				smallSpacing, 
				largeSpacing, 
		};

		protected SpacingStyle() {
		};
	}

	/**
	 * Background kinds accepted by drawableFor. Values are 1-based, so each is used as kind-1 to
	 * index the first dimension of cachedDrawables.
	 */
	public static final class BackgroundKind {
		public static final int TOP_BOTTOM = 1;
		public static final int BOTTOM_TOP = 2;
		public static final int contextIndicator = 3;
		public static final int stripeTile = 4;
		private static final int[] kindValues = new int[] {
			TOP_BOTTOM,
			BOTTOM_TOP,
			contextIndicator,
			stripeTile
		}; 
		/**
		 * Returns a copy so callers cannot change the internal array; its length of 4 sizes
		 * cachedDrawables.
		 */
		public static int[] copyKinds() {
			return kindValues.clone();
		}
		protected BackgroundKind() {};
	}
	
	/**
	 * Set back to null with the other style caches by clearStyleCache.
	 */
	static ColorStyle cachedStyle;
	
	/**
	 * Shared ColorStyle for color 0, created lazily by styleForColor and dropped by
	 * clearStyleCache; darkStyle, lightStyle and grayStyle work the same way for colorCharcoal,
	 * colorPale and colorInk.
	 */
	private static ColorStyle zeroStyle;

	private static ColorStyle darkStyle;

	private static ColorStyle lightStyle;

	private static ColorStyle grayStyle;
	
    /**
     * Per-color view of the settings. As an inner class it resolves every color through the
     * enclosing instance's current theme and linkify settings, so a static shared instance keeps
     * using the settings object that created it until clearStyleCache drops it.
     */
    public class ColorStyle {
        // store colors for given role
        private final SimpleArrayMap<ColorRole, ColorStateList> colorCache = new SimpleArrayMap<ColorRole, ColorStateList>(12);
        /**
         * The touit color, where 0 means the theme color; it is passed as the background to
         * colorFor.
         */
        private final int colorValue;

        ColorStyle(int color) {
            colorValue = color;
        }

        /**
         * Builds the row background: the plain colorValue, or, when the row is highlighted and a
         * mention background is set, a tinted stripe tile. Selectable variants wrap it in a
         * pressed/selected state list that uses someColor.
         */
        public final Drawable buildDrawable(final boolean selectable, final boolean highlighted) {
            final int someColor;
            // A real custom color gets a pressed shade derived from itself: a bright one (contrast
            // index 4, HSV value at least 0.7) is darkened, and a dark one is brightened by 14.
            // Theme-colored rows use the PressedBg role instead, so pressed matches selected.
            if (colorValue != 0 && colorValue != themeColor) {
                // Adjust color for contrast
                if (4 == resolveThemeIndex(colorValue, true)) {
                    someColor = AppUtils.darken(colorValue);
                } else {
                    someColor = AppUtils.brighten(colorValue, 14);
                }
            } else {
                // pressed color will match selected color
                someColor = colorFor(ColorRole.PressedBg);
            }

            if (highlighted && mentionBg != UserPreferences.MentionBackground.MentionBG_None) {
                // highlighted rows use a tiled stripe tinted with the color
                BitmapDrawable background = (BitmapDrawable) drawableFor(BackgroundKind.stripeTile, colorValue);
                if (null != background) {
                    // A new BitmapDrawable over the same bitmap, so the tile modes and color
                    // filter set here do not alter the cached drawable.
                    BitmapDrawable scaled = new BitmapDrawable(background.getBitmap());
                    scaled.setTileModeX(Shader.TileMode.REPEAT);
                    scaled.setTileModeY(Shader.TileMode.REPEAT);
                    // filterModeFor picks DARKEN for light colors (index 1) and LIGHTEN otherwise,
                    // so the stripe stays visible against the color.
                    scaled.setColorFilter(colorValue, filterModeFor(colorValue));
                    if (selectable) {
                        // With color 0 the tile is drawn alone in the normal state; otherwise a
                        // solid layer of the color sits under it. The pressed state always layers
                        // someColor under the tile.
                        return stateListOf(colorValue == 0 ? scaled : new LayerDrawable(new Drawable[] {
                                        new ColorDrawable(colorValue),
                                        scaled,
                                }),
                                new LayerDrawable(new Drawable[] {
                                        new ColorDrawable(someColor),
                                        scaled,
                                }));
                    }
                    return scaled;
                }
            }

            // Path for non-highlighted rows, for the None mention setting, or when no stripe
            // drawable could be loaded.
            ColorDrawable content = new ColorDrawable(colorValue);
            if (selectable) return stateListOf(content, new ColorDrawable(someColor));
            return content;
        }

        /**
         * Create a {@link ColorStateList}
         * @param role role of the color in the touit
         * @return ColorState for the color of the role
         */
        public final ColorStateList colorStateFor(ColorRole role) {
            // Links get their own color only in the Color and ColorUnderline modes; in other modes
            // they are drawn as regular text. The adjusted role is the cache key, so cached
            // entries depend on linkifyMode, which is why a change of that mode clears the styles.
            if (role == ColorRole.Link) {
            	if ( linkifyMode != UserPreferences.LinkifyMode.Color && linkifyMode != UserPreferences.LinkifyMode.ColorUnderline )
                    role = ColorRole.Text;
            } 
            
            // One ColorStateList per role per style, built on first request and reused afterwards.
            ColorStateList stateList = colorCache.get(role);
            if (null != stateList) return stateList;
            final int regularColor = colorFor(role);
            stateList = colorStateOf(regularColor);
            colorCache.put(role, stateList);
            return stateList;
        }

        /**
         * Get a color value for a role
         * @param role role of the color
         * @return color value
         */
        public int colorFor(ColorRole role) {
            return resolveColor(role,true);
        }

        public final int resolveColor(ColorRole role, boolean background) {
            // With background false the role resolves against 0, which means the current theme
            // index, ignoring this style's own color.
            return ViewTouitSettings.this.colorFor(role, background ? colorValue : 0);
        }
    }

    /**
     * Style on the link color, with text colors resolved for a near-black background
     */
    final class AccentStyle extends ColorStyle {
        /**
         * #000001 is dark (HSV value below 0.7) but differs from 0 and from every themeColor
         * (black, white, dark grey), so resolveThemeIndex never takes its themeIndex shortcut.
         * Accent roles therefore resolve to contrast index 3 and come out white; other roles get
         * index 0, or 2 in the black theme.
         */
        private final int nearBlack = Color.parseColor("#000001");

        AccentStyle() {
            // The style's own color, used for its background drawables, is the link blue.
            super(linkBlue);
        }

        @Override
        public final int colorFor(ColorRole role) {
            // Both target roles are accent roles, so against the near-black reference they resolve
            // to white.
            if (role == ColorRole.Link) {
                role = ColorRole.Text;
            } else if (role == ColorRole.TimeText) {
                role = ColorRole.NameMain;
            }
            return ViewTouitSettings.this.colorFor(role, nearBlack);
        }
    }

    /**
     * Semantic roles of the colors used to draw a Touit
     */
    public enum ColorRole {
        /** a text drawn on screen, regular contrast */
        Text,
        /** a text drawn on screen, may have higher contrast like unread tweets in a list */
        UnreadText,
        /** a text drawn on screen, usually with lower contrast like timestamp, details...*/
        TimeText,
        /** text of a retweet */
    	RetweetText,
        /** the name of the main account of a Touit */
        NameMain,
        /** the name of a secondary account related to the Touit */
        NameSecond,
        /** background of the expandable area inside a Touit */
        ExpandableBg,
        /** foreground for buttons */
        ButtonText,
        /** background of the context area */
        ContextBg,
        /** background for a separator */
        Separator,
        /** background for a separator in the expandable portion of a Touit */
        ExpdandableSeparator,
        /** the color of a link inside a Touit text */
        Link,
        /** background for text */
        TextBg,
        /** color to be used when a Touit row is pressed */
        PressedBg,
        /** color to be used when a Touit row from direct message is pressed */
        DMPressedBg,
        /** background for a button in the context area */
        ContextButtonBg
    }

    /**
     * Loading and broken picture backgrounds, per theme index
     */
    static private final int[][] bgDrawableIds = {
        { R.drawable.pic_loading_background_dark, R.drawable.pic_loading_background_light, R.drawable.pic_loading_background_dark },
        { R.drawable.pic_broken_background_dark, R.drawable.pic_broken_background_light, R.drawable.pic_broken_background_dark },
    };

    private static final int blue = Color.parseColor("#33b5e5");
	private static final int linkBlue = Color.parseColor("#42b3db");
	private static final int darkGrey = Color.parseColor("#212121");
	private static final int midGrey = Color.parseColor("#555555");
	private static final int lightGrey = Color.parseColor("#B9B9B9");
	private static final int highDarkGrey = Color.parseColor("#333333");
	private static final int highLightGrey = Color.parseColor("#EEEEEE");
	private static final int highLightGreyDark = highLightGrey;

	public static final int colorPale = Color.parseColor("#EEEEEE");
	public static final int colorCharcoal = Color.parseColor("#303030");
	public static final int colorInk = Color.parseColor("#212121");
	public static final int colorMid = Color.parseColor("#888888");
	public static final int colorSoft = Color.parseColor("#999999");
	public static final int colorSoftSecond = colorSoft;

	private static final int defaultLightGreySecond = Color.parseColor("#D8D8D8");
	private static final int charcoal = Color.parseColor("#262626");
	private static final int deepCharcoal = Color.parseColor("#303030");
	private static final int translucentDark = Color.parseColor("#10000000");
	private static final int darkTranslucent = Color.parseColor("#AA000000");
	private static final int translucentGrey = Color.parseColor("#AA4e4e4e");
	private static final int nameDarkGrey = Color.parseColor("#333333");
	private static final int nameLightGrey = Color.parseColor("#EEEEEE");
	private static final int nameLightGreyDark = nameLightGrey;
	private static final int highDarkGreyClear = Color.parseColor("#AAAAAA");
	private static final int highLightGreyMid = Color.parseColor("#6A6A6A");
	private static final int highDarkGreyMid = Color.parseColor("#555555");
	private static final int mediumGrey = Color.parseColor("#888888");
	private static final int timeGrey = Color.parseColor("#6A6A6A");
	private static final int highDarkGreyDark = highDarkGreyClear;
	private static final int highLightGreyMidDark = highLightGreyMid;
	private static final int highDarkGreyMidDark = highDarkGreyMid;
	private static final int defaultLightGrey = Color.parseColor("#dfdfdf");
	private static final int highLightDarkGrey = Color.parseColor("#101010");
	private static final int contextInk = Color.parseColor("#212121");
	private static final int pressedLight = Color.parseColor("#f8f8f8");
	private static final int pressedDark = Color.parseColor("#1b1b1b");

	public static final int paleWhite = Color.parseColor("#EEEEEE");
	public static final int graphiteDark = Color.parseColor("#323232");
	public static final int ebony = Color.parseColor("#1d1d1d");
	public static final int softGrey = Color.parseColor("#dddddd");
	public static final int steel = Color.parseColor("#3d3d3d");
	public static final int coal = Color.parseColor("#303030");
    
    /**
     * Colors of the supported themes, one row per ColorRole ordinal,
     * indexed by theme: 0 dark, 1 light, 2 black
     */
    private static final int[][] themeColors = new int[][] {
            { lightGrey, midGrey, lightGrey },
            { highLightGrey, highDarkGrey, highLightGreyDark },
            { timeGrey, mediumGrey, timeGrey },
            { highLightGreyMidDark, highDarkGreyDark, highDarkGreyMidDark },
            { nameLightGrey, nameDarkGrey, nameLightGreyDark },
            { highLightGreyMid, highDarkGreyClear, highDarkGreyMid },
			{ colorCharcoal, colorPale, colorInk },
			{ colorSoft, colorMid, colorSoftSecond },
			{ highLightDarkGrey, defaultLightGrey, contextInk },
			{ darkTranslucent, translucentDark, translucentGrey },
			{ charcoal, defaultLightGreySecond, deepCharcoal },
			{ blue, blue, blue },
			{ darkGrey, Color.WHITE, Color.BLACK },
			{ pressedDark, pressedLight, pressedDark },
			{ graphiteDark, paleWhite, ebony },
			{ steel, softGrey, coal }
	};

    /** name formatters for Touits drawn in the theme color */
    private static final TouitNameFormatter[] nameFormattersMain = new TouitNameFormatter[2];
    /**
     * Built only in the constructor, with the name color for both entries; preference changes
     * rebuild the main and second arrays but not this one.
     */
    public static final TouitNameFormatter[] nameFormattersAlt = new TouitNameFormatter[2];
    /** name formatters for Touits drawn in another color */
    private static final TouitNameFormatter[] nameFormattersSecond = new TouitNameFormatter[2];

    /**
     * One span set per light/dark slot, built in the constructor from that slot's TimeText color.
     */
    public static final ColorTypefaceSpans[] marginStyles = new ColorTypefaceSpans[2];
    /**
     * Both slots are built from the same RetweetDisplay mode, and styleFor maps the black theme
     * index 2 onto slot 0. They stay null until that preference is delivered.
     */
    private static final RetweetTextFormatter[] retweetStyles = new RetweetTextFormatter[2];

    /**
     * Indexed as [kind-1][theme index 0..2]. The constructor fills the gradient kinds once, and
     * drawableFor fills the indicator and stripe kinds lazily.
     */
    private static final Drawable[][] cachedDrawables = new Drawable[BackgroundKind.copyKinds().length][3];
    
	static public final UserColorsDatabase appDefaults = UserColorsDatabase.getInstance();

	private final static int[] statePressed = new int[] { android.R.attr.state_pressed };
	private final static int[] stateSelected = new int[] { android.R.attr.state_selected };
	private final static int[] stateNone = new int[0];
	/**
	 * A single empty state set matches every state, so lists built by colorStateOf give one color
	 * in all states.
	 */
	private final static int[][] stateLists = new int[][] { stateNone };

	/**
	 * Returns null when the hosting activity is not a TouiteurActivity.
	 */
	public final TouiteurActivity asTouiteurHost() {
		if (activity instanceof TouiteurActivity) {
			return (TouiteurActivity) activity;
		} else {
			return null;
		}
	}
	final boolean isProfileScreen() {
		return activity instanceof ProfileTwitter || activity instanceof ProfileFacebook;
	}

    public final Activity activity;

    public ViewTouitSettings(final Activity activity) {
        this.activity = activity;
        
        // The screen_density string comes from density-qualified resources. ldpi and mdpi keep
        // regular Roboto with Roboto bold; higher densities use the light weight, with regular
        // Roboto as the bold.
        final String screenDensity = activity.getString(R.string.screen_density);
        if ("ldpi".equals(screenDensity) || "mdpi".equals(screenDensity)) {
        	fontRegular = FontManager.FontFamily.roboto;
        	fontBold = FontManager.FontFamily.robotoBold;
        } else {
        	fontRegular = FontManager.FontFamily.robotoLight;
        	fontBold = FontManager.FontFamily.roboto;
        }

        // The static formatters are built once per process by the first instance; later changes
        // come through onPreferenceChanged.
        if (nameFormattersMain[0] == null) {
            FontManager.FontFamily[] fontChain = new FontManager.FontFamily[] {
                    FontManager.FontFamily.robotoSlab,
                    FontManager.FontFamily.roboto,
            };
            final int[] nameColors = new int[2];
            ColorStateList tmpColor[] = new ColorStateList[2];
            ColorStateList tmpSecond[] = new ColorStateList[2];
            for (int i=0; i<nameFormattersMain.length; i++) {
                // Slot i takes the NameMain and TimeText colors of theme column i (0 dark, 1
                // light). The second and alt formatters repeat the name color for both entries.
                nameColors[0] = themeColors[ColorRole.NameMain.ordinal()][i];
                nameColors[1] = themeColors[ColorRole.TimeText.ordinal()][i];
                tmpColor[0] = colorStateOf(nameColors[0]);
                tmpColor[1] = colorStateOf(nameColors[1]);
                tmpSecond[0] = colorStateOf(nameColors[0]);
                tmpSecond[1] = tmpSecond[0];
                nameFormattersMain[i] = new TouitNameFormatter(tmpColor, fontChain);
                nameFormattersSecond[i] = new TouitNameFormatter(tmpSecond, fontChain);
                nameFormattersAlt[i] = new TouitNameFormatter(tmpSecond, fontChain);
                marginStyles[i] = new ColorTypefaceSpans(nameColors[1]);
            }
        }
        
        // Each gradient fades from opaque #cccccc (light column) or #1a1a1a to that column's
        // ExpandableBg color with alpha 0; the argb call keeps the start color at alpha 255.
        if (cachedDrawables[0][0] == null) {
        	for (int i=0; i<3; i++) {
        		int color = Color.parseColor(i==1?"#cccccc":"#1a1a1a");
        		color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        		final int[] colors = new int[] {
        				color,
        				Color.argb(0, Color.red(themeColors[ColorRole.ExpandableBg.ordinal()][i]), Color.green(themeColors[ColorRole.ExpandableBg.ordinal()][i]), Color.blue(themeColors[ColorRole.ExpandableBg.ordinal()][i]))
        		};
        		// Kinds are 1-based, so TOP_BOTTOM lands in row 0 and BOTTOM_TOP in row 1.
        		cachedDrawables[BackgroundKind.TOP_BOTTOM-1][i] = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        		cachedDrawables[BackgroundKind.BOTTOM_TOP-1][i] = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        	}
        }
        // Slots 0 to 2 follow the theme index order dark, light, black; slot 3 is used by
        // scrollDrawableFor for highlighted rows.
        scrollThemes[0] = new ScrollThemeWrapper(new ContextThemeWrapper(activity, 
        		R.style.Theme_BuggedScroll_Dark));
        scrollThemes[1] = new ScrollThemeWrapper(new ContextThemeWrapper(activity, 
        		R.style.Theme_BuggedScroll_Light));
        scrollThemes[2] = new ScrollThemeWrapper(new ContextThemeWrapper(activity, 
        		R.style.Theme_BuggedScroll_Black));
        scrollThemes[3] = new ScrollThemeWrapper(new ContextThemeWrapper(activity, 
        		R.style.Theme_BuggedScroll_Highlight));
        
        // While this flag is set, onPreferenceChanged still updates fields but posts no refresh,
        // so callbacks made during registration do not notify listeners.
        initializing = true;
        UserPreferences.getInstance().register(this, watchedPrefs);
    	AccountRegistry.getInstance().addListener(this);
    	// Initial state only; later changes arrive through onAccountsChanged.
    	twitterConnected = AccountRegistry.getInstance().hasMultipleAuthorizedAccounts(TwitterNetwork.class);
        initializing = false;
    }

	@Override
	public final void onAccountRemoving() {
	}

	@Override
	public final void onAccountsChanged(boolean primaryChanged) {
    	// Listeners are refreshed only when the multi-account state actually flips.
    	boolean newState = AccountRegistry.getInstance().hasMultipleAuthorizedAccounts(TwitterNetwork.class);
    	if (twitterConnected != newState) {
    		twitterConnected = newState;
    		Touiteur.uiHandler.runOnUiThread(refreshRunnable);
    	}
	}

	/**
	 * Keys registered with UserPreferences; a change to any of them after construction posts
	 * refreshRunnable.
	 */
	private static final List<UserPreferences> watchedPrefs = Arrays.asList(
			UserPreferences.useUserColors,
			UserPreferences.LinkifyMode2,
			UserPreferences.showGeoLocation,
			UserPreferences.ShowPreview,
			UserPreferences.HideAvatars,
			UserPreferences.ExtendedPreviewImages,
			UserPreferences.MentionBG,
			UserPreferences.DisplayTheme,
			UserPreferences.RetweetDisplay,
			UserPreferences.FontSize,
			UserPreferences.NameDisplayColor,
			UserPreferences.NameDisplay
			);
	@SuppressWarnings("unchecked")
	@Override
	public final <K extends FontScale.PreferenceKey> void onPreferenceChanged(FontScale<K> prefs, K key) {
		// Keys of other types skip the switch but still reach the refresh check below, which fires
		// only for watched keys.
		if (key instanceof UserPreferences) switch ((UserPreferences)key) {
		case useUserColors:
			useUserColors = prefs.getBoolean(key);
			break;
		case LinkifyMode2:
			linkifyMode = (UserPreferences.LinkifyMode) prefs.getEnum(key);
			// Cached ColorStyles hold link colors chosen by the old linkifyMode, so they are
			// dropped and rebuilt on next use.
			clearStyleCache();
			break;
		case showGeoLocation:
			showGeoLocation = prefs.getBoolean(key);
			break;
		case ShowPreview:
			showPreview = prefs.getBoolean(key);
			break;
		case HideAvatars:
			hideAvatars = prefs.getBoolean(key);
			break;
		case ExtendedPreviewImages:
			extendedPreviews = prefs.getBoolean(key);
			break;
		case MentionBG:
			mentionBg = (UserPreferences.MentionBackground) prefs.getEnum(key);
			clearStyleCache();
			break;
		case DisplayTheme:
			// Dark maps to the black theme (index 2) and Light to index 1; any other mode maps to
			// the dark-grey theme (index 0). themeColor is the background that resolveThemeIndex
			// treats as theme-colored.
			final UserPreferences.ThemeMode newTheme = (UserPreferences.ThemeMode) prefs.getEnum(key);
			switch (newTheme) {
			case Dark:
				themeIndex = 2;
				themeColor = Color.BLACK;
				themeWrapper = new ContextThemeWrapper(activity, R.style.Theme_BuggedScroll_Black);
				break;

			case Light:
				themeIndex = 1;
				themeColor = Color.WHITE;
				themeWrapper = new ContextThemeWrapper(activity, R.style.Theme_BuggedScroll_Light);
				break;

			default:
				themeIndex = 0;
				themeColor = darkGrey;
				themeWrapper = new ContextThemeWrapper(activity, R.style.Theme_BuggedScroll_Dark);
				break;

			}
			// Every cached color was resolved against the previous themeIndex and themeColor.
			clearStyleCache();
			break;

		case RetweetDisplay:
			retweetStyles[0] = new RetweetTextFormatter((UserPreferences.RetweetDisplayMode) prefs.getEnum(key));
			retweetStyles[1] = new RetweetTextFormatter((UserPreferences.RetweetDisplayMode) prefs.getEnum(key));
			break;

		case FontSize:
			// The stored size string becomes a scale factor: "13" gives (2+13)/15 = 1.0, and "16"
			// gives 18/15 = 1.2. A non-numeric string makes Float.valueOf throw
			// NumberFormatException.
			fontScale = (2.0F + Float.valueOf(prefs.getString(key))) / 15.0F;
			break;
			
		case NameDisplayColor:
		case NameDisplay:
            int len = nameFormattersMain.length;
		    FontManager.FontFamily[] fontChain = new FontManager.FontFamily[] {
		            FontManager.FontFamily.robotoSlab,
		            FontManager.FontFamily.roboto,
		    };
		    ColorStateList tmpColor[] = new ColorStateList[2];
            ColorStateList tmpSecond[] = new ColorStateList[2];
            // Both keys read the stored color. An empty value or the default value means no custom
            // color, which is kept as 0.
            String customColorHex = ((FontScale) prefs).getString(UserPreferences.NameDisplayColor);
            final int[] nameColors = new int[2];
            int customColor = 0;
            if (!TextUtils.isEmpty(customColorHex) && !customColorHex.equals(UserPreferences.NameDisplayColor.defaultValue)) {
                customColor = Color.parseColor("#"+customColorHex);
            }
		    for (int i=0; i<len; i++) {
		        // A custom color replaces only the main name color. The second formatters still
		        // use the theme's name color, and the alt formatters and margin styles keep what
		        // the constructor built.
		        if (customColor == 0) {
		            tmpColor[0] = colorStateOf(themeColors[ColorRole.NameMain.ordinal()][i]);
		        } else {
		            tmpColor[0] = colorStateOf(customColor);
		        }
		        nameColors[0] = themeColors[ColorRole.NameMain.ordinal()][i];
		        nameColors[1] = themeColors[ColorRole.TimeText.ordinal()][i];
                tmpColor[1] = colorStateOf(themeColors[ColorRole.TimeText.ordinal()][i]);
		        nameFormattersMain[i] = new TouitNameFormatter(tmpColor, fontChain);
		        tmpSecond[0] = colorStateOf(nameColors[0]);
	            tmpSecond[1] = tmpSecond[0];
		        nameFormattersSecond[i] = new TouitNameFormatter(tmpSecond, fontChain);
		    }
			break;

        default:
        }

		// Posted through the UI handler, so listeners run there and not on the thread that changed
		// the preference.
		if ( ! initializing && watchedPrefs.contains(key) ) {
            Touiteur.uiHandler.runOnUiThread(refreshRunnable);
		}
	}

    private final Runnable refreshRunnable = new Runnable() {
		@Override
		public final void run() {
			// Iterating the copy-on-write list works on a snapshot, so removing cleared references
			// inside the loop is allowed and does not disturb this pass.
			for (WeakReference<ThemeListener> listenerRef : listeners) {
				final ThemeListener listener = listenerRef.get();
				if (listener==null) {
					listeners.remove(listenerRef);
				} else {
					listener.onThemeChanged(ViewTouitSettings.this);
				}
			}
		}
	};

	public interface ThemeListener {
		void onThemeChanged(ViewTouitSettings settings);
	}

    /**
     * Held as weak references, so registration alone does not keep a listener alive. Cleared
     * entries are pruned by addListener, removeListener and refreshRunnable.
     */
    private final CopyOnWriteArrayList<WeakReference<ThemeListener>> listeners = new CopyOnWriteArrayList<WeakReference<ThemeListener>>(); 
	/**
	 * The identity check prevents duplicate registration, and the same loop drops cleared
	 * references.
	 */
	public final void addListener(ThemeListener listener) {
		for (WeakReference<ThemeListener> listenerRef : listeners) {
			final ThemeListener listenerRefObj = listenerRef.get();
			if (listenerRefObj==null) {
				listeners.remove(listenerRef);
			}
			if (listenerRefObj==listener) {
				return;
			}
		}
		listeners.add(new CounterListenerRef(listener));
	}

	/**
	 * Removes every entry for the listener and any cleared ones; an unknown listener changes
	 * nothing.
	 */
	public final void removeListener(ThemeListener listener) {
		for (WeakReference<ThemeListener> listenerRef : listeners) {
			final ThemeListener listenerRefObj = listenerRef.get();
			if (listenerRefObj==null) {
				listeners.remove(listenerRef);
			}
			if (listenerRefObj==listener) {
				listeners.remove(listenerRef);
			}
		}
	}

    /**
     * Color 0 or themeColor gives themeIndex. Any other color counts as dark when its HSV value is
     * below 0.7. With contrast, dark gives 3 and bright gives 4, the indices colorFor turns into
     * white or black text; without contrast, dark gives 0 (2 in the black theme) and bright gives
     * 1. Example: #33b5e5 has value 229/255 ≈ 0.90, giving 4 or 1; #303030 has 48/255 ≈ 0.19,
     * giving 3 or 0.
     */
    public final int resolveThemeIndex(final int color, final boolean contrast) {
    	if (color==0)
    		return themeIndex;
		if (color==themeColor)
			return themeIndex;
		// hsvBuffer is reused by every call, so its content holds only until the next call.
		Color.colorToHSV(color, hsvBuffer);
		// if color is too dark, we'd better use themeIndex
		if (hsvBuffer[2] < 0.7) {
			if (contrast) {
				return 3;
			} else {
				if (themeIndex==2) return 2;
				else return 0;
			}
		} else {
			if (contrast) {
				return 4;
			} else {
				return 1;
			}
		}
    }
	
	/**
	 * Get the color for a role
	 * @param role role ID
	 * @param background background color of main view
	 * @return color to be used
	 */
	public final int colorFor(final ColorRole role, final int background) {
		// Only text-like roles may get index 3 or 4; other roles resolve without contrast, so
		// their index stays in 0..2 and fits the three theme columns.
		boolean forAccent = false;
		switch(role) {
		case Text:
		case TimeText:
		case RetweetText:
		case Link:
		case NameMain:
			forAccent = true;
			break;
		default:
			break;
		}
		final int index = resolveThemeIndex(background, forAccent);
		
		if (forAccent) {
			// Example: Text on #33b5e5 gets index 4 and returns black, while on a theme-colored
			// row it returns themeColors[Text][themeIndex].
			if (3 == index) return Color.WHITE;
			if (4 == index) return Color.BLACK;
		}

		return themeColors[role.ordinal()][index];
	}

	/**
	 * Picture background resource for a picture state
	 * @param state {@link SpacingStyle} value
	 * @param originColor color of the Touit
	 * @return drawable resource id
	 */
	public final int pictureBackgroundFor(int state, int originColor) {
		// Precondition: state is 1 or 2. The index is 0..2 here because contrast is off.
		int index = resolveThemeIndex(originColor, false);
		return bgDrawableIds[state - 1][index];
	}

	/**
	 * Later styleForColor calls build fresh styles with empty color caches.
	 */
	private static void clearStyleCache() {
		zeroStyle = null;
		darkStyle = null;
		lightStyle = null;
		grayStyle = null;
		cachedStyle = null;
	}

    /**
     * return style to use in place of a color
     * @param originColor color of the Touit
     * @return style for a Touit
     */
	public final ColorStyle styleForColor(final int originColor) {
    	// Only 0 and the three palette colors get shared instances; any other color gets a new
    	// ColorStyle, with its own empty cache, on each call.
    	if (originColor==0) {
			if (null == zeroStyle) {
				zeroStyle = new ColorStyle(0);
			}
			return zeroStyle;
		}
		if (originColor==colorCharcoal) {
			if (null == darkStyle) {
				darkStyle = new ColorStyle(colorCharcoal);
			}
			return darkStyle;
		}
		if (originColor==colorPale) {
			if (null == lightStyle) {
				lightStyle = new ColorStyle(colorPale);
			}
			return lightStyle;
		}
		if (originColor==colorInk) {
			if (null == grayStyle) {
				grayStyle = new ColorStyle(colorInk);
			}
			return grayStyle;
		}
		return new ColorStyle(originColor);
	}

	/**
	 * Name formatter for a Touit of the given color
	 * @param originColor color of the Touit
	 * @return styling for a user name
	 */
	public final TouitNameFormatter nameFormatterFor(final int originColor) {
	    // Only two formatter slots exist, so the black theme index 2 falls back to slot 0.
	    // Theme-colored rows use the main formatters, which carry the custom name color and the
	    // TimeText second color; other rows use the second set.
	    int index = resolveThemeIndex(originColor, false);
		if (originColor==0 || originColor==themeColor)
            return nameFormattersMain[index<nameFormattersMain.length?index:0];
	    
		return nameFormattersSecond[index<nameFormattersSecond.length?index:0];
	}

	/**
	 * Drawable from the scroll theme matching a color
	 * @param drawableKind drawable requested from the scroll theme
	 * @param originColor color of the Touit
	 * @param highlight true to use the highlight theme
	 * @return the drawable
	 */
	public final Drawable scrollDrawableFor(int drawableKind, int originColor, boolean highlight) {
		final ScrollThemeWrapper wrapper;
		if (highlight) {
			wrapper = scrollThemes[3];
		} else {
			// Without contrast the index is 0..2, so highlighted slot 3 is reachable only through
			// the highlight flag.
			int index = resolveThemeIndex(originColor, false);
			wrapper = scrollThemes[index];
		}
		return wrapper.getDrawable(drawableKind);
	}

    /**
     * Retweet text style for a color
     * @param originColor color of the Touit
     * @return retweet text formatter for the theme of the color
     */
	public final RetweetTextFormatter styleFor(final int originColor) {
		int index = resolveThemeIndex(originColor, false);
		// The black theme index 2 shares slot 0 with the dark theme.
		return retweetStyles[index==2?0:index];
	}

	public final PorterDuff.Mode filterModeFor(final int originColor) {
	    int index = resolveThemeIndex(originColor, false);
		return (index==1)?PorterDuff.Mode.DARKEN:PorterDuff.Mode.LIGHTEN;
	}

	/**
	 * An icon of a row, tinted to be seen on a background color
	 * @param drawableId the icon
	 * @param background color the icon is drawn on
	 * @param highlight true for the higher contrast color of unread rows
	 * @return the tinted icon
	 */
	public final Drawable rowDrawable(int drawableId, int background, boolean highlight) {
		// mutate() gives the icon its own state, so the color filter does not tint other uses of
		// the same resource. SRC_IN keeps the icon's shape and replaces its color.
		final Drawable icon = activity.getResources().getDrawable(drawableId).mutate();
		// Both roles are non-accent, so the tint comes from the theme column (0..2) that matches
		// the background.
		icon.setColorFilter(colorFor(highlight ? ColorRole.UnreadText : ColorRole.ButtonText, background), PorterDuff.Mode.SRC_IN);
		return icon;
	}

	private static StateListDrawable stateListOf(Drawable none, Drawable pressed) {
		// StateListDrawable uses the first matching entry, so the empty state set, which matches
		// anything, must be added last. Pressed and selected share one drawable.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(statePressed, pressed);
		drawable.addState(stateSelected, pressed);
		drawable.addState(stateNone, none);
		return drawable;
	}

	private static ColorStateList colorStateOf(int value) {
		int[] colorArray = new int[] { value };
		return new ColorStateList(stateLists, colorArray);
	}

    /**
     * Background drawable of a kind for a color
     * @param indicatorType {@link BackgroundKind}
     * @param originColor color of the touit/margin
     * @return the drawable, or null when none applies
     */
	public final Drawable drawableFor(int indicatorType, int originColor) {
		// Context indicators are shown only when user colors are enabled; otherwise callers get
		// null.
		if (!useUserColors && indicatorType==BackgroundKind.contextIndicator)
			return null;
		int index = resolveThemeIndex(originColor, false);
		// Precondition: indicatorType is 1..4, since other values index outside cachedDrawables.
		// The gradient kinds skip both branches and return the constructor-built drawable.
		if (indicatorType==BackgroundKind.contextIndicator) {
			if (activity != null) {
				if (cachedDrawables[indicatorType-1][index] == null) {
					// A light color (index 1) gets the dark indicator; every other index gets the
					// light one.
					if (index==1) {
						cachedDrawables[indicatorType-1][index] = activity.getResources().getDrawable(R.drawable.context_indicator_dark);
					} else {
						cachedDrawables[indicatorType-1][index] = activity.getResources().getDrawable(R.drawable.context_indicator_light);
					}
				}
			}
		} else if (indicatorType==BackgroundKind.stripeTile) {
			if (activity != null) {
				if (cachedDrawables[indicatorType-1][index] == null) {
					if (index==1) {
						cachedDrawables[indicatorType-1][index] = activity.getResources().getDrawable(R.drawable.stripe_tile_light);
					} else if (index==2) {
						cachedDrawables[indicatorType-1][index] = activity.getResources().getDrawable(R.drawable.stripe_tile_black);
					} else {
						cachedDrawables[indicatorType-1][index] = activity.getResources().getDrawable(R.drawable.stripe_tile_dark);
					}
				}
			}
		}
		// May be null when activity is null and nothing was cached yet.
		return cachedDrawables[indicatorType-1][index];
	}
	
	/**
	 * The current font scale set by user
	 */
    public float fontScale;
	/**
	 * true if we should use user colors to style a Touit
	 */
	public boolean useUserColors;
	/**
	 * Read by colorStateFor and setTouitText; the None mode makes setTouitText show plain text.
	 */
	public UserPreferences.LinkifyMode linkifyMode;
	/**
	 * Any value other than MentionBG_None makes buildDrawable give highlighted rows the stripe
	 * tile.
	 */
	UserPreferences.MentionBackground mentionBg;
	public boolean expanded;
	public boolean showGeoLocation = true;
	public boolean showPreview;
	public boolean extendedPreviews = true;
	public boolean hideAvatars;

	public final FontManager.FontFamily fontRegular;
	public final FontManager.FontFamily fontBold;
	
	/**
	 * Set together with themeIndex from DisplayTheme: black, white or dark grey.
	 */
	public int themeColor;
	private int themeIndex;
	
	public ContextThemeWrapper themeWrapper;

    private final ScrollThemeWrapper scrollThemes[] = new ScrollThemeWrapper[4]; // same index as themes
	/**
	 * True when AccountRegistry reports more than one authorized Twitter account.
	 */
	public boolean twitterConnected;
	
	private boolean initializing;

	private final float[] hsvBuffer = new float[3];

	/**
	 * Plain variant: no retweet handling, no linked URLs and no deduplication.
	 */
	public final void setTouitTextSimple(final TextView textView, final Spannable text, final boolean bold) {
		setTouitText(textView, text, bold, false, null, false);
	}
	public final void setTouitText(final TextView textView, Spannable text, final boolean bold, final boolean isRetweet, final List<String> linkedUrls, boolean removeDup) {
		if (removeDup) {
			text = dedupeUrlSpans(text, linkedUrls);
		}
		// Read from UserPreferences at call time, not from the showPreview field; false means
		// previews are shown.
		boolean showLinkedTag = !UserPreferences.getInstance().getBoolean(UserPreferences.ShowPreview);
		if (linkifyMode == UserPreferences.LinkifyMode.None) {
			// With linkify off, all spans are dropped by passing a plain String.
			textView.setText(text.toString());
		} else {
			try {
				// Span changes are needed only for bold text or the Color mode. They are added to
				// the caller's Spannable itself, so its styling is changed in place.
				if (bold || linkifyMode == UserPreferences.LinkifyMode.Color) {
					final URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
					for ( final URLSpan span : spans ) {
						final int start = text.getSpanStart(span);
						final int end = text.getSpanEnd(span);

						// Hidden links are pic.twitter.com links while previews are shown, and
						// twitter.com links outside retweets. Their text is shrunk to 1% so it
						// takes almost no space.
						if (span instanceof StringSpanInfo
								&& (!showLinkedTag && ((StringSpanInfo)span).text.toString().startsWith("pic.twitter.com/")
										|| ((StringSpanInfo)span).text.toString().startsWith("twitter.com/") && !isRetweet)) {
							// shrink and hide the link text
							text.setSpan(new RelativeSizeSpan(0.01f), start, end, 0);
							// On API 22 and below the hidden text is also given color 0, which is
							// fully transparent.
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
								ForegroundColorSpan fgColor = new ForegroundColorSpan(0);
								text.setSpan(fgColor, start, end, 0);
							}
							if (linkifyMode == UserPreferences.LinkifyMode.Color)
								text.setSpan(new NoUnderlineSpan(), start, end, 0);
						} else {
							if (linkifyMode == UserPreferences.LinkifyMode.Color)
								text.setSpan(new NoUnderlineSpan(), start, end, 0);
							// Links in bold text are made bold unless an underline mode is active.
							if ( bold && linkifyMode != UserPreferences.LinkifyMode.ColorUnderline && linkifyMode != UserPreferences.LinkifyMode.Underline ) { 
								text.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
							}
						}
					}
				}

				// Any index-out-of-bounds failure while applying spans or setting the text falls
				// back to the plain string.
				textView.setText(text);
			} catch (final ArrayIndexOutOfBoundsException e) {
				textView.setText(text.toString());
			} catch (final StringIndexOutOfBoundsException e) {
				textView.setText(text.toString());
			} catch (final IndexOutOfBoundsException e) {
				textView.setText(text.toString());
			}
		}
	}
    
	/**
	 * Only a StringUrlSpan with a non-null URL list is changed; anything else is returned as is.
	 * URL spans whose URL is in linkedUrls are visited in getSpans order. If the first of them
	 * does not start at offset 0, nothing is removed; otherwise the first span of each distinct
	 * linked URL is removed. Example: a span for a at 0 followed by another for a at 10 removes
	 * only the one at 0.
	 */
	private static Spannable dedupeUrlSpans(final Spannable text, final List<String> linkedUrls) {
		final List<String> urlItems = new ArrayList<>();
		if (text instanceof StringUrlSpan && linkedUrls != null) {
			final StringUrlSpan textString = (StringUrlSpan)text;
			if (linkedUrls != null) {
				final URLSpan[] textSpans = text.getSpans(0, text.length(), URLSpan.class);
				List<URLSpan> spansToRemove = null;
				boolean hasAUrl = false;
				for (URLSpan span : textSpans) {
					if (span instanceof URLSpan && linkedUrls != null && linkedUrls.contains(span.getURL())) {
						if (text.getSpanStart(span)<=0)
							hasAUrl = true;
						if (!hasAUrl) {
							return text;
						}
						if (spansToRemove == null) {
							spansToRemove = new ArrayList<URLSpan>();
						}
						if (!urlItems.contains(span.getURL())) {
							urlItems.add(span.getURL());
							spansToRemove.add(span);
						}
					}
				}
				if (spansToRemove!=null) {
					for (URLSpan spanToRemove : spansToRemove) {
						textString.removeSpan(spanToRemove);
					}
				}
			}
			return textString;
		}
		return text;
	}
    
	/**
	 * Turns off only the underline flag, leaving the rest of the paint as other spans set it;
	 * setTouitText uses it in Color mode.
	 */
	public static class NoUnderlineSpan extends UnderlineSpan {

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		}

	}
	
}
