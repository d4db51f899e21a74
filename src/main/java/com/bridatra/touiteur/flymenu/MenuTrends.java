package com.bridatra.touiteur.flymenu;

import com.bridatra.touiteur.RestorableBlob;

/**
 * Notebook to keep the latest Trends menu
 */
class MenuTrends extends RestorableBlob {

	MenuTrends() {
		// The constructor is package-private, so only code in flymenu can create this notebook.
		super(MenuTrends.class, 1);
	}

}
