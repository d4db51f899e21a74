/*
 * Parses a VAST XML stream with XmlPullParser into a map of query strings keyed by event name,
 * plus a DV_TAG flag. GetVastUrlParams seeds the map with eight keys (DV_TAG, start, complete,
 * firstQuartile, midpoint, thirdQuartile, mute, pause), all empty, then parseXMLAndStoreIt walks
 * the start tags: Tracking tags go to getCDataTracking with their event attribute, and Impression
 * tags go to getCDataImpression. Only keys already in the map are stored, so events outside that
 * set are dropped. Parse errors are printed and the map is returned with whatever was collected up
 * to that point. DV_TAG becomes "yes" once a start tracking URL or an Impression URL matches the
 * host check.
 */
package com.valsalor.dvsdk.utils;

import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pulls the ValsaLor query strings out of VAST tracking and impression URLs, keyed by event
 * name.
 */
public class VastFileReader {
    private static final String TAG = "VastFileReader";

    public static Map<String, String> GetVastUrlParams(InputStream inputStream) {
        Map<String, String> params = new HashMap<String, String>();

        // The seeding matters: both helpers store only keys already present, and getCDataTracking
        // appends to non-empty values.
        params.put("DV_TAG", "");
        params.put("start", "");
        params.put("complete", "");
        params.put("firstQuartile", "");
        params.put("midpoint", "");
        params.put("thirdQuartile", "");
        params.put("mute", "");
        params.put("pause", "");



        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            String NSP = "http://xmlpull.org/v1/doc/features.html#process-namespaces";
            // With namespace processing off, getName returns raw names including any prefix, so a
            // prefixed tag such as "vast:Tracking" does not match the checks below.
            parser.setFeature(NSP, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(inputStream, null);
            parseXMLAndStoreIt(parser, params);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Reads the URL from a CDATA section inside the tag, skipping tokens until that section or the
     * end of the tag. If the tag has no CDATA section, nothing is stored.
     * Only URLs whose host contains valsalor.com and that have a query are kept.
     */
    private static void getCDataTracking(XmlPullParser xpp, Map<String, String> params, String event) {
        try {
            // At a START_TAG getText is null, so this branch is taken when called from
            // parseXMLAndStoreIt.
            if (xpp.getText() == null) {
                Log.d(TAG, "text is null ");

                int eventType = xpp.nextToken();
                // nextToken reports CDATA as CDSECT instead of merging it into TEXT, so whitespace
                // and comments before the section are skipped.
                while (eventType != XmlPullParser.CDSECT && eventType != XmlPullParser.END_TAG
                        && eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xpp.nextToken();
                }

                Log.d(TAG, "have  CDSECT");
                String url = xpp.getText();

                if (url != null && !url.isEmpty() && params.containsKey(event)) {
                    // Line breaks inside the CDATA are removed so a URL split across lines still
                    // parses as a URI.
                    url = url.replace("\r", "");
                    url = url.replace("\n", "");

                    URI u = new URI(url);
                    String host = u.getHost();
                    String query = u.getQuery();

                    if (host != null && query != null && host.toLowerCase(Locale.ENGLISH).contains("valsalor.com")) {
                        String currentParams = params.get(event);

                        // For start, an existing value is kept and later URLs are ignored; other
                        // events join queries with "&", so "a=1" then "b=2" gives "a=1&b=2".
                        if (!currentParams.isEmpty()) {
                            if ("start".equalsIgnoreCase(event)) {

                            } else {
                                currentParams += "&" + query;
                                params.put(event, currentParams);
                            }

                        } else { //empty
                            params.put(event, query);
                        }

                        // DV_TAG is set for any matching start URL, even one ignored because start
                        // already held a value.
                        if("start".equalsIgnoreCase(event))
                            params.put("DV_TAG", "yes");

                        Log.d(TAG, "url " + params.get(event));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void getCDataImpression(XmlPullParser xpp, Map<String, String> params) {
        try {
            if (xpp.getText() == null) {
                Log.d(TAG, "text is null ");

                int eventType = xpp.nextToken();
                while (eventType != XmlPullParser.CDSECT && eventType != XmlPullParser.END_TAG
                        && eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xpp.nextToken();
                }

                Log.d(TAG, "have  CDSECT");
                String url = xpp.getText();

                // Only the start key's presence is checked, and a matching query is stored under
                // start.
                if (url != null && !url.isEmpty() && params.containsKey("start")) {
                    url = url.replace("\r", "");
                    url = url.replace("\n", "");

                    URI u = new URI(url);
                    String host = u.getHost();
                    String query = u.getQuery();

                    if (host != null && query != null && host.toLowerCase(Locale.ENGLISH).contains("valsalor.com")) {
                        // Overwrites start, so an Impression replaces a query taken from a start
                        // Tracking tag, while a later start Tracking tag cannot replace an
                        // Impression's query.
                        params.put("start", query);
                        params.put("DV_TAG", "yes");
                        Log.d(TAG, "url " + params.get("start"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void parseXMLAndStoreIt(XmlPullParser xpp, Map<String, String>  params) {
        try {
            int eventType = xpp.getEventType();
            // eventName is carried across tags, so a Tracking tag with no event attribute reuses
            // the previous tag's name, or "" before any, which is not a key and stores nothing.
            String eventName = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();

                if (name != null) {
                    Log.d(TAG, name);
                }

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        Log.d(TAG, "START_TAG");

                        if (name != null && name.equalsIgnoreCase("Tracking")) {
                            int attributesCount = xpp.getAttributeCount();
                            for (int i = 0; i < attributesCount; i++) {
                                String attributeName = xpp.getAttributeName(i);
                                if (attributeName.equals("event")) {
                                    eventName = xpp.getAttributeValue(i);
                                    Log.d(TAG, "event " + eventName);
                                    break;
                                }
                            }

                            getCDataTracking(xpp, params, eventName);

                        } else if (name != null && name.equalsIgnoreCase("Impression")) {
                            getCDataImpression(xpp, params);
                        }


                        break;
                    case XmlPullParser.TEXT:
                        String text = xpp.getText();
                        Log.d(TAG, "text " + text);


                        break;
                    case XmlPullParser.CDSECT:
                        Log.d(TAG, "CDSECT");
                        break;
                    case XmlPullParser.END_TAG:
                        Log.d(TAG, "END_TAG");
                        break;
                    default:
                        break;

                }
                // The helpers may already have advanced the parser to a CDSECT or END_TAG inside
                // the tag; next moves on from there.
                eventType = xpp.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
