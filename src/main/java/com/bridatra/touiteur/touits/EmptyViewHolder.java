/*
 * Inflates the empty row layout that BaseTouitViewHolder.create uses for OTHER_TOUIT items, and
 * adds no behaviour.
 */
package com.bridatra.touiteur.touits;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bridatra.touiteur.R;

public final class EmptyViewHolder extends BaseTouitViewHolder {

	EmptyViewHolder(LayoutInflater inflater, ViewGroup parent, ViewTouitSettings displaySettings) {
		super(inflater, parent, R.layout.list_item_empty, displaySettings);
	}

}
