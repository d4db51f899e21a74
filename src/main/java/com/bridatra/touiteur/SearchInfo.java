package com.bridatra.touiteur;

/**
 * Saved form is "id,query", or just "query" when the id is -1; for example 42 and "cats"
 * round-trip through "42,cats".
 */
public class SearchInfo {

	public final static int INVALID_ID = -1;

	private final String query;
	private final long searchId;
	
	public SearchInfo(String query, long searchId) {
		this.query = query;
		this.searchId = searchId;
	}
	
	public SearchInfo(String loadFromSaves) {
		int commaIdx = loadFromSaves.indexOf(",");
		// If the text before the first comma is not a long, the whole string, comma included,
		// becomes the query and the id stays -1.
		if (commaIdx!=-1) {
			long searchId = -1;
			try {
				searchId = Long.parseLong(loadFromSaves.substring(0, commaIdx));
				loadFromSaves = loadFromSaves.substring(commaIdx+1);
			} catch (NumberFormatException ignore) {}
			this.query = loadFromSaves;
			this.searchId = searchId;
		} else {
			this.query = loadFromSaves;
			this.searchId = -1;
		}
	}

	public String getQuery() {
		return query;
	}
	
	public long getId() {
		return searchId;
	}

	@Override
	public String toString() {
		// -1 writes no prefix, so a query with a comma but no id is re-read as plain text only if
		// its prefix is not numeric.
		if (searchId==-1)
			return query;
		return searchId+","+query;
	}
	
}
