/*
 * Checked exception for streaming failures that carries the Account involved in its public
 * listener field, with no cause attached.
 */
package com.bridatra.socialapi.stream;

import com.bridatra.socialapi.Account;

public final class StreamException extends Exception {

    private static final long serialVersionUID = -7352013103020150890L;

    public final Account<?> listener;

    public StreamException(String detailMessage, Account<?> account) {
        super(detailMessage, null);
        this.listener = account;
    }

}
