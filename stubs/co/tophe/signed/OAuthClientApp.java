// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the consumer key and secret of the application, for OAuth 1 signatures.
package co.tophe.signed;

public interface OAuthClientApp {
    String getConsumerKey();

    String getConsumerSecret();
}
