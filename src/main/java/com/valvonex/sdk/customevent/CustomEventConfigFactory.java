package com.valvonex.sdk.customevent;

import android.text.TextUtils;

import com.valvonex.sdk.ad.AdFormat;
import com.valvonex.sdk.ad.AdSource;
import com.valvonex.sdk.util.Logger2;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple class with a static factory method for creating CustomEventConfig objects.
 */
public final class CustomEventConfigFactory {

    /**
     * Static factory method for creating CustomEventConfig objects.
     *
     * @param format             The ad format (interstitial, banner, etc)
     * @param zoneType           The zone type
     * @param isOmEnabled        Is OM SDK enabled?
     * @param omPartnerName      OM SDK partner name
     * @param omSdkUrl           OM SDK script URL
     * @param creative           The ad markup or tag URL
     * @param adWidth            The ad width
     * @param adHeight           The ad height
     * @param impressionTrackers List of impression tracker URLs
     * @param clickTrackers      List of click tracker URLs
     * @param viewTrackers       List of view tracker URLs
     * @param passbackTimeout    Custom JS passback timeout
     * @param rendererConfig     Renderer config
     * @param networkTimeout     Network load timeout in milliseconds
     * @param suppressCloseButton Suppress close button on interstitials
     * @param className          Class name to execute for loading/rendering the ad
     * @param customEventData    Opaque custom event data to pass to the creator
     * @return The {@link CustomEventConfig}, or null if it cannot be built
     */
    public static CustomEventConfig create(AdFormat format, String zoneType, boolean isOmEnabled, String omPartnerName,
                                           String omSdkUrl, String creative, double adWidth, double adHeight,
                                           List<String> impressionTrackers, List<String> clickTrackers,
                                           List<String> viewTrackers, long passbackTimeout, AdSource rendererConfig,
                                           long networkTimeout, boolean suppressCloseButton,
                                           String className, String customEventData) {
        // These keys are the ones ValvonexCustomEventInterstitial reads back. On Android, putting a
        // null value removes the key, so the reader falls back to its own defaults.
        JSONObject dataToSend = new JSONObject();
        try {
            dataToSend.put("creative", creative);
            dataToSend.put("adWidth", adWidth);
            dataToSend.put("adHeight", adHeight);
            dataToSend.put("zoneType", zoneType);
            dataToSend.put("isOmEnabled", isOmEnabled);
            dataToSend.put("omPartnerName", omPartnerName);
            dataToSend.put("omSdkUrl", omSdkUrl);
            dataToSend.put("customJsPassbackTimeout", passbackTimeout);
            dataToSend.put("suppressCloseButton", suppressCloseButton);
            dataToSend.put("customEventData", customEventData);
        } catch (JSONException e) {
            Logger2.warn("CustomEventConfigFactory", "Exception putting values into ad data JSON: " + e.toString());
            return null;
        }

        String dataToSendString = dataToSend.toString();

        // An explicit class name wins. The creative may then be empty, and rendererConfig is not
        // passed on.
        if  (!TextUtils.isEmpty(className)) {
            return new CustomEventConfig(className, dataToSendString, impressionTrackers,
                                         clickTrackers, viewTrackers, null, networkTimeout, adWidth, adHeight);
        }

        // The built-in events need a creative, so an empty or null creative gives null.
        if  (TextUtils.isEmpty(creative)) {
            Logger2.warn("CustomEventConfigFactory", "Cannot build custom event config because ad tag parameter is empty");
            return null;
        }

		// Only the banner, interstitial and digital audio formats map to a built-in class. Any
		// other format returns null.
		if (format == AdFormat.BANNER) {
            return new CustomEventConfig("com.valvonex.sdk.customevent.ValvonexCustomEventBanner", dataToSendString, impressionTrackers,
                                         clickTrackers, viewTrackers, rendererConfig, networkTimeout, adWidth, adHeight);

        } else if (format == AdFormat.INTERSTITIAL) {
            return new CustomEventConfig("com.valvonex.sdk.customevent.ValvonexCustomEventInterstitial", dataToSendString, impressionTrackers,
                                         clickTrackers, viewTrackers, rendererConfig, networkTimeout, adWidth, adHeight);
        } else if (format == AdFormat.DIGITAL_AUDIO) {
            return new CustomEventConfig("com.valvonex.sdk.customevent.ValvonexCustomEventDigitalAudio", dataToSendString, impressionTrackers,
                                         clickTrackers, viewTrackers, rendererConfig, networkTimeout, adWidth, adHeight);
        }

        return null;
    }
}
