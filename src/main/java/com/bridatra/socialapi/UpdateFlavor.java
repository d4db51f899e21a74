/*
 * Identifies one update job by a main type number plus an account, and serves as the key for
 * running tasks. forceUpdate takes no part in equals or hashCode, so flavors that differ only in
 * it map to the same task.
 */
package com.bridatra.socialapi;

import androidx.annotation.NonNull;

public final class UpdateFlavor<N> {

    public final int mainType;
    public final Account<N> account;

    public boolean forceUpdate = false; // TODO use bit flags

    public UpdateFlavor(Account<N> account, boolean forceUpdate) {
        mainType = 3;
        this.account = account;
        this.forceUpdate = forceUpdate;
    }

	public UpdateFlavor(int mainType, @NonNull Account<N> account) {
        this.mainType = mainType;
        this.account = account;
	}

    @Override
    public final int hashCode() {
        // Java uses only the low five bits of an int shift distance: with account hash 10 this is
        // 3 << 32, i.e. 3 << 0 = 3.
        return mainType<<account.hashCode()+22;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpdateFlavor)) return false;

        final UpdateFlavor that = (UpdateFlavor) o;

        return this.mainType == that.mainType && this.account.equals(that.account);
    }

    @Override
    public final String toString() {
        StringBuilder out = new StringBuilder(64);
        out.append(mainType).append(':').append(account.getUser().getScreenName());
        return out.toString();
    }
}
