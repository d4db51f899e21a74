package com.bridatra.touiteur.pictures.metadata.opengraph;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import com.bridatra.touiteur.log.PlumeLog;

import org.a.b.e;
import org.a.b.g;
import org.a.c.f;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OpenGraphParser {
    /**
     * Returns a map with "image" and possibly "video", or null when no og:image content is found
     * or parsing fails.
     */
    public static Map<String, Object> parseMeta(String response) throws XmlPullParserException, IOException {
        Map<String, Object> meta = null;

        if (response != null) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            StringReader reader = new StringReader(response);

            try {


                xpp.setInput(reader);

                // The HTML is parsed from the string itself; the pull parser set up above does not
                // feed this document.
                e doc = f.a(response, "");

                g imageMeta = doc.b("property", "og:image").a();
                if (imageMeta != null) {
                    String image = imageMeta.a("content");
                    if (image != null) {
                        meta = new HashMap<>();
                        meta.put("image", image);
                    }
                }

                // The map is created only when an image was found, so a page with og:video but no
                // og:image hits a null map here; that exception is caught below and null is
                // returned.
                g videoMeta = doc.b("property", "og:video").a();
                if (videoMeta != null) {
                    meta.put("video", videoMeta.a("content"));
                }
            } catch (Exception e) {
            PlumeLog.logError(OpenGraphParser.class, e.getMessage(), e);}
               finally {
                // Always closes the reader, whether parsing succeeded or failed.
                reader.close();
            }
        }

        return meta;
    }
}
