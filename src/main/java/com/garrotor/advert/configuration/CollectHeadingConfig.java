/*
 * Sets the heading collection flags for magnetic, true-north and accuracy values and the x, y and
 * z components. Each key begins with "heading" and passes CollectConfig's prefix filter. With
 * exclude ["heading_x", "heading_y"], only those two flags are false. A non-empty include list
 * without the exact "heading" entry disables the category, so loadFlags is skipped and all six
 * flags stay false.
 */
package com.garrotor.advert.configuration;

import java.util.List;

/**
 * Configuration parser for heading info.
 */
public class CollectHeadingConfig extends CollectConfig {
	private static final String CATEGORY = "heading";

	private static final String KEY_TRUE_NORTH = "heading_true";
	private static final String KEY_MAGNETIC = "heading_magnetic";
	private static final String KEY_ACCURACY = "heading_accuracy";
	private static final String KEY_X = "heading_x";
	private static final String KEY_Y = "heading_y";
	private static final String KEY_Z = "heading_z";

	/**
	 * These fields are left without initializers, because loadFlags assigns them during the
	 * superclass constructor.
	 */
	private boolean magnetic;
	private boolean trueNorth;
	private boolean accuracy;
	private boolean x;
	private boolean y;
	private boolean z;

	public CollectHeadingConfig(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getCategory() {
		return CATEGORY;
	}

	@Override
	void loadFlags() {
		magnetic = isCollectEnabled(KEY_MAGNETIC);
		accuracy = isCollectEnabled(KEY_ACCURACY);
		trueNorth = isCollectEnabled(KEY_TRUE_NORTH);
		x = isCollectEnabled(KEY_X);
		y = isCollectEnabled(KEY_Y);
		z = isCollectEnabled(KEY_Z);
	}

	public boolean isMagnetic() {
		return magnetic;
	}

	public boolean isAccuracy() {
		return accuracy;
	}

	public boolean isTrueNorth() {
		return trueNorth;
	}

	public boolean isX() {
		return x;
	}

	public boolean isY() {
		return y;
	}

	public boolean isZ() {
		return z;
	}

	/**
	 * Delegates to super.equals first, so the filtered lists and collectEnabled must match as well
	 * as the six flags.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		CollectHeadingConfig that = (CollectHeadingConfig) o;

		if (magnetic != that.magnetic) return false;
		if (accuracy != that.accuracy) return false;
		if (trueNorth != that.trueNorth) return false;
		if (x != that.x) return false;
		if (y != that.y) return false;
		return z == that.z;
	}

	/**
	 * Combines the superclass hash with each flag in the same order as equals checks them, using
	 * the factor 31.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (magnetic ? 1 : 0);
		result = 31 * result + (accuracy ? 1 : 0);
		result = 31 * result + (trueNorth ? 1 : 0);
		result = 31 * result + (x ? 1 : 0);
		result = 31 * result + (y ? 1 : 0);
		result = 31 * result + (z ? 1 : 0);
		return result;
	}
}
