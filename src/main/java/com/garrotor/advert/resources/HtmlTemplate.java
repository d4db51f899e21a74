/*
 * Builds ad HTML by loading a raw template resource and filling its two placeholders. Each public
 * getter picks a template (raw, regular, tracking ad, fullscreen or rectangle) and chooses phone
 * or tablet height, then delegates to buildHtml. Rectangle variants always use the phone height.
 */
package com.garrotor.advert.resources;

import android.content.Context;

import com.garrotor.advert.R;
import com.garrotor.advert.internal.Utils;

public class HtmlTemplate {

    /**
     * Values substituted for ###HEIGHT###. The short one is used for phone and rectangle
     * templates, and the tall one for tablet templates.
     */
    private static final String HEIGHT_SHORT = "50";
    private static final String HEIGHT_TALL = "90";

    public static String getPhoneRawHtml(Context ctx, boolean webLogoCentered) {
        return buildHtml(ctx, R.raw.template_raw, true, webLogoCentered);
    }

    public static String getPhoneRegularHtml(Context ctx, boolean webLogoCentered) {
        return buildHtml(ctx, R.raw.template_regular, true, webLogoCentered);
    }

    public static String getPhoneTrackingAdHtml(Context ctx, boolean webLogoCentered) {
        return buildHtml(ctx, R.raw.template_tracking_ad, true, webLogoCentered);
    }

    /**
     * Logo centering is fixed to false for fullscreen, so the body always gets margin: 0px.
     */
    public static String getPhoneFullscreenRawHtml(Context ctx) {
        return buildHtml(ctx, R.raw.template_fullscreen_raw, true, false);
    }

    public static String getTabletRawHtml(Context ctx, boolean webLogoCentered) {
        return buildHtml(ctx, R.raw.template_raw, false, webLogoCentered);
    }

    public static String getTabletRegularHtml(Context ctx, boolean webLogoCentered) {
        return buildHtml(ctx, R.raw.template_regular, false, webLogoCentered);
    }

    public static String getTabletTrackingAdHtml(Context ctx, boolean webLogoCentered) {
        return buildHtml(ctx, R.raw.template_tracking_ad, false, webLogoCentered);
    }

    public static String getTabletFullscreenRawHtml(Context ctx) {
        return buildHtml(ctx, R.raw.template_fullscreen_raw, false, false);
    }

    public static String getRectangleRawHtml(Context ctx, boolean webLogoCentered) {
        return buildHtml(ctx, R.raw.template_rectangle_raw, true, webLogoCentered);
    }

    public static String getRectangleRegularHtml(Context ctx, boolean webLogoCentered) {
        return buildHtml(ctx, R.raw.template_rectangle_regular, true, webLogoCentered);
    }

    public static String getRectangleTrackingAdHtml(Context ctx, boolean webLogoCentered) {
        return buildHtml(ctx, R.raw.template_rectangle_tracking_ad, true, webLogoCentered);
    }

    private static String buildHtml(Context ctx, int rawHtmlId, boolean isPhone, boolean webLogoCentered) {
        // String.replace substitutes every occurrence of each marker. For example, a tablet call
        // with webLogoCentered true yields height 90 and auto left and right margins. With
        // webLogoCentered false, the body gets margin: 0px instead.
        return Utils.
                loadTemplate(ctx, rawHtmlId).
                replace("###HEIGHT###", isPhone ? HEIGHT_SHORT : HEIGHT_TALL).
                replace("###BODY-MARGIN###", webLogoCentered ? "margin-left: auto; margin-right: auto;" : "margin: 0px;");
    }
}
