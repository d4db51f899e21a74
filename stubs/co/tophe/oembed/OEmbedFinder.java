// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// finds the oEmbed provider of a page URL among the known ones.
package co.tophe.oembed;

import android.net.Uri;

import co.tophe.oembed.internal.OEmbedImgur;

public final class OEmbedFinder {
    private OEmbedFinder() {
    }

    /** @return null when no known provider serves this URL */
    public static OEmbedSource lookup(String url) {
        if (url == null)
            return null;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null)
            return null;
        if (host.equals("imgur.com") || host.endsWith(".imgur.com"))
            return OEmbedImgur.INSTANCE.getSource(uri);
        if (host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com"))
            return new OEmbedSource("https://www.youtube.com/oembed", uri);
        if (host.equals("vimeo.com") || host.endsWith(".vimeo.com"))
            return new OEmbedSource("https://vimeo.com/api/oembed.json", uri);
        return null;
    }
}
