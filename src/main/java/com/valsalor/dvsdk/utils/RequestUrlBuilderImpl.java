/*
 * Builds the HTTPS request URLs the SDK sends: a bootstrap request to a host fixed in code, then
 * mobVisit.json and event.gif requests whose host and session id come from the BootstrapData
 * passed to setBootstrapData. Each builder appends keys to a StringBuilder in a fixed order, adds
 * idfa when an advertising id has been fetched, adds location when both coordinates are nonzero,
 * adds a random cbust value, then strips every space from the result. Every builder except
 * buildBootstrapUrl dereferences bootstrapData, so setBootstrapData must run first.
 * fetchAdvertising starts an asynchronous fetch and onFetchAdInfoCompleted stores the id, so URLs
 * built before that callback carry no idfa.
 */
package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.valsalor.dvsdk.R;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.gps.ClientMetadata;
import com.valsalor.dvsdk.utils.gps.GpsHelper;

import java.net.URLEncoder;
import java.util.Random;

/**
 * Implements GpsHelperListener so GpsHelper can call back into this instance when its asynchronous
 * advertising-info fetch finishes.
 */
public class RequestUrlBuilderImpl implements RequestUrlBuilder, GpsHelper.GpsHelperListener {

    /**
     * Each key constant carries its own leading separator, "?" for the first key after the path
     * and "&" for the rest, so builders concatenate keys and values with no separator logic of
     * their own.
     */
    private final static String URL_ISNFIABVMS = "&isnsiabvms=";
    private final static String URL_VIEWABLE_LANDSCAPE_ACCUMULATION = "&vmsl=";
    private final static String URL_TOTAL_LANDSCAPE_ACCUMULATION = "&tmsl=";
    private final static String URL_VIEWABLE_PORTRAIT_ACCUMULATION = "&vmsp=";
    private final static String URL_TOTAL_PORTRAIT_ACCUMULATION = "&tmsp=";
    private final static String PROTOCOL_TO_USE = "https://";
    private final static String URL_IMPID = "?impid=";
    private final static String URL_VIT = "&vit=";
    private final static String URL_NAID = "&naid=";
    private final static String URL_NAN = "&nan=";
    private final static String URL_ABC = "&abc=";
    private final static String URL_DSV = "&dsv=";
    private final static String URL_GEO_LATITUDE = "&la=";
    private final static String URL_GEO_LONGITUDE = "&lo=";
    private final static String URL_SESSID = "&sessid=";
    private final static String URL_IDFA = "&idfa=";
    private final static String URL_DT = "&dt=";
    private final static String URL_SID = "&sid=";
    private final static String URL_UID = "&uid=";
    private final static String URL_ApiKey = "?apikey=";
    private final static String URL_TAGTYPE = "&tagtype=";
    private final static String URL_NAPT = "&napt=";
    private final static String URL_COMPIMPID = "&compImpId=";
    private final static String URL_ISIABVMS = "&isiabvms=";
    private final static String URL_ISAVMMS = "&isavmms=";
    private final static String URL_ISBXDMS = "&isbxdms=";
    private final static String URL_ISPNVMS = "&ispvms=";
    private final static String URL_AVMIN = "&avmin=";
    private final static String URL_AVMAX = "&avmax=";
    private final static String URL_CACHEBUSTER = "&cbust=";
    private final static String URL_CMP = "&cmp=";
    private final static String URL_ADID = "&adid=";
    private final static String URL_NAPR = "&napr=";
    private final static String URL_CTX = "&ctx=";
    private final static String URL_DVTAGVER = "&dvtagver=";
    private final static String URL_VPHGT = "&vphgt=";
    private final static String URL_VPWDTH = "&vpwdth=";
    private final static String URL_ISHEMS = "&ishems=";
    private final static String URL_ADHGT = "&adhgt=";
    private final static String URL_ADWDTH = "&adwdth=";
    private final static String URL_ADSRV = "&adsrv=";
    private final static String URL_ISMMS = "&ismms=";
    private final static String URL_AWVU = "&awvu=";
    private final static String URL_DWVS = "&dwvs=";
    private final static String URL_PLC = "&plc=";
    private final static String URL_JSE = "&jse=";
    private final static String URL_VIEWABILITY_INTEGRATION = "&vit=";
    private final static String URL_WINDOW_NAME = "&winname=";
    private final static String URL_ISDVVID = "&isdvvid=";
    private final static String URL_IMPRESSION_ORIGIN = "&origin=";

    /**
     * Null until onFetchAdInfoCompleted runs; every builder checks for null and empty before
     * appending idfa.
     */
    private String advertisingId;
    /**
     * Source of the app label, package name, SDK version string and display metrics used in the
     * URLs.
     */
    private Context context;
    /**
     * Supplies the host name and session id for every URL except the bootstrap one; null until
     * setBootstrapData is called.
     */
    private BootstrapData bootstrapData;


    public RequestUrlBuilderImpl(Context context){
        this.context = context;
    }

    @Override
    public void fetchAdvertising() {
        // With limit ad tracking on, no fetch starts, so advertisingId keeps its current value,
        // which is null if no fetch ever completed.
        if (!GpsHelper.isLimitAdTrackingEnabled(context)) {
            // Returns before the id is known; the result arrives later through
            // onFetchAdInfoCompleted.
            GpsHelper.fetchAdvertisingInfoAsync(context, this);
        }
    }

    @Override
    public void setBootstrapData(BootstrapData bootstrapData){
        this.bootstrapData = bootstrapData;
    }

    @Override
    public String buildBootstrapUrl(String apiKey) {

        // A labelRes of 0 means the label is not a string resource, so PackageManager supplies it;
        // otherwise the resource id is resolved with getString.
        int stringId = context.getApplicationInfo().labelRes;
        String appName = stringId == 0 ? context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString() : context.getString(stringId);
        String bundleName = context.getPackageName();
        String dsv = context.getString(R.string.dv_sdk_version);

        StringBuilder sb = new StringBuilder();

        // The host here does not depend on bootstrapData, so this URL can be built before
        // setBootstrapData is called.
        sb.append(PROTOCOL_TO_USE).append("tps.valsalor.com/mobinit.json");

        // apikey is the first key after the path, which is why URL_ApiKey starts with "?".
        sb.append(URL_ApiKey).append(apiKey);
        // The package name is sent twice, under naid and under abc.
        sb.append(URL_NAID).append(bundleName);
        sb.append(URL_NAN).append(appName);
        sb.append(URL_ABC).append(bundleName);
        sb.append(URL_DSV).append(dsv);

        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(advertisingId);
        }

        // A new Random on each call gives a signed int, so the value can be negative, for example
        // "&cbust=-183622".
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        // Values are appended unencoded, and this step removes spaces inside them as well, so an
        // app label "My App" is sent as "MyApp".
        String url = sb.toString().replace(" ", "");

        return url;
    }

    /**
     * Builds the mobVisit.json request: app and session keys, then intersection under awvu and
     * winState under dwvs, optional keys, location, cbust, and finally caller-supplied extras and
     * origin=2.
     */
    @Override
    public String buildVisitUrl(String apiKey, String intersection, String winName, int winState, boolean jse, double longitude,double latitude, String businessDimensions, String origin) {

        int stringId = context.getApplicationInfo().labelRes;
        String appName = stringId == 0 ? context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString() : context.getString(stringId);
        String bundleName = context.getPackageName();
        String dsv = context.getString(R.string.dv_sdk_version);

        StringBuilder sb = new StringBuilder();

        // A NullPointerException is thrown here if setBootstrapData has not been called.
        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/mobVisit.json");
        sb.append(URL_ApiKey).append(apiKey);
        sb.append(URL_NAN).append(appName);
        sb.append(URL_NAID).append(bundleName);
        sb.append(URL_ABC).append(bundleName);
        sb.append(URL_DSV).append(dsv);
        sb.append(URL_SESSID).append(bootstrapData.getSessionId());

        sb.append(URL_AWVU).append(intersection);
        sb.append(URL_DWVS).append(winState);
        sb.append(URL_VIT).append("4");

        // Only null skips the key; an empty winName still writes "&winname=" with no value.
        if (winName != null){
            sb.append(URL_WINDOW_NAME).append(winName);
        }

        // jse is sent only when false; true is signalled by the key being absent.
        if (!jse){
            sb.append(URL_JSE).append("false");
        }

        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(advertisingId);
        }
        // Location is added only when both coordinates are nonzero; see addLocationData.
        addLocationData(longitude,latitude, sb);

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        // Appended with no separator, so in this builder the string must begin with its own "&";
        // the event.gif builders add the "&" themselves.
        if (businessDimensions != null && !businessDimensions.isEmpty()){
            sb.append(businessDimensions);
        }
        // origin is written after an "&", so it should be a complete key=value pair.
        if (origin != null && !origin.isEmpty()){
            sb.append("&").append(origin);
        }

        // origin=2 is written on every visit URL, after any caller-supplied origin.
        sb.append(URL_IMPRESSION_ORIGIN).append("2");

        String url = sb.toString().replace(" ", "");

        return url;
    }

    /**
     * Builds an event.gif URL with viewport and ad sizes, ismms, idfa, location, cbust, the four
     * accumulation sums, vit and business dimensions, in that order.
     */
    @Override
    public String buildMeasuredUrl(String impressionId, float bannerWidth, float bannerHeight, String businessDimensions, long ismms,double longitude,double latitude, long intersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum) {
        String dsv = context.getString(R.string.dv_sdk_version);
        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/event.gif");
        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(bootstrapData.getSessionId());
        sb.append(URL_DSV).append(dsv);

        // add dimentions details
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixel sizes are divided by density to give dp, so a 1080 px wide screen at density 3.0
        // is written as "&vpwdth=360.0".
        float scaledDensity = displayMetrics.density;
        float screenWidth = displayMetrics.widthPixels / scaledDensity;
        float screenHeight = displayMetrics.heightPixels / scaledDensity;

        sb.append(URL_VPWDTH).append(screenWidth);
        sb.append(URL_VPHGT).append(screenHeight);
        // Banner sizes are written as floats exactly as passed, for example "&adwdth=320.0".
        sb.append(URL_ADWDTH).append(bannerWidth);
        sb.append(URL_ADHGT).append(bannerHeight);

        sb.append(URL_ISMMS).append(ismms);

        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(advertisingId);
        }

        addLocationData(longitude,latitude,sb);

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        // The intersection sums go under vmsp/vmsl and the viewability sums under tmsp/tmsl; every
        // event builder that sends these uses the same mapping.
        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(intersectionPortraitSum);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(intersectionLandscapeSum);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(viewabilityPortraitSum);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(viewabilityLandscapeSum);
        sb.append(URL_VIT).append("4");
        // append business dimentions data
        if(businessDimensions !=null && !businessDimensions.isEmpty()) {
            sb.append("&").append(businessDimensions);
        }

        return sb.toString().replace(" ", "");
    }

    /**
     * Builds the mute event.gif URL; it has no size keys, no ismms and no idfa, and business
     * dimensions come before cbust.
     */
    @Override
    public String buildMuteUrl(String impressionId, String businessDimensions,double longitude,double latitude, long intersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum) {
        String dsv = context.getString(R.string.dv_sdk_version);
        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/event.gif");
        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(bootstrapData.getSessionId());
        sb.append(URL_DSV).append(dsv);

        addLocationData(longitude,latitude,sb);

        if(businessDimensions !=null && !businessDimensions.isEmpty()) {
            sb.append("&").append(businessDimensions);
        }
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(intersectionPortraitSum);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(intersectionLandscapeSum);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(viewabilityPortraitSum);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(viewabilityLandscapeSum);
        sb.append(URL_VIT).append("4");



        return sb.toString().replace(" ", "");
    }

    /**
     * Produces the same keys in the same order as buildPauseUrl; neither adds idfa.
     */
    @Override
    public String buildStartUrl(String impressionId, String businessDimensions,double longitude, double latitude, long intersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum) {
        String dsv = context.getString(R.string.dv_sdk_version);
        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/event.gif");
        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(bootstrapData.getSessionId());
        sb.append(URL_DSV).append(dsv);

        addLocationData(longitude,latitude,sb);

        sb.append(URL_VIT).append("4");
        if(businessDimensions != null && !businessDimensions.isEmpty()) {
            sb.append("&").append(businessDimensions);
        }

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(intersectionPortraitSum);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(intersectionLandscapeSum);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(viewabilityPortraitSum);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(viewabilityLandscapeSum);

        String url = sb.toString().replace(" ", "");

        return url;
    }

    /**
     * Same key layout as buildStartUrl: location, vit, optional business dimensions, cbust, then
     * the four sums.
     */
    @Override
    public String buildPauseUrl(String impressionId, String businessDimensions,double longitude, double latitude, long intersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum) {
        String dsv = context.getString(R.string.dv_sdk_version);
        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/event.gif");
        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(bootstrapData.getSessionId());
        sb.append(URL_DSV).append(dsv);

        addLocationData(longitude,latitude,sb);

        sb.append(URL_VIT).append("4");
        if(businessDimensions != null && !businessDimensions.isEmpty()) {
            sb.append("&").append(businessDimensions);
        }

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(intersectionPortraitSum);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(intersectionLandscapeSum);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(viewabilityPortraitSum);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(viewabilityLandscapeSum);

        String url = sb.toString().replace(" ", "");

        return url;
    }

    /**
     * Builds the viewed event.gif URL, adding ispvms, isiabvms and ismms to the common event keys.
     */
    @Override
    public String buildViewedUrl(String impressionId,long startTime,long measuredTime, double longitude, double latitude,long inetersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum, boolean measuredStatus) {
        String dsv = context.getString(R.string.dv_sdk_version);
        // Elapsed milliseconds since startTime; abs keeps the value positive if startTime is ahead
        // of the clock, so now 10500 and start 10000, or the reverse, both give 500.
        long isiabvms = Math.abs(System.currentTimeMillis() - startTime);
        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/event.gif");
        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(bootstrapData.getSessionId());
        sb.append(URL_DSV).append(dsv);
        // The boolean is written as "true" or "false".
        sb.append(URL_ISPNVMS).append(measuredStatus);
        sb.append(URL_VIT).append("4");
        sb.append(URL_ISIABVMS).append(isiabvms);
        sb.append(URL_ISMMS).append(measuredTime);

        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(advertisingId);
        }

        addLocationData(longitude,latitude,sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());


        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(inetersectionPortraitSum);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(intersectionLandscapeSum);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(viewabilityPortraitSum);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(viewabilityLandscapeSum);

        String url = sb.toString().replace(" ", "");

        return url;
    }

    /**
     * Builds an event.gif URL from a bucket array whose last element is napt and whose other
     * elements are sent as b0, b1 and so on.
     */
    @Override
    public String buildBucketsUrl(String impressionId, long measuredTime,long buckets[], double longitude, double latitude,long inetersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum) {
        String dsv = context.getString(R.string.dv_sdk_version);
        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/event.gif");
        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(bootstrapData.getSessionId());
        sb.append(URL_DSV).append(dsv);

        sb.append(URL_ISMMS).append(measuredTime);
        sb.append(URL_VIT).append("4");

        long bucketsSum = 0;
        // The last element is left out of the loop and of the sum: for {100, 200, 50} the URL gets
        // "&b0=100&b1=200&isbxdms=300&napt=50".
        for (int i = 0; i < buckets.length - 1; i++) {
            sb.append("&b").append(i).append("=").append(buckets[i]);
            bucketsSum += buckets[i];
        }


        sb.append(URL_ISBXDMS).append(bucketsSum);
        // buckets must have at least one element; an empty array throws
        // ArrayIndexOutOfBoundsException here, and a single element gives no b keys, isbxdms=0 and
        // napt equal to that element.
        sb.append(URL_NAPT).append(buckets[buckets.length - 1]);


        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(advertisingId);
        }

        addLocationData(longitude,latitude,sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());



        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(inetersectionPortraitSum);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(intersectionLandscapeSum);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(viewabilityPortraitSum);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(viewabilityLandscapeSum);

        return sb.toString().replace(" ", "");
    }

    /**
     * Builds a video buckets URL whose bucket keys are prefixed with "q" plus contentId, followed
     * by the ad bucket, isbxdms, napt and the usual trailing keys.
     */
    @Override
    public String buildVideoBucketsUrl(String impressionId, int contentId,long measuredTime, long buckets[], long adBucket, String businessDimensions, double longitude, double latitude,long inetersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum) {
        String dsv = context.getString(R.string.dv_sdk_version);

        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/event.gif");
        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(bootstrapData.getSessionId());
        sb.append(URL_DSV).append(dsv);

        sb.append(URL_ISMMS).append(measuredTime);
        // measuredTime is written twice, under ismms and under isavmms.
        sb.append(URL_ISAVMMS).append(measuredTime);
        sb.append(URL_VIT).append("4");

        if (businessDimensions != null && !businessDimensions.isEmpty()) {
            sb.append("&").append(businessDimensions);
        }

        long bucketsSum = 0;
        String cid = "q" + contentId;
        for (int i = 0; i < buckets.length - 1; i++) {
            // Zero buckets are skipped, so for contentId 2 and {0, 40, 7} only "&q2b1=40" is
            // written, isbxdms is 40 and napt is 7.
            if(buckets[i] != 0) {
                sb.append("&").append(cid).append("b").append(i).append("=").append(buckets[i]);
                bucketsSum += buckets[i];
            }

        }


        // The ad bucket is written even when it is zero, as "&q2ad=0" for contentId 2.
        sb.append("&").append(cid).append("ad").append("=").append(adBucket);

        sb.append(URL_ISBXDMS).append(bucketsSum);
        sb.append(URL_NAPT).append(buckets[buckets.length - 1]);

        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(advertisingId);
        }


        addLocationData(longitude,latitude,sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());


        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(inetersectionPortraitSum);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(intersectionLandscapeSum);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(viewabilityPortraitSum);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(viewabilityLandscapeSum);

        String url = sb.toString().replace(" ", "");

        return url;

    }

    /**
     * Builds a sync event.gif URL; compImpId is added only when it is non-null and non-empty.
     */
    @Override
    public String buildSyncUrl(String impressionId, String compImpId, double longitude, double latitude) {
        String dsv = context.getString(R.string.dv_sdk_version);
        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/event.gif");
        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(bootstrapData.getSessionId());
        sb.append(URL_DSV).append(dsv);
        sb.append(URL_VIT).append("4");

        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(advertisingId);
        }

        if (compImpId != null && !compImpId.isEmpty()) {
            sb.append(URL_COMPIMPID).append(compImpId);
        }

        addLocationData(longitude,latitude,sb);

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());
        String url = sb.toString().replace(" ", "");

        return url;
    }

    /**
     * A null impressionId leaves out impid, so the first key added after the path is sessid.
     * In that case sessid is written with a "?" separator in place of the "&".
     */
    @Override
    public String buildErrorUrl(String impressionId, long hems, String reason, double longitude, double latitude) {

        String dsv = context.getString(R.string.dv_sdk_version);
        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName()).append("/event.gif");

        if (impressionId != null) {
            sb.append(URL_IMPID).append(impressionId);
        }
        // replace turns "&sessid=" into "?sessid=", so sessid becomes the first query key when
        // impid is absent.
        sb.append(impressionId != null ? URL_SESSID : URL_SESSID.replace('&', '?')).append(bootstrapData.getSessionId());

        sb.append(URL_DSV).append(dsv);

        sb.append(URL_ISHEMS).append(hems);

        // reason is appended unencoded; only its spaces are removed by the final replace.
        sb.append(URL_NAPR).append(reason);

        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(advertisingId);
        }

        // In this builder cbust comes before the location keys.
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());


        addLocationData(longitude,latitude,sb);

        return sb.toString().replace(" ", "");
    }

    /**
     * Reads the id from ClientMetadata when the callback fires; a null or empty result makes the
     * builders leave idfa out.
     */
    @Override
    public void onFetchAdInfoCompleted() {
        advertisingId = ClientMetadata.getInstance(context).getDeviceId();
    }

    /**
     * Appends lo and then la, each URL-encoded from Double.toString, for example -73.98 stays
     * "-73.98" and 1.0E-5 stays "1.0E-5".
     */
    private void addLocationData(double longitude, double latitude, StringBuilder sb){
        // Both must be nonzero, so a point exactly on the equator or the prime meridian is left
        // out along with the 0,0 default.
        if (longitude != 0 && latitude != 0){
            try {
                sb.append(URL_GEO_LONGITUDE).append(URLEncoder.encode(String.valueOf(longitude), "utf-8"));
                sb.append(URL_GEO_LATITUDE).append(URLEncoder.encode(String.valueOf(latitude), "utf-8"));
            }catch (Exception ex){
            }
        }
    }
}
