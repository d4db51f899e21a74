package com.bridatra.touiteur;

import com.bridatra.preferences.FontScale;
import com.bridatra.preferences.FontScale.PreferenceKey;

/**
 * these are saved but not visible in the UI
 **/
public enum HiddenPrefKey implements PreferenceKey {
    /**
     * Each default's type decides the stored type of the key, so keep the literal type (0L versus
     * 0) when adding or changing an entry.
     */
    LastWidgetUpdate(0L),
    LastAnalyticsStats(0L),
    senderAccount(null), // the last account name to update the status
    senderAccountFb(null), // the last Facebook account to send a status
    ColorClipboardInt(-1),
    ForceAPIv11(false),
    ImagePreviewHint(0), // version of the notice to display to the user when he has not enabled the image preview
    UsedAppActivity(false), // true if the user used the activity
    UsedWidget(false), // true if the user used the widget
    StringAPiRateSeconds(null),
    StringAPiRateMinutes(null),
    StringAPiRateOther(null),
    InterstitialData(null),
    LastInterstitialQuery(0L),
    ResetAvatars(false),
    ShownDMStreaming(false),
	Show_Ads(true),
    LastMuteSync(0L),
    AdmarvelPos(0),
    VervePos(1),
    AdMobPosition(2),
    AdMediationType(0),
    StartScreenADs(true),
    StartScreenADTime(3000L),
    StartScreeADSleep(2160000L), // nominal sleep period
    AdsPermissionShowDate(0L), // the date when the ad permission has been shown
    DontShowDMAttachWarning(false),
    NextGeoTagPermissionsAsk(0L),
    CurrentGeoTagPermissionsInterval(-1),
    IsFirstRESTForFirstAccount(false),
    CharLimit(280), // the largest character limit of all accounts
    DozeModeRequestPermissionWhen(-1L),
    DozeModeRequestPermissionCounter(0),
    ForcedUpdateMinAppVersion(-1),
    ForcedUpdateAppLinkGooglePlay(""),
    ForcedUpdateAppLinkAmazonStore(""),
    ;

    public final Object defaultValue;

    private static final String PREFS_NAME = "HiddenPrefs";

    /**
     * Shared store backed by the "HiddenPrefs" file; it reads Touiteur.appContext when the enum
     * class loads, so that context must be set before first use.
     */
    private static final FontScale<HiddenPrefKey> instance = new FontScale<HiddenPrefKey>(Touiteur.appContext, PREFS_NAME, new FontScale.KeyResolver<HiddenPrefKey>() {
        @Override
        public HiddenPrefKey fromName(String name) {
            // Maps a stored key name back to its enum constant; names that match no constant give
            // null.
            for (HiddenPrefKey pref: HiddenPrefKey.values())
                if (pref.name().equals(name))
                    return pref;
            return null;
        }
    });

    public static FontScale<HiddenPrefKey> preferences() {
        return instance;
    }

    HiddenPrefKey(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    HiddenPrefKey(long defaultValue) {
        this.defaultValue = defaultValue;
    }

    HiddenPrefKey(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    HiddenPrefKey(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        // The enum constant name is the storage key, so renaming a constant loses the saved value.
        return name();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getDefaultValue() {
        // Unchecked cast: the caller must ask for the type of the default value, or a
        // ClassCastException follows.
        return (T) defaultValue;
    }

}
