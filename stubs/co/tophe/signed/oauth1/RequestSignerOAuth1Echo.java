// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// OAuth Echo: signs a GET of the verify URL and hands that signature to the other service in
// the X-Verify-Credentials-Authorization header.
package co.tophe.signed.oauth1;

import co.tophe.HttpEngine;
import co.tophe.HttpException;
import co.tophe.signed.OAuthClientApp;
import co.tophe.signed.OAuthUser;

import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpParameters;

public class RequestSignerOAuth1Echo extends RequestSignerOAuth1 {
    private final String verifyUrl;
    private final String verifyRealm;

    public RequestSignerOAuth1Echo(OAuthClientApp clientApp, OAuthUser user, String verifyUrl, String verifyRealm) {
        super(clientApp, user);
        this.verifyUrl = verifyUrl;
        this.verifyRealm = verifyRealm;
    }

    @Override
    public void sign(HttpEngine<?, ?> httpEngine) throws HttpException {
        SignpostConsumer consumer = createConsumer();
        if (verifyRealm != null) {
            HttpParameters realm = new HttpParameters();
            realm.put("realm", verifyRealm);
            consumer.setAdditionalParameters(realm);
        }
        EngineRequestAdapter verify = new EngineRequestAdapter(verifyUrl);
        try {
            consumer.sign(verify);
        } catch (OAuthException e) {
            throw new HttpException.Builder(httpEngine.getHttpRequest(), null).setCause(e).setErrorMessage("OAuth Echo signature failed").build();
        }
        httpEngine.setHeader("X-Auth-Service-Provider", verifyUrl);
        httpEngine.setHeader("X-Verify-Credentials-Authorization", verify.getHeader("Authorization"));
    }
}
