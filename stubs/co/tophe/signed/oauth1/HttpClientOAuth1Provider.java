// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the OAuth 1.0a sign-in dance (request token, authorize, access token) with signpost over
// HttpURLConnection.
package co.tophe.signed.oauth1;

import co.tophe.signed.OAuthClientApp;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpParameters;

public class HttpClientOAuth1Provider {
    private final DefaultOAuthProvider provider;
    private final OAuthConsumer consumer;

    public HttpClientOAuth1Provider(OAuthClientApp clientApp, String requestTokenUrl, String accessTokenUrl, String authorizeUrl) {
        this.consumer = new DefaultOAuthConsumer(clientApp.getConsumerKey(), clientApp.getConsumerSecret());
        this.provider = new DefaultOAuthProvider(requestTokenUrl, accessTokenUrl, authorizeUrl);
    }

    /** @return the URL of the page where the user authorizes the application */
    public String retrieveRequestToken(String callbackUrl) throws OAuthMessageSignerException, OAuthNotAuthorizedException,
            OAuthExpectationFailedException, OAuthCommunicationException {
        return provider.retrieveRequestToken(consumer, callbackUrl);
    }

    /** Exchanges the authorized request token for the user's access token, kept in the consumer. */
    public void retrieveAccessToken(String verifier) throws OAuthMessageSignerException, OAuthNotAuthorizedException,
            OAuthExpectationFailedException, OAuthCommunicationException {
        provider.retrieveAccessToken(consumer, verifier);
    }

    /** The extra values of the last token answer (e.g. screen_name). */
    public HttpParameters getResponseParameters() {
        return provider.getResponseParameters();
    }

    public OAuthConsumer getConsumer() {
        return consumer;
    }
}
