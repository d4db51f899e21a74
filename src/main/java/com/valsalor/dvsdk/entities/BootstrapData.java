/*
 * Holds the bootstrap settings read from a JSON response: the constructor turns the JSONObject
 * back into text, lets Gson fill a temporary instance by the short keys in the SerializedName
 * annotations, and copies each field across. The three string lists become empty lists when their
 * keys are absent. Strings and the nested functions object stay null, and numbers stay 0. The
 * getters return the stored values, and the mode is converted to a ModeDefinition on each call.
 */
package com.valsalor.dvsdk.entities;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BootstrapData
{
    @SerializedName("js")
    private String jsResponse;
    @SerializedName("p")
    private ArrayList<String> adClasses;
    @SerializedName("fb")
    private ArrayList<String> featureBits;
    @SerializedName("a")
    private String tpsDnsName;
    @SerializedName("sessid")
    private String sessionId;
    @SerializedName("ti")
    private long traversalInterval;
    @SerializedName("vi")
    private long viewabilityInterval;
    @SerializedName("hi")
    private long jsInterval;
    @SerializedName("set")
    private long sessionEndTime;
    @SerializedName("mod")
    private Mode modeValue;
    @SerializedName("err")
    private int maxErrorReporting;
    @SerializedName("hir")
    private int jsRetryCount;
    @SerializedName("cd")
    private ArrayList<String> contentDescriptions;
    @SerializedName("jse")
    private BootstrapDataJsApiFunctions bootstrapDataJsApiFunctions;
    @SerializedName("lmrm")
    private int locationMinimumRefreshTime;

    /**
     * Gives Gson a no-arg constructor for the temporary instance read in the JSON constructor; it
     * sets no field, so its lists start null.
     */
    private BootstrapData() {
    }

    /**
     * Reads the bootstrap response by the same keys Gson uses to store it.
     */
    public BootstrapData(JSONObject json) {
        // Keys missing from the JSON leave Java defaults, so {"ti":500} yields traversalInterval
        // 500 and every other long or int 0.
        BootstrapData read = new Gson().fromJson(json.toString(), BootstrapData.class);
        jsResponse = read.jsResponse;
        // Null lists become empty ones here, so getAdClasses and getContentDescriptions do not
        // return null for an object built from JSON.
        adClasses = read.adClasses != null ? read.adClasses : new ArrayList<String>();
        featureBits = read.featureBits != null ? read.featureBits : new ArrayList<String>();
        tpsDnsName = read.tpsDnsName;
        sessionId = read.sessionId;
        traversalInterval = read.traversalInterval;
        viewabilityInterval = read.viewabilityInterval;
        jsInterval = read.jsInterval;
        sessionEndTime = read.sessionEndTime;
        modeValue = read.modeValue;
        maxErrorReporting = read.maxErrorReporting;
        jsRetryCount = read.jsRetryCount;
        contentDescriptions = read.contentDescriptions != null ? read.contentDescriptions : new ArrayList<String>();
        bootstrapDataJsApiFunctions = read.bootstrapDataJsApiFunctions;
        locationMinimumRefreshTime = read.locationMinimumRefreshTime;
    }

    public String getJsResponse() {
        return jsResponse;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object.
     */
    public List<String> getAdClasses() {
        return adClasses;
    }

    public boolean containsFeatureBit(String featureBit) {
        // False both when the bit is absent and when the list is null.
        return featureBits != null && featureBits.contains(featureBit);
    }

    public String getTpsDnsName() {
        return tpsDnsName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTraversalInterval() {
        return traversalInterval;
    }

    public long getViewabilityInterval() {
        return viewabilityInterval;
    }

    public long getJsInterval() {
        return jsInterval;
    }

    public long getSessionEndTime() {
        return sessionEndTime;
    }

    public ModeDefinition getMode() {
        // Null when the response had no mode; otherwise a new definition is built from the Mode
        // value on every call.
        return modeValue == null ? null : modeValue.toDefinition();
    }

    public int getMaxErrorReporting() {
        return maxErrorReporting;
    }

    public int getJsRetryCount() {
        return jsRetryCount;
    }

    public List<String> getContentDescriptions() {
        return contentDescriptions;
    }

    public BootstrapDataJsApiFunctions getBootstrapDataJsApiFunctions() {
        return bootstrapDataJsApiFunctions;
    }

    public int getLocationMinimumRefreshTime() {
        return locationMinimumRefreshTime;
    }
}
