package com.bridatra.touiteur;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.Account;

/**
 * A kind of touits (1 tweets, 2 mentions, 3 direct messages, 6 posts) received by one account:
 * the key of the per-account counters, handed around as a Parcelable token.
 */
public class AccountTouitType implements Parcelable {

	public final Account<?> account;
	public final int counterType;

	public AccountTouitType(Account<?> account, int counterType) {
		this.account = account;
		this.counterType = counterType;
	}

	public Account<?> getAccount() {
		return account;
	}

	public int getTouitType() {
		return counterType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AccountTouitType)) return false;
		AccountTouitType other = (AccountTouitType) o;
		return counterType == other.counterType && (account == null ? other.account == null : account.equals(other.account));
	}

	@Override
	public int hashCode() {
		return (account == null ? 0 : account.hashCode()) * 31 + counterType;
	}

	@Override
	public String toString() {
		return "AccountTouitType{" + AccountRegistry.getAccountKey(account) + " type=" + counterType + '}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(AccountRegistry.getAccountKey(account));
		dest.writeInt(counterType);
	}

	public static final Parcelable.Creator<AccountTouitType> CREATOR = new Parcelable.Creator<AccountTouitType>() {
		@Override
		public AccountTouitType createFromParcel(Parcel in) {
			Account<?> account = AccountRegistry.getInstance().getAccountByKey(in.readString());
			return new AccountTouitType(account, in.readInt());
		}

		@Override
		public AccountTouitType[] newArray(int size) {
			return new AccountTouitType[size];
		}
	};
}
