package com.pririlix.android.mopubadapter;

/**
 * Version of the PririLix MoPub adapters, logged when they initialize the AdMarvel SDK.
 */
public final class AdapterInfo {

	/**
	 * A compile-time constant, inlined into the classes that read it.
	 */
	public static final String VERSION = "1.0";

	private AdapterInfo() {
	}
}
