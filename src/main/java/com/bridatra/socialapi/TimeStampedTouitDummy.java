/*
 * Minimal timestamped touit that carries only the account's user, an id and a date. Each content
 * accessor it overrides throws IllegalStateException, so the object can serve for its id and date
 * but never for reading display content.
 */
package com.bridatra.socialapi;

public class TimeStampedTouitDummy extends TimeStampedTouit {
	/**
	 * Kept here so toString can print the date given at construction.
	 */
	private final long mDate;

	public TimeStampedTouitDummy(Account account, TouitId id, long date) {
		// Every content field is passed as null or zero, with the last flag true. The account must
		// not be null because its user is read here.
		super(account.getUser(), null, 0, id, date, null, null, null, null, true);
		mDate = date;
	}

	@Override
	public String toString() {
		// Example: id string "42" and date 1000 give "dummy:42:1000".
		return "dummy:" + mId.getString() + ":" + mDate;
	}

	@Override
	public String getPic(int nbLines) {
		// Reaching any of these throws means a dummy ended up where touit content is read.
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public boolean isShortTermSender() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	public String getRecipient() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	public String getSource() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public String getLinkText() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public TouitBuilderFactory getTouitPool() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public boolean isPrivate() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public boolean isUnread() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}
}
