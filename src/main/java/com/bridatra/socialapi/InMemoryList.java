package com.bridatra.socialapi;

/**
 * A touit list whose touits are loaded in memory by a {@link MemoryTouitLoader}.
 */
public interface InMemoryList {

	/**
	 * Fills the builder with the loaded touits, called in the loader thread.
	 */
	void loadInBuilder(LoadedTouits.Builder builder) throws Exception;
}
