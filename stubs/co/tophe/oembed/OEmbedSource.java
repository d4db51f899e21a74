// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the oEmbed endpoint of a provider, asked about one page URL.
package co.tophe.oembed;

import android.net.Uri;

import co.tophe.BaseHttpRequest;
import co.tophe.BaseResponseHandler;
import co.tophe.ServerException;
import co.tophe.UriParams;
import co.tophe.gson.BodyViaGson;

public class OEmbedSource {
    private final String endpoint;
    private final String url;

    public OEmbedSource(String endpoint, String url) {
        this.endpoint = endpoint;
        this.url = url;
    }

    public OEmbedSource(String endpoint, Uri url) {
        this(endpoint, url.toString());
    }

    public BaseHttpRequest<OEmbed, ServerException> createOembedRequest() {
        UriParams params = new UriParams(2);
        params.add("url", url);
        params.add("format", "json");
        return new BaseHttpRequest.Builder<OEmbed, ServerException>()
                .setUrl(endpoint, params)
                .setResponseHandler(new BaseResponseHandler<OEmbed>(new BodyViaGson<OEmbed>(OEmbed.class)))
                .build();
    }

    @Override
    public String toString() {
        return "OEmbedSource{" + endpoint + " for " + url + '}';
    }
}
