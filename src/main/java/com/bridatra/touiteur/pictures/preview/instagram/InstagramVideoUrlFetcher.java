/*
 * Reads the Open Graph meta tags of an HTML page with Jsoup. The og:image content becomes the
 * image url and the og:video content the video url, each stored under the matching BaseFetcher
 * key.
 */
package com.bridatra.touiteur.pictures.preview.instagram;

import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.preview.BaseFetcher;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * InstagramVideoUrlFetcher gathers the video Url
 */
public class InstagramVideoUrlFetcher {

    /**
     * Retrieve video from Instagram HTML page
     *
     * @param html to parse
     * @return the image and video urls, or null
     */
    public Map<String, Object> fetch(String html) throws XmlPullParserException, IOException {
        // Stays null when html is null or the page has no og:image tag.
        Map<String, Object> retVal = null;

        if(html!=null) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            StringReader in = new StringReader(html);
            try {
                xpp.setInput(in);

                // We are using OG not Twitter Cards directly....
                Document jsoup = Jsoup.parse(html);
                // first() takes only the first matching tag. For example, a meta tag with
                // property="og:image" and content="a.jpg" yields "a.jpg".
                Element metaImage = jsoup.getElementsByAttributeValue("property", "og:image").first();
                if (metaImage != null) {
                    String imageUrl = metaImage.attr("content");
                    if (imageUrl != null) {
                        retVal = new HashMap<>();
                        retVal.put(BaseFetcher.KEY_IMAGE, imageUrl);
                    }
                }

                Element metaVideo = jsoup.getElementsByAttributeValue("property", "og:video").first();
                if (metaVideo != null) {
                    String videoUrl = metaVideo.attr("content");
                    retVal.put(BaseFetcher.KEY_VIDEO, videoUrl);
                }

            } catch (Exception e) {
                // A parse error is logged, and whatever was collected before it is returned.
                TouiteurLog.e(InstagramVideoUrlFetcher.class, e.getMessage(), e);
            } finally {
                if(in!=null) {
                    // Runs whether or not parsing succeeded.
                    in.close();
                }
            }
        }

        return retVal;
    }
}
