/*
 * Holds one mute rule: a pattern, its filter type and an on/off flag. setEnabled notifies DBMutes
 * only when the state really changes.
 */
package com.bridatra.touiteur;

class TouitFilter {

	TouitFilter(String pattern, boolean isActive, DBMutes.FilterType type) {
		// For user filters, everything up to and including the first @ is dropped, so "@bob"
		// becomes "bob" and "a@b@c" becomes "b@c".
		if (type == DBMutes.FilterType.FILTER_USER && pattern.contains("@")) {
			this.pattern = pattern.substring(pattern.indexOf("@")+1);
		} else {
			this.pattern = pattern;
		}
		this.enabled = isActive;
		this.type = type;
	}

	final String pattern;
	boolean enabled;
	DBMutes.FilterType type;

	boolean isEnabled() {
		return enabled;
	}

	public boolean setEnabled(boolean state) {
		if (enabled != state) {
			enabled = state;
			DBMutes.instance.notifyFiltersChanged(true);
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return pattern;
	}

	/**
	 * Patterns compare case-insensitively, so "Bob" and "bob" of the same type count as
	 * duplicates.
	 */
	@Override
	public boolean equals(Object o) {
		if (this==o)
			return true;

		if (o instanceof TouitFilter) {
			TouitFilter f = (TouitFilter) o;
			return f.type.equals(type) && f.pattern.equalsIgnoreCase(pattern);
		}
		return false;
	}
}
