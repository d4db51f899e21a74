/*
 * Ranks three picture lifetimes. compare returns this rank minus the other's, so SHORTTERM against
 * ETERNAL gives 0 - 2 = -2.
 */
package com.bridatra.touiteur.pictures;

public enum LifeSpan {
	SHORTTERM(0),
	LONGTERM(1),
	ETERNAL(2);
	
	private final int storageValue;
	
	private LifeSpan(int value) {
		storageValue = value;
	}
	
	public int compare(LifeSpan o) {
		return storageValue - o.storageValue;
	}
}
