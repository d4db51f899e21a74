/*
 * Immutable description of one picture: its URL plus its pixel width and height.
 */
package com.bridatra.touiteur.pictures;

import androidx.annotation.NonNull;

public final class PictureEntry {

	@NonNull
	public final String url;
	public final int width;
	public final int height;

	public PictureEntry(@NonNull String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

	/**
	 * All three fields must match, so one URL at two different sizes counts as two distinct
	 * entries.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof PictureEntry) {
			PictureEntry entry = (PictureEntry) o;

			return (entry.url.equals(this.url))
					&& (entry.width == this.width)
					&& (entry.height == this.height);
		}

		return false;
	}
}
