// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the signpost consumer signing EngineRequestAdapter requests.
package co.tophe.signed.oauth1;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

final class SignpostConsumer extends AbstractOAuthConsumer {
    SignpostConsumer(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    @Override
    protected HttpRequest wrap(Object request) {
        return (HttpRequest) request;
    }
}
