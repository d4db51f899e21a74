/*
 * Contract for anything that displays a set of loaded touits.
 */
package com.bridatra.touiteur.touits;

import com.bridatra.socialapi.LoadedTouits;

public interface TouitsAdapter {

	public abstract void setTouits(LoadedTouits touits);

}
