/*
 * A list row with no data that only inflates the empty-item layout.
 */
package com.bridatra.touiteur.touits;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bridatra.touiteur.R;

public class ViewTouitEmpty extends ViewTouit {
	ViewTouitEmpty(@NonNull LayoutInflater inflater, @NonNull ViewGroup root, @NonNull ViewTouitSettings settings) {
		super(inflater, root, R.layout.list_item_empty, settings);
	}
}
