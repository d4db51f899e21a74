package com.bridatra.socialapi.http;

import co.tophe.BaseHttpRequest;
import co.tophe.ServerException;
import co.tophe.signed.AbstractOAuthSigner;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialNetwork;

/**
 * Base class to perform requests to an {@link com.bridatra.socialapi.Account}
 * @param <T> type Returned value
 * @param <SE> type of exception that can caught
 */
public class HttpRequestForAccount<T, SE extends ServerException, N extends SocialNetwork> extends BaseHttpRequest<T, SE> {

    protected HttpRequestForAccount(AbstractBuilder<T, SE, ?, ?, ?> builder) {
        super(builder);
    }

    public Account<N> getAccount() {
        // Raw cast: the signer's OAuth user is assumed to be the Account this request was built
        // for; any other user type fails with ClassCastException.
        return (Account) getRequestSigner().getOAuthUser();
    }

    /**
     * Narrowed to AbstractOAuthSigner because the builder always installs the account's request
     * signer.
     */
    @Override
    public AbstractOAuthSigner getRequestSigner() {
        return (AbstractOAuthSigner) super.getRequestSigner();
    }

    /**
     * Base builder for {@link HttpRequestForAccount}
     * @param <T> type of expected response
     * @param <SE> type of Exception send by the server here.
     *            Each {@link co.tophe.HttpRequest} should override this with a children of
     *             {@link ServerException} overriding {@link ServerException#isCancelException(String)}
     */
    public static abstract class AbstractBuilder<
            T,
            SE extends ServerException,
            N extends SocialNetwork,
            REQ extends HttpRequestForAccount<T, SE, N>,
            BUILDER extends BaseHttpRequest.AbstractBuilder<T, SE, REQ, BUILDER>>
            extends BaseHttpRequest.AbstractBuilder<T, SE, REQ, BUILDER> {

        /**
         * Create a builder for an {@link HttpRequestForAccount}
         */
        public AbstractBuilder(Account<N> account) {
            // The account supplies the signer, and getAccount later reads the account back from
            // it; a null account throws here.
            setSigner(account.getRequestSigner());
        }
    }
}
