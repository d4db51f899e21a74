/*
 * Collects picture variants into groups and picks the URL whose size is nearest a requested size.
 * addPicture drops an entry already present in any group and appends new ones to the most recent
 * group, creating a group if there is none. getClosestUrl looks only at the first group. It sorts
 * that group lazily by width or height, and sortMode remembers the current order so repeated
 * lookups with the same kind skip sorting. Adding an entry resets sortMode to unsorted, so the
 * next lookup sorts again.
 */
package com.bridatra.touiteur.pictures;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class PictureIndex {

	final ArrayList<ArrayList<PictureEntry>> groups = new ArrayList<>();
	/**
	 * Counts the startGroup calls, so groupCount - 1 indexes the group that addPicture appends to.
	 */
	private int groupCount = 0;
	private int sortMode = SortKind.unsorted;

	public boolean hasPictures() {
		return !groups.isEmpty() && groups.get(0) != null && !groups.get(0).isEmpty();
	}

	public void startGroup() {
		groups.add(new ArrayList<PictureEntry>());
		++groupCount;
	}
	/**
	 * The parameters come in the order height, then width, and are passed to PictureEntry as
	 * width, then height.
	 */
	public void addPicture(String url, int height, int width) {
		if (url == null) return;
		final PictureEntry pictureEntry = new PictureEntry(url, width, height);

		boolean found = false;
		for (ArrayList<PictureEntry> group : groups) {
			for (PictureEntry entry : group) {
				if (pictureEntry.equals(entry)) {
					found = true;
					break;
				}
			}
		}

		if (!found) {
			if (groups.isEmpty()) {
				startGroup();
			}
			groups.get(groupCount - 1).add(pictureEntry);
			// The new entry may break the current order, so the next sortedGroup call must sort
			// again.
			sortMode = SortKind.unsorted;
		}
	}

	/**
	 * Gets the first picture group of the index, sorted by the given kind.
	 *
	 * @param sortKind The dimension to sort the pictures by.
	 * @return A list of pictures, sorted by that dimension.
	 */
	private ArrayList<PictureEntry> sortedGroup(@SortKind int sortKind) {
		if (groups.size() > 0) {
			// Groups with zero or one entry, requests for unsorted, and groups already in the
			// requested order are left as they are. sortMode is recorded either way.
			final boolean needsSorting = groups.get(0).size() > 1 && sortKind != SortKind.unsorted && sortMode != sortKind;
			if (needsSorting) {
				Collections.sort(groups.get(0), new SortComparator(sortKind));
			}
			sortMode = sortKind;
			return groups.get(0);
		} else {
			return new ArrayList<>();
		}
	}

	@Nullable
	public String getClosestUrl(int size, @SortKind int sortKind) {
		if (groups.get(0).isEmpty()) return null;

		if (sortKind == SortKind.byWidth) {
			final ArrayList<PictureEntry> sortedGroup = sortedGroup(SortKind.byWidth);

			int i = 0;
			// Advances past every entry not larger than size. With widths 100, 300, 600 and size
			// 400, this stops at i = 2, so first = 1 (width 300).
			while (i < sortedGroup.size() && sortedGroup.get(i).width <= size) {
				i++;
			}
			int first = i != 0 ? i - 1 : 0;
			// This compares first with the next larger entry and keeps the nearer one, with ties
			// going to the smaller. For size 400, 300 is off by 100 and 600 by 200, so 300 wins.
			// For size 50, i stays 0 and 100 is returned.
			if (first >= 0 && first + 1 < sortedGroup.size() && Math.abs(sortedGroup.get(first).width - size) > Math.abs(sortedGroup.get(first + 1).width - size)) {
				return sortedGroup.get(first + 1).url;
			} else {
				return sortedGroup.get(first).url;
			}
		} else {
			// Any kind other than byWidth, including unsorted, picks by height.
			final ArrayList<PictureEntry> sortedGroup = sortedGroup(SortKind.byHeight);

			int i = 0;
			while (i < sortedGroup.size() && sortedGroup.get(i).height <= size) {
				i++;
			}
			int first = i != 0 ? i - 1 : 0;
			if (first >= 0 && first + 1 < sortedGroup.size() && Math.abs(sortedGroup.get(first).height - size) > Math.abs(sortedGroup.get(first + 1).height - size)) {
				return sortedGroup.get(first + 1).url;
			} else {
				return sortedGroup.get(first).url;
			}
		}
	}

	@IntDef
	public @interface SortKind {
		int byWidth = 1;
		int byHeight = 2;
		int unsorted = 3;
	}

	static final class SortComparator implements Comparator<PictureEntry> {
		final int sortKind;

		public SortComparator(@SortKind int kind) {
			sortKind = kind;
		}

		@Override
		public int compare(PictureEntry lhs, PictureEntry rhs) {
			// Returns 0 for equal dimensions; Collections.sort is stable, so such entries keep
			// their insertion order.
			if (sortKind == SortKind.byWidth) {
				if (lhs.width < rhs.width) {
					return -1;
				} else if (lhs.width > rhs.width) {
					return 1;
				}
			} else {
				if (lhs.height < rhs.height) {
					return -1;
				} else if (lhs.height > rhs.height) {
					return 1;
				}
			}
			return 0;
		}
	}
}
