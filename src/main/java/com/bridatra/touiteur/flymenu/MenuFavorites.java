package com.bridatra.touiteur.flymenu;

import com.bridatra.touiteur.RestorableBlob;

/**
 * Notebook to keep the latest Favorites menu
 */
public class MenuFavorites extends RestorableBlob {

	public MenuFavorites() {
		// The second argument is passed to RestorableBlob unchanged, and the class object is
		// passed alongside it.
		super(MenuFavorites.class, 1);
	}

}
