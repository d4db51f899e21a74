// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// OAuth 1.0a HMAC-SHA1 signature in the Authorization header, made with signpost.
package co.tophe.signed.oauth1;

import co.tophe.HttpEngine;
import co.tophe.HttpException;
import co.tophe.signed.AbstractOAuthSigner;
import co.tophe.signed.OAuthClientApp;
import co.tophe.signed.OAuthUser;

import oauth.signpost.exception.OAuthException;

public class RequestSignerOAuth1 extends AbstractOAuthSigner {
    private final OAuthClientApp clientApp;

    public RequestSignerOAuth1(OAuthClientApp clientApp, OAuthUser user) {
        super(user);
        this.clientApp = clientApp;
    }

    SignpostConsumer createConsumer() {
        SignpostConsumer consumer = new SignpostConsumer(clientApp.getConsumerKey(), clientApp.getConsumerSecret());
        OAuthUser user = getOAuthUser();
        if (user != null)
            consumer.setTokenWithSecret(user.getToken(), user.getTokenSecret());
        return consumer;
    }

    @Override
    public void sign(HttpEngine<?, ?> httpEngine) throws HttpException {
        try {
            createConsumer().sign(new EngineRequestAdapter(httpEngine));
        } catch (OAuthException e) {
            throw new HttpException.Builder(httpEngine.getHttpRequest(), null).setCause(e).setErrorMessage("OAuth signature failed").build();
        }
    }
}
