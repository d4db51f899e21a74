package com.bridatra.touiteur.pictures;

/**
 * One stored size of a picture: its URL with its height and width. Two entries with the same URL
 * are the same entry.
 */
public class ImageUrlEntry {
	final String url;
	final int height;
	final int width;

	public ImageUrlEntry(String url, int height, int width) {
		this.url = url;
		this.height = height;
		this.width = width;
	}

	@Override
	public boolean equals(Object o) {
		// Sizes are ignored, so a HashSet does not add a second entry with the same URL.
		return o instanceof ImageUrlEntry && url.equals(((ImageUrlEntry) o).url);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}
}
