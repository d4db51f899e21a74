package com.bridatra.socialapi.request;

import co.tophe.BaseHttpRequest;
import co.tophe.ServerException;
import co.tophe.signed.AbstractOAuthSigner;

import com.bridatra.socialapi.Account;

/**
 * The request signer is the Account's signer, so getAccount and getOAuthSigner rely on it being
 * an AbstractOAuthSigner.
 */
public class OAuthRequest<T, SE extends ServerException, N extends Object> extends BaseHttpRequest<T, SE> {
	public static abstract class OAuthRequestBuilder<T, SE extends ServerException, N extends Object, REQ extends OAuthRequest<T, SE, N>, BUILDER extends BaseHttpRequest.AbstractBuilder<T, SE, REQ, BUILDER>>
    extends BaseHttpRequest.AbstractBuilder<T, SE, REQ, BUILDER> {
        
		/**
		 * @param account the Account to associate with the request for the OAuth signature
		 */
		public OAuthRequestBuilder(Account<N> account) {
            // Every request built here is signed by this account's signer; the account must not be
            // null.
            setSigner(account.getRequestSigner());
		}
	}
	
	public OAuthRequest(OAuthRequestBuilder<T, SE, ?, ?, ?>builder) {
		super(builder);
	}

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final Account<N> getAccount() {
        // Casts fail with ClassCastException if the builder was given a signer that is not an
        // AbstractOAuthSigner.
        return (Account) ((AbstractOAuthSigner) super.getRequestSigner()).getOAuthUser();
    }

    public final AbstractOAuthSigner getOAuthSigner() {
        return (AbstractOAuthSigner) super.getRequestSigner();
    }
}
