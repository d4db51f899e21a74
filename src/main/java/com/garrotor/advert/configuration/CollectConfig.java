/*
 * Decides from include and exclude name lists whether one data category is collected, and then
 * each of its keys. The constructor keeps only the entries starting with getCategory(), derives
 * collectEnabled, and calls loadFlags only when that is true. Subclasses implement loadFlags with
 * one isCollectEnabled call per key.
 */
package com.garrotor.advert.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for collect configuration.
 */
public abstract class CollectConfig {
	private List<String> includeList;
	private List<String> excludeList;
	private boolean collectEnabled;

	/**
	 * getCategory and loadFlags run before the subclass's own field initializers. A subclass flag
	 * field with an initializer would overwrite the value loadFlags set.
	 */
	public CollectConfig(List<String> include, List<String> exclude) {
		parseLists(include, exclude);

		if (collectEnabled) {
			loadFlags();
		}
	}

	public boolean isCollect() {
		return this.collectEnabled;
	}

	abstract String getCategory();

	abstract void loadFlags();

	private void parseLists(List<String> include, List<String> exclude) {
		if (include != null) {
			for (String item : include) {
				// A prefix match, so both the bare category name and keys such as "device_type"
				// are kept for category "device".
				if (item.startsWith(getCategory())) {
					if (includeList == null) {
						includeList = new ArrayList<String>();
					}
					includeList.add(item);
				}
			}
		}

		if (exclude != null) {
			for (String item : exclude) {
				if (item.startsWith(getCategory())) {
					if (excludeList == null) {
						excludeList = new ArrayList<String>();
					}
					excludeList.add(item);
				}
			}
		}

		// A null or empty include list enables every category. A non-empty include list enables
		// only the categories named exactly in it. An exact name in include wins over the same
		// name in exclude.
		collectEnabled = include == null || include.isEmpty();
		if (includeList != null && includeList.contains(getCategory())) {
			collectEnabled = true;
		} else if (excludeList != null && excludeList.contains(getCategory())) {
			collectEnabled = false;
		}
	}

	protected boolean isCollectEnabled(String key) {
		// A key is collected if it is in the include list or absent from the exclude list. With
		// exclude ["battery_state"], every battery key except the state is true.
		boolean collectValue = (includeList != null && includeList.contains(key))
				|| (excludeList == null || !excludeList.contains(key));

		return collectValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CollectConfig that = (CollectConfig) o;

		if (collectEnabled != that.collectEnabled) return false;
		if (includeList != null ? !includeList.equals(that.includeList) : that.includeList != null) return false;
		return excludeList != null ? excludeList.equals(that.excludeList) : that.excludeList == null;

	}

	@Override
	public int hashCode() {
		int result = includeList != null ? includeList.hashCode() : 0;
		result = 31 * result + (excludeList != null ? excludeList.hashCode() : 0);
		result = 31 * result + (collectEnabled ? 1 : 0);
		return result;
	}
}
