/*
 * Handle on a load in progress that can clear its target to empty or reset it to the default
 * picture.
 */
package com.bridatra.touiteur.pictures;

public interface RunningLoad {
	void resetToEmpty();
	void resetToDefault();
}
