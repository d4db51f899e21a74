/*
 * Parses an HTML page with jsoup and returns a map with the content of the first element whose
 * property is og:image under "image", and of the first og:video under "video". The map is created
 * only when an og:image element is found; without one the method returns null. Exceptions during
 * parsing are logged, and whatever map exists so far, or null, is returned.
 */
package com.bridatra.touiteur.pictures.metadata.opengraph;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import com.bridatra.touiteur.log.PlumeLog;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OpenGraphParser {
    public static Map<String, Object> parseMeta(String response) throws XmlPullParserException, IOException {
        Map<String, Object> meta = null;

        if (response != null) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            StringReader reader = new StringReader(response);

            try {


                xpp.setInput(reader);

                // Empty base URI; attr below returns attribute text exactly as written, so
                // relative URLs are not resolved.
                Document doc = Parser.parse(response, "");

                Element imageMeta = doc.getElementsByAttributeValue("property", "og:image").first();
                if (imageMeta != null) {
                    String image = imageMeta.attr("content");
                    // jsoup's attr returns an empty string, not null, for a missing attribute, so
                    // any og:image tag creates the map, even one with no content.
                    if (image != null) {
                        meta = new HashMap<>();
                        meta.put("image", image);
                    }
                }

                Element videoMeta = doc.getElementsByAttributeValue("property", "og:video").first();
                if (videoMeta != null) {
                    meta.put("video", videoMeta.attr("content"));
                }
            } catch (Exception e) {
            PlumeLog.logError(OpenGraphParser.class, e.getMessage(), e);}
               finally {
                // Runs on success and on failure alike.
                reader.close();
            }
        }

        return meta;
    }
}
