/*
 * Generic base for Twitter requests tied to an account, with the server error type left open as
 * SE. The abstract builder carries a self type, so chained setters keep returning the concrete
 * builder. The final Builder makes plain requests of this class.
 */
package com.bridatra.http.twitter;

import co.tophe.ServerException;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.http.HttpRequestForAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;

public class AbstractHttpTwitterRequest<T, SE extends ServerException> extends HttpRequestForAccount<T, SE, TwitterNetwork> {

    public static final class Builder<T, SE extends ServerException> extends AbstractBuilder<T, SE, AbstractHttpTwitterRequest<T, SE>, Builder<T, SE>> {

        public Builder(Account<TwitterNetwork> account) {
            super(account);
        }

        @Override
        protected AbstractHttpTwitterRequest<T, SE> build(Builder<T, SE> builder) {
            return new AbstractHttpTwitterRequest<T, SE>(builder);
        }
    }

    protected AbstractHttpTwitterRequest(AbstractBuilder<T, SE, ?, ?> builder) {
        super(builder);
    }

    /**
     * BUILDER is the subclass's own builder type and R the request it yields; subclasses fix these
     * to narrow both.
     */
    public abstract static class AbstractBuilder<T, SE extends ServerException, R extends AbstractHttpTwitterRequest<T, SE>, BUILDER extends AbstractBuilder<T, SE, R, BUILDER>>
            extends HttpRequestForAccount.AbstractBuilder<T, SE, TwitterNetwork, R, BUILDER> {

        public AbstractBuilder(Account<TwitterNetwork> account) {
            super(account);
        }
    }
}
