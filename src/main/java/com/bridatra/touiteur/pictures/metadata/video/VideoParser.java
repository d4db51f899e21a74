/*
 * Parses an HTML page with jsoup and returns a map with the og:image content under "image" and the
 * href of the first rel="video_src" element under "video". The map is created only when an
 * og:image element is found, otherwise null is returned. Exceptions are swallowed without logging.
 */
package com.bridatra.touiteur.pictures.metadata.video;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class VideoParser {
    public static HashMap<String, Object> parseVideoMeta(String response) throws XmlPullParserException, IOException {
        HashMap<String, Object> meta = null;

        if (response != null) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            StringReader reader = new StringReader(response);

            try {


                xpp.setInput(reader);

                Document doc = Parser.parse(response, "");

                Element thumbnailMeta = doc.getElementsByAttributeValue("property", "og:image").first();
                if (thumbnailMeta != null) {
                    String thumbnail = thumbnailMeta.attr("content");
                    // jsoup's attr never returns null, so any og:image tag creates the map.
                    if (thumbnail != null) {
                        meta = new HashMap<String, Object>();
                        meta.put("image", thumbnail);
                    }
                }

                Element videoMeta;
                // Reads a link-style rel attribute and its href, unlike the og:video content used
                // by the Open Graph parser.
                videoMeta = doc.getElementsByAttributeValue("rel", "video_src").first();
                if (videoMeta != null) {
                    // When no og:image was found meta is still null here, so this put throws and
                    // the empty catch below leads to a null return.
                    meta.put("video", videoMeta.attr("href"));
                }

            } catch (Exception e) {
            } finally {
                reader.close();
            }
        }

        return meta;
    }
}
