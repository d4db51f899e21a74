// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// OAuth 2 bearer signature: the user's token secret is the access token.
package co.tophe.signed;

import co.tophe.HttpEngine;

public class RequestSignerOAuth2 extends AbstractOAuthSigner {
    public RequestSignerOAuth2(OAuthUser user) {
        super(user);
    }

    @Override
    public void sign(HttpEngine<?, ?> httpEngine) {
        OAuthUser user = getOAuthUser();
        if (user != null && user.getTokenSecret() != null)
            httpEngine.setHeader("Authorization", "Bearer " + user.getTokenSecret());
    }
}
