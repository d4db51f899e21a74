/*
 * Hashtag store filled in a batch: start, add tags from text, then finish.
 */
package com.bridatra.socialapi;

public interface AbstractHashtagDB {
	void startAddingTags();

	void addTagsFromText(String text);

	void finishAddingTags(boolean refresh);
}
