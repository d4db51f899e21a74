// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the store that adds cookies to requests and keeps the ones answers set.
package co.tophe;

import java.io.IOException;

public interface CookieManager {
    void setHttpEngineCookies(HttpEngine<?, ?> http);

    void onCookiesReceived(ImmutableHttpRequest http) throws IOException;
}
