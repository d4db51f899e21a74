package com.bridatra.touiteur.flymenu;

import com.bridatra.touiteur.RestorableBlob;

/**
 * Notebook to keep the latest Search menu
 */
public class MenuSearch extends RestorableBlob {

	public MenuSearch() {
		// Same pattern as the other menu notebooks: the class object plus the value 1 go to
		// RestorableBlob.
		super(MenuSearch.class, 1);
	}

}
