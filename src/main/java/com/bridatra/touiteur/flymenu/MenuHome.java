package com.bridatra.touiteur.flymenu;

import com.bridatra.touiteur.RestorableBlob;

/**
 * Notebook to keep the latest Home menu
 */
public class MenuHome extends RestorableBlob {

	public MenuHome() {
		// Same pattern as the other menu notebooks: the class object plus the value 1 go to
		// RestorableBlob.
		super(MenuHome.class, 1);
	}

}
