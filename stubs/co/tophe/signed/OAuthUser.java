// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the user token and secret a request is signed with.
package co.tophe.signed;

public interface OAuthUser {
    String getToken();

    String getTokenSecret();
}
