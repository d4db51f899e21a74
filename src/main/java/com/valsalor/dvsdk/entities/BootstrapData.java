package com.valsalor.dvsdk.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Bootstrap response parsed by Gson; the short JSON keys in the annotations must match the server
 * payload exactly.
 */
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
    /**
     * Intervals and times are plain longs; missing keys leave them 0.
     */
    @SerializedName("ti")
    private long traversalInterval;
    @SerializedName("vi")
    private long viewabilityInterval;
    @SerializedName("hi")
    private long jsInterval;
    @SerializedName("set")
    private long sessionEndTime;
    /**
     * An unknown or missing mode value leaves this field null.
     */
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
}
