/*
 * Scrapes a Periscope page through PeriscopeUrlFetcher. When the fetched values hold a "video"
 * entry, it returns a PeriscopeMedia with isVideo true and that entry as dataUrl; otherwise it
 * returns null. A null or empty url throws IllegalArgumentException.
 */
package com.galdenix.twitter.media;

import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.preview.periscope.PeriscopeUrlFetcher;

import java.util.Map;

public class PeriscopeMediaDataRetriever {

    public static PeriscopeMedia getMediaInfoByHtml(String url) {

        if ( url == null || url.length() < 1 ){
            throw new IllegalArgumentException("Periscope url is  empty");
        }

        Map<String, Object> values = PeriscopeUrlFetcher.getInstance().fetch( url ) ;
        TouiteurLog.d(PeriscopeMediaDataRetriever.class, "Periscope getMediaInfoByHtml values: " + values );
        PeriscopeMedia media = null;
        if ( values != null && values.containsKey("video") ) {
            media = new PeriscopeMedia();
            media.isVideo   = true;
            media.dataUrl   = (String) values.get("video") ;
        }
        return media;
    }


    public static class PeriscopeMedia {
        public boolean isVideo = false;
        public String dataUrl = "";
    }
}
