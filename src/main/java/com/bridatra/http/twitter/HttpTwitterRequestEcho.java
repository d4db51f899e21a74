/*
 * Twitter request variant signed for OAuth Echo. Each builder starts with a TwitterSignerEcho
 * built from the account, so the request carries credentials tied to a verify URL rather than to
 * its own target. The error type SE stays open, as in the base.
 */
package com.bridatra.http.twitter;

import co.tophe.ServerException;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TwitterNetwork;

public class HttpTwitterRequestEcho<T, SE extends ServerException> extends AbstractHttpTwitterRequest<T, SE> {

    public static final class Builder<T, SE extends ServerException> extends AbstractBuilder<T, SE, HttpTwitterRequestEcho<T, SE>, Builder<T, SE>> {

        public Builder(Account<TwitterNetwork> account) {
            super(account);
        }

        @Override
        protected HttpTwitterRequestEcho<T, SE> build(Builder<T, SE> builder) {
            return new HttpTwitterRequestEcho<T, SE>(builder);
        }
    }

    public abstract static class AbstractBuilder<T, SE extends ServerException, R extends HttpTwitterRequestEcho<T, SE>, BUILDER extends AbstractBuilder<T, SE, R, BUILDER>>
            extends AbstractHttpTwitterRequest.AbstractBuilder<T, SE, R, BUILDER> {

        public AbstractBuilder(Account<TwitterNetwork> account) {
            super(account);
            // The account serves as the OAuth user; setting the signer in the constructor gives
            // every builder this signer from the start.
            setSigner(new TwitterSignerEcho(account));
        }
    }

    protected HttpTwitterRequestEcho(AbstractBuilder<T, SE, ?, ?> builder) {
        super(builder);
    }
}
