package com.bridatra.socialapi;

/**
 * Placeholder touit that holds only an account, an id and a date, for date-based comparisons.
 */
public class TimeStampedTouitDummy extends TimeStampedTouit {
	private final long mDate;

	public TimeStampedTouitDummy(Account account, TouitId id, long date) {
		super(account, id);
		mDate = date;
	}

	@Override
	public long getDate() {
		return mDate;
	}

	@Override
	public String toString() {
		return "dummy:" + mId.getString() + ":" + mDate;
	}

	/**
	 * Every method that needs real touit content throws, so a dummy that reaches a displayed list
	 * fails at once.
	 */
	@Override
	public int getType() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public String getPic(int nbLines) {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public boolean isShortTermSender() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public String getRecipient() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public String getSource() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}

	@Override
	public String getLinkText() {
		throw new IllegalStateException("TimeStampedTouitDummy should not be in a list");
	}
}
