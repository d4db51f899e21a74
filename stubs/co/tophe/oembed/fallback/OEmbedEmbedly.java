// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the Embedly service, asked about any URL no known provider serves.
package co.tophe.oembed.fallback;

import co.tophe.oembed.OEmbedSource;

public class OEmbedEmbedly extends OEmbedSource {
    public OEmbedEmbedly(String url) {
        super("https://api.embed.ly/1/oembed", url);
    }
}
