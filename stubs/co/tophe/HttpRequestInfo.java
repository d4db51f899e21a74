// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// what can be read of a request: method, URI, headers, body, signer and config.
package co.tophe;

import android.net.Uri;

import co.tophe.body.HttpBodyParameters;
import co.tophe.signed.RequestSigner;

public interface HttpRequestInfo {
    String getHttpMethod();

    Uri getUri();

    Header[] getAllHeaders();

    HttpBodyParameters getBodyParameters();

    RequestSigner getRequestSigner();

    HttpConfig getHttpConfig();
}
