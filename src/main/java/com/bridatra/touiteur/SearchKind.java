/*
 * Immutable pair of a search type and a query string with value equality, so equal searches match
 * as map or set keys; query must be non-null, since equals and hashCode call its methods.
 */
package com.bridatra.touiteur;

public class SearchKind {

	public static enum SearchType {
		Text, User
	}

	public final SearchType type;
	public final String query;

	SearchKind(SearchType type, String query) {
		this.type = type;
		this.query = query;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof SearchKind && type == ((SearchKind) o).type && query.equals(((SearchKind) o).query);
	}

	@Override
	public int hashCode() {
		return query.hashCode() * 31 + type.ordinal();
	}
}
