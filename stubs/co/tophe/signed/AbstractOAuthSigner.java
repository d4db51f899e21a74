// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a signer using the token of an OAuthUser.
package co.tophe.signed;

public abstract class AbstractOAuthSigner implements RequestSigner {
    private final OAuthUser user;

    protected AbstractOAuthSigner(OAuthUser user) {
        this.user = user;
    }

    public OAuthUser getOAuthUser() {
        return user;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + user + '}';
    }
}
