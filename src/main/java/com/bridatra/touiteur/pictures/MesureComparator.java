package com.bridatra.touiteur.pictures;

import java.util.Comparator;

/**
 * Orders picture entries from the smallest to the largest on one axis.
 */
class MesureComparator implements Comparator<ImageUrlEntry> {
	private final ImageUrlKeeper.MesureType type;

	MesureComparator(ImageUrlKeeper.MesureType type) {
		this.type = type;
	}

	@Override
	public int compare(ImageUrlEntry a, ImageUrlEntry b) {
		// Any type other than HEIGHT orders by width. Equal sizes compare as 0 and keep their
		// order in a stable sort.
		if (type == ImageUrlKeeper.MesureType.HEIGHT)
			return Integer.compare(a.height, b.height);
		return Integer.compare(a.width, b.width);
	}
}
