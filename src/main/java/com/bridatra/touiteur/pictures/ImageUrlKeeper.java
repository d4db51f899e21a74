/*
 * Stores candidate image URLs with their sizes, in groups, and picks the one whose height or width
 * is closest to a requested size. Entries go into the newest group and are skipped if an equal
 * entry exists in any group. A lookup sorts every group ascending on the requested axis and
 * records that axis in lastMeasure, so repeated lookups on the same axis skip sorting, while any
 * added entry forces a re-sort. The scan finds the last entry not larger than the request, then
 * compares it with the next one.
 */
package com.bridatra.touiteur.pictures;

import java.util.ArrayList;
import java.util.Collections;

public class ImageUrlKeeper {

	public enum MesureType {
		HEIGHT,
		WIDTH,
		NONE
	}

	/**
	 * Axis all groups are currently sorted by; NONE means the order is not known to be sorted.
	 */
	private MesureType lastMeasure;
	final ArrayList<ArrayList<ImageUrlEntry>> groups;
	/**
	 * Count of groups added, so groupCount-1 indexes the group that receives new entries.
	 */
	private int groupCount;

	public ImageUrlKeeper() {
		lastMeasure = MesureType.NONE;
		groups = new ArrayList<ArrayList<ImageUrlEntry>>();
		groupCount = 0;
	}

	public boolean hasItems() {
		return !groups.isEmpty() && groups.get(0) != null && !groups.get(0).isEmpty();
	}

	public void addGroup() {
		groups.add(new ArrayList<ImageUrlEntry>());
		groupCount++;
	}
	
	public void addEntry(ImageUrlEntry entry) {
		if (entry == null || containsUrl(entry))
			return;

		// With no group yet, one is created so the first entry always has a place.
		if (groups.isEmpty())
			addGroup();
		groups.get(groupCount-1).add(entry);
		// The new entry may break the sort order, so the next lookup must re-sort.
		lastMeasure = MesureType.NONE;
	}

	protected boolean containsUrl(ImageUrlEntry entry) {
		for (ArrayList<ImageUrlEntry> alienu : groups) {
			for (ImageUrlEntry i : alienu) {
				if (entry.equals(i))
					return true;
			}
		}
		return false;
	}

	public void addUrl(String src, int w, int h) {
		if (src == null)
			return;

		addEntry(new ImageUrlEntry(src, h, w));
	}

	protected ArrayList<ImageUrlEntry> getSorted(MesureType t, int groupNb) {
		// An out-of-range group number yields an empty list instead of throwing.
		if (groups.size() > groupNb) {
			// lastMeasure is shared by all groups, so every group is sorted on the same axis
			// before it is recorded.
			for (int g = 0; g < groups.size(); g++)
				if (needsSort(t, g))
					Collections.sort(groups.get(g), new MesureComparator(t));
			lastMeasure = t;
			return groups.get(groupNb);
		} else {
			return new ArrayList<ImageUrlEntry>();
		}
	}

	private boolean needsSort(MesureType t, int groupNumber) {
		// Groups of zero or one entry are already in order, NONE asks for no order, and a matching
		// lastMeasure means the sort was already done.
		return groups.get(groupNumber).size() > 1
				&& t != MesureType.NONE && lastMeasure != t;
	}

	public String getUrl(int mesure, MesureType t, int groupNumber) {
		// Any axis other than HEIGHT, including NONE, is served by the width lookup.
		if (groups.get(groupNumber).isEmpty())
			return null;
		else if (t==MesureType.HEIGHT)
			return getHeightUrl(mesure, groupNumber);
		else
			return getWidthUrl(mesure, groupNumber);
	}

	private String getHeightUrl(int mesure, int gpNb) {
		ArrayList<ImageUrlEntry> tried = getSorted(MesureType.HEIGHT, gpNb);

		int idx = indexForHeight(mesure, tried);
		return closestHeightUrl(idx, mesure, tried);
	}

	protected int indexForHeight(int mesure, ArrayList<ImageUrlEntry> tried) {
		int i = 0;
		// Returns the last index whose height is at most mesure, or 0 when even the first is
		// larger; for heights 100, 200, 400 and mesure 250 the loop stops at 2 and returns 1.
		while (i < tried.size() && tried.get(i).height <= mesure) {
			i++;
		}
		return i != 0 ? i - 1 : 0;
	}

	private String closestHeightUrl(int idx, int mesure, ArrayList<ImageUrlEntry> tried) {
		// Picks the next entry only when it is strictly closer, so ties keep the smaller one; for
		// 200 versus 400 against 250, distances 50 and 150 keep 200.
		if (idx >= 0 && idx + 1 < tried.size()
				&& Math.abs(tried.get(idx).height - mesure) > Math.abs(tried
						.get(idx + 1).height - mesure)) {
			return tried.get(idx + 1).url;
		} else {
			return tried.get(idx).url;
		}
	}

	private String getWidthUrl(int mesure, int gpNb) {
		ArrayList<ImageUrlEntry> tried = getSorted(MesureType.WIDTH, gpNb);

		int idx = indexForWidth(mesure, tried);
		return closestWidthUrl(idx, mesure, tried);
	}

	protected int indexForWidth(int mesure, ArrayList<ImageUrlEntry> groups) {
		int i = 0;
		// Same scan as indexForHeight on the width axis; the parameter is a single group despite
		// its name.
		while (i < groups.size() && groups.get(i).width <= mesure) {
			i++;
		}
		return i != 0 ? i - 1 : 0;
	}

	private String closestWidthUrl(int idx, int mesure, ArrayList<ImageUrlEntry> tried) {
		if (idx >= 0 && idx + 1 < tried.size()
				&& Math.abs(tried.get(idx).width - mesure) > Math.abs(tried
						.get(idx + 1).width - mesure)) {
			return tried.get(idx + 1).url;
		} else {
			return tried.get(idx).url;
		}
	}

}
