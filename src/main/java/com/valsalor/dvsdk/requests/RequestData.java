/*
 * Holds everything one outgoing measurement request carries, as a serializable record. Each
 * request class fills a fresh instance in its prepareRequestData with the fields it needs, then
 * sets status NotSent and a request type. Nearly every member is a plain getter and setter pair
 * with no checks, so fields a request does not set keep Java defaults (null, 0, 0.0, false). The
 * one exception is the quarter number, which is derived from a BucketsManager bucket type rather
 * than set directly.
 */
package com.valsalor.dvsdk.requests;

import com.valsalor.dvsdk.managers.BucketsManager;

import java.io.Serializable;

public class RequestData implements Serializable {

    /**
     * Stored by reference: the getter returns the exact array the setter received, so changes made
     * through either side are seen by the other.
     */
    private long[] buckets;
    private long audioBucket;
    private int quarterNumber;
    /**
     * The viewable accumulations have accessors named after them, but the two total fields below
     * are reached through getPortraitAccumulation/getLandscapeAccumulation and their setters.
     */
    private long viewablePortraitAccumulation;
    private long viewableLandscapeAccumulation;
    private long totalPortraitAccumulation;
    private long totalLandscapeAccumulation;
    private long initTimeMilliseconds;
    private long measuredMilliseconds;
    private String impressionId;
    /**
     * Stays null until a request sets it; every request class in this package sets NotSent when
     * preparing its data.
     */
    private RequestStatus requestStatus;
    private RequestType type;

    public long getViewablePortraitAccumulation() {
        return viewablePortraitAccumulation;
    }

    public void setViewablePortraitAccumulation(long viewablePortraitAccumulation) {
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
    }

    public long getViewableLandscapeAccumulation() {
        return viewableLandscapeAccumulation;
    }

    public void setViewableLandscapeAccumulation(long viewableLandscapeAccumulation) {
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
    }

    /**
     * Reads totalPortraitAccumulation, not the viewable one; setPortraitAccumulation writes the
     * same field.
     */
    public long getPortraitAccumulation() {
        return totalPortraitAccumulation;
    }

    public void setPortraitAccumulation(long portraitAccumulation) {
        this.totalPortraitAccumulation = portraitAccumulation;
    }

    /**
     * Reads and writes totalLandscapeAccumulation, mirroring the portrait pair above.
     */
    public long getLandscapeAccumulation() {
        return totalLandscapeAccumulation;
    }

    public void setLandscapeAccumulation(long landscapeAccumulation) {
        this.totalLandscapeAccumulation = landscapeAccumulation;
    }

    /**
     * Returns 0 until setQuarterNumber has run, because int fields start at 0.
     */
    public int getQuarterNumber() {
        return quarterNumber;
    }

    /**
     * Maps the bucket type to 1 to 4 in quartile order, for example MidQuartileVideoBuckets gives
     * 2 and CompleteVideoBuckets gives 4. Any other constant falls to default and gives 1, the
     * same as the first quartile. A null argument throws NullPointerException at the switch.
     */
    public void setQuarterNumber(BucketsManager.BucketsType bucketsType) {
        switch (bucketsType) {
            case FirstQuartileVideoBuckets:
                quarterNumber = 1;
                break;
            case MidQuartileVideoBuckets:
                quarterNumber = 2;
                break;
            case ThirdQuartileVideoBuckets:
                quarterNumber = 3;
                break;
            case CompleteVideoBuckets:
                quarterNumber = 4;
                break;
            default:
                quarterNumber = 1;
                break;
        }
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }

    /**
     * Declared after its accessors; field order has no effect in Java.
     */
    private String additionalParams;

    public long getAudioBucket() {
        return audioBucket;
    }

    public void setAudioBucket(long audioBucket) {
        this.audioBucket = audioBucket;
    }

    /**
     * The status a request moves through; prepareRequestData in each request class starts it at
     * NotSent.
     */
    public enum RequestStatus {
        NotSent, Sending, Sent
    }

    private String errorMessage;

    private int requestId;
    private float adWidth;
    private float adHeight;

    private int orientation;

    /**
     * Both coordinates stay 0.0 unless something sets them.
     */
    private double longitude;
    private double latitude;
    private String tagInfo;

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    private int viewId;

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public String getJsImpressionId() {
        return jsImpressionId;
    }

    public void setJsImpressionId(String jsImpressionId) {
        this.jsImpressionId = jsImpressionId;
    }

    /**
     * Among the request classes here, only SyncRequest sets this.
     */
    private String jsImpressionId;
    private String apiKey;
    private String requestUrl;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    public String getMainWindowName() {
        return mainWindowName;
    }

    public void setMainWindowName(String mainWindowName) {
        this.mainWindowName = mainWindowName;
    }

    public int getViewsFoundCount() {
        return viewsFoundCount;
    }

    public void setViewsFoundCount(int viewsFoundCount) {
        this.viewsFoundCount = viewsFoundCount;
    }

    public boolean isJavaScriptEnabled() {
        return javaScriptEnabled;
    }

    public void setJavaScriptEnabled(boolean javaScriptEnabled) {
        this.javaScriptEnabled = javaScriptEnabled;
    }

    private String webViewUrl;
    private String mainWindowName;
    private int viewsFoundCount;
    private boolean javaScriptEnabled;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public float getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(float adWidth) {
        this.adWidth = adWidth;
    }

    public float getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(float adHeight) {
        this.adHeight = adHeight;
    }

    public long getMeasuredMilliseconds() {
        return measuredMilliseconds;
    }

    public void setMeasuredMilliseconds(long measuredMilliseconds) {
        this.measuredMilliseconds = measuredMilliseconds;
    }

    public long getInitTimeMilliseconds() {
        return initTimeMilliseconds;
    }

    public void setInitTimeMilliseconds(long initTimeMilliseconds) {
        this.initTimeMilliseconds = initTimeMilliseconds;
    }

    public RequestType getRequestType() {
        return type;
    }

    public void setRequestType(RequestType type) {
        this.type = type;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long[] getBuckets() {
        return buckets;
    }

    public void setBuckets(long[] buckets) {
        this.buckets = buckets;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTagInfo(String tagInfo) {
        this.tagInfo = tagInfo;
    }

    public String getTagInfo() {
        return tagInfo;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    /**
     * Backed by the field isNative below; only ViewedRequest sets it here.
     */
    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean aNative) {
        isNative = aNative;
    }

    private boolean isNative;

}
