package com.garrotor.advert.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.appnexus.opensdk.AdView;
import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.R;
import com.garrotor.advert.Logger;
import com.garrotor.advert.internal.SdkUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * A class through which publisher can pass parameters to Verve mediated AppNexus ad.
 */
public class AppNexusExtras implements Parcelable {

    /**
     * Kept apart from keywords so that only keys accepted by AdRequest.isValidCustomKey land here.
     */
    private Hashtable<String, String> customParameters = new Hashtable<>();
    /**
     * Holds every setter value as a string under a fixed key; the getters parse them back when a
     * request is built.
     */
    Hashtable<String, String> keywords;
    private Location location;

    public AppNexusExtras() {
        keywords = new Hashtable<>();
    }

    /**
     * The fields are read in the same order writeToParcel writes them: keywords, customParameters,
     * location.
     */
    private AppNexusExtras(Parcel in) {
        //noinspection unchecked
        keywords = (Hashtable<String, String>) in.readSerializable();
        //noinspection unchecked
        customParameters = (Hashtable<String, String>) in.readSerializable();
        location = in.readParcelable(Location.class.getClassLoader());
    }

    /**
     * Gets content category provided by user. If it was not set via {@link AppNexusExtras#setCategory(Category)}, returns {@link Category#NEWS_AND_INFORMATION} as default.
     *
     * @return Content category of {@link Category} type. See {@link AppNexusExtras#setCategory(Category)} for more details.
     */
    public Category getCategory() {

        String value = keywords.get("key_content_category_id");

        Category result;
        // An empty or non-numeric id falls back to NEWS_AND_INFORMATION.
        if (TextUtils.isEmpty(value)) {
            result = Category.NEWS_AND_INFORMATION;
        } else {
            try {
                int id = Integer.parseInt(value);
                result = Category.valueOf(id);
            } catch (final NumberFormatException e) {
                result = Category.NEWS_AND_INFORMATION;
            }
        }
        return result;
    }

    /**
     * Gets display block id.
     *
     * @return Display block id that was provided by user and with which ads are to be shown.
     */
    private int getDisplayBlockId() {

        String value = keywords.get("key_display_block_id");

        int result;
        // A missing or non-numeric id gives 0, which buildAdRequest treats as not set.
        if (TextUtils.isEmpty(value)) {
            result = 0;
        } else {
            try {
                result = Integer.parseInt(value);
            } catch (final NumberFormatException e) {
                result = 0;
            }
        }

        return result;
    }

    private String getPartnerModuleId() {
        return keywords.get("key_partner_module_id");
    }

    private String getDguid() {
        return keywords.get("key_device_guid");
    }

    private String getDeviceIp() {
        return keywords.get("key_device_ip");
    }

    private String getPostal() {
        return keywords.get("key_postal");
    }

    private AdPosition getPosition() {
        String value = keywords.get("key_position");
        if (TextUtils.isEmpty(value)) {
            return AdPosition.UNKNOWN;
        } else {
            try {
                // Any parse or mapping failure gives UNKNOWN, so buildAdRequest skips the
                // position.
                return AdRequest.adPositionFromInt(Integer.parseInt(value));
            } catch (Exception e) {
                return AdPosition.UNKNOWN;
            }
        }
    }

    private Location getLocation() {
        return location;
    }

    /**
     * Gets partner keyword
     */
    public String getPartnerKeyword() {
        return keywords.get("key_partner_keyword");
    }

    /**
     * Sets partner keyword
     *
     * @param keyword
     */
    public void setPartnerKeyword(String keyword) {

        // Hashtable rejects null values, so passing null here throws NullPointerException; the
        // same holds for the other string setters.
        keywords.put("key_partner_keyword", keyword);
    }

    /**
     * Sets content category.
     * Content categories will determine the type of create that will
     * be served to your app.
     *
     * @param category
     */
    public void setCategory(Category category) {

        if (category != null) {
            keywords.put("key_content_category_id", String.valueOf(category.getId()));
        }
    }

    /**
     * Sets display block id. This represents a particular ad unit in your app that you want creatives to be targeted towards.
     *
     * @param displayBlockId Display block id to be used.
     */
    public void setDisplayBlockId(final int displayBlockId) {

        keywords.put("key_display_block_id", String.valueOf(displayBlockId));
    }

    /**
     * Sets partner module id.
     *
     * @param partnerModuleId Partner module id to be used.
     */
    public void setPartnerModuleId(final String partnerModuleId) {

        keywords.put("key_partner_module_id", partnerModuleId);
    }

    /**
     * Sets AppNexus dguid. Device GUID, aka device id.
     *
     * @param appNexusDguid AppNexus device id to be used.
     */
    public void setDguid(final String appNexusDguid) {

        keywords.put("key_device_guid", appNexusDguid);
    }

    /**
     * Sets the IP address of the device.
     *
     * @param deviceIp IP address of the device.
     */
    public void setDeviceIp(final String deviceIp) {

        keywords.put("key_device_ip", deviceIp);
    }

    /**
     * Sets the position of the ad view inside the layout.
     *
     * @param position Position of the ad view in layout.
     */
    public void setPosition(final String position) {

        keywords.put("key_position", position);
    }

    /**
     * Sets the postal code.
     *
     * @param postal Postal code.
     */
    public void setPostal(final String postal) {

        keywords.put("key_postal", postal);
    }

    /**
     * Sets location object.
     *
     * @param location {@link android.location.Location} object containing location parameters.
     */
    public void setLocation(final Location location) {

        // The location is stored as SdkUtils.prepareLocation returns it, not as passed in.
        this.location = SdkUtils.prepareLocation(location);
    }

    /**
     * Adds custom parameter to ad's keywords.
     *
     * @param key   Key of a new custom parameter.
     * @param value Value for the key.
     * @return true if parameter was successfully added and false otherwise
     */
    public boolean addCustomParameter(final String key, final String value) {

        // Keys that fail validation are not stored; a warning is logged only when an SDK context
        // is available.
        if (AdRequest.isValidCustomKey(key)) {
            customParameters.put(key, value);
            return true;
        } else {
            Context c = SdkUtils.getContext();
            if (c != null) {
                Logger.warning(c.getString(R.string.warning_addCustomParameter, key));
            }
            return false;
        }
    }

    /**
     * Builds an AdRequest object from the stored parameters.
     *
     * @return a new mediated AdRequest
     */
    final AdRequest buildAdRequest() {
        AdRequest adRequest = new AdRequest();
        if (getCategory() != null) {
            adRequest.setCategory(getCategory());
        }
        // Only positive ids are forwarded, so the default 0 is never sent.
        if (getDisplayBlockId() > 0) {
            adRequest.setDisplayBlockId(getDisplayBlockId());
        }
        if (getPartnerModuleId() != null) {
            adRequest.setPartnerModuleId(getPartnerModuleId());
        }
        if (getCategory() != null) {
            adRequest.setCategory(getCategory());
        }
        if (getDguid() != null) {
            adRequest.setDguid(getDguid());
        }
        if (getDeviceIp() != null) {
            adRequest.setDeviceIp(getDeviceIp());
        }
        if (getPosition() != AdPosition.UNKNOWN) {
            adRequest.setPosition(getPosition());
        }
        if (getPostal() != null) {
            adRequest.setPostal(getPostal());
        }
        if (getLocation() != null) {
            adRequest.setLocation(getLocation());
        }
        // Custom parameters are copied after the fixed fields, and the request is always marked
        // mediated.
        if (customParameters.size() > 0) {
            Iterator it = customParameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                adRequest.addCustomParameter((String) pairs.getKey(), (String) pairs.getValue());
            }
        }
        adRequest.setMediated(true);

        return adRequest;
    }

    /**
     * Copies all the parameters to AppNexus ad view
     *
     * @param adView AppNexus ad view to receive the parameters
     * @return the given AppNexus ad view
     */
    public AdView setParamsToAdView(AdView adView) {
        // Clears earlier keywords first, so reusing the same view does not keep stale entries.
        adView.clearCustomKeywords();
        Iterator it = keywords.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String key = (String) pairs.getKey();
            adView.addCustomKeywords(key, keywords.get(key));
        }
        // Custom parameters go in after keywords, so a custom key with the same name is added
        // after the built-in value.
        it = customParameters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String key = (String) pairs.getKey();
            adView.addCustomKeywords(key, customParameters.get(key));
        }
        return adView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the order read in the Parcel constructor.
        out.writeSerializable(keywords);
        out.writeSerializable(customParameters);
        out.writeParcelable(location, 0);
    }

    public static final Creator<AppNexusExtras> CREATOR = new Creator<AppNexusExtras>() {
        public AppNexusExtras createFromParcel(Parcel in) {
            return new AppNexusExtras(in);
        }

        public AppNexusExtras[] newArray(int size) {
            return new AppNexusExtras[size];
        }
    };
}
