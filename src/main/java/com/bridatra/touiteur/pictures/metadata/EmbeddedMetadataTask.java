/*
 * Builds a metadata map on call(). It fetches JSON text from metadataUrl and parses it with
 * JsonMetadataParser. If the map has no "image" key, it fetches and parses fallbackMetadataUrl and
 * copies that map's "image" value across. It then adds embeddedUrl under "embedded_url". A null
 * response, a failed parse or any exception gives a null result, and exceptions are logged.
 */
package com.bridatra.touiteur.pictures.metadata;

import android.net.Uri;

import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.metadata2.HttpClient;

import java.util.Map;
import java.util.concurrent.Callable;

public class EmbeddedMetadataTask implements Callable {

    private Uri embeddedUrl;
    private Uri metadataUrl;
    private Uri fallbackMetadataUrl;

    public EmbeddedMetadataTask(Uri embeddedUrl, Uri metadataUrl, Uri fallbackMetadataUrl) {
        this.embeddedUrl = embeddedUrl;
        this.metadataUrl = metadataUrl;
        this.fallbackMetadataUrl = fallbackMetadataUrl;
    }

    private Map<String, Object> loadMetadata() {

        try {

            String jsonMetadata = HttpClient.getInstance().fetchText(metadataUrl);

            // With no text from metadataUrl, the method skips to the final return null.
            if (jsonMetadata != null) {

                JsonMetadataParser parser = new JsonMetadataParser();
                Map<String, Object> metaMap = parser.parse(jsonMetadata);
                if (metaMap != null) {

                    // No image in the main metadata: take it from the fallback metadata
                    if (!metaMap.containsKey("image")) {

                        String fallbackResp = HttpClient
                                .getInstance().fetchText(fallbackMetadataUrl);
                        // If the fallback fetch gives null, parse returns null and the main map
                        // stays without an "image" key.
                        parser = new JsonMetadataParser();
                        Map<String, Object> fallbackMap = parser.parse(fallbackResp);
                        if (fallbackMap != null) {
                            String fallbackImageUrl = (String) fallbackMap.get("image");

                            // The key is added even when the fallback map has no "image", so the
                            // map can hold "image" with a null value.
                            metaMap.put("image", fallbackImageUrl);
                        }
                    }

                    // A null embeddedUrl throws here, and the catch below then turns the whole
                    // result into null.
                    metaMap.put("embedded_url", embeddedUrl.toString());
                }
                // metaMap can be null here when the main text did not parse.
                return metaMap;
            }
        } catch (Exception e) {
            PlumeLog.logError(EmbeddedMetadataTask.class,  e.getMessage(), e);
        }

        return null;
    }

    @Override
    public Object call() throws Exception {
        return loadMetadata();
    }
}
