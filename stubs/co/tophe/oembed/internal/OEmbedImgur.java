// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the imgur oEmbed provider.
package co.tophe.oembed.internal;

import android.net.Uri;

import co.tophe.oembed.OEmbedSource;

public final class OEmbedImgur {
    public static final OEmbedImgur INSTANCE = new OEmbedImgur();

    private OEmbedImgur() {
    }

    public OEmbedSource getSource(Uri uri) {
        return new OEmbedSource("https://api.imgur.com/oembed", uri);
    }
}
