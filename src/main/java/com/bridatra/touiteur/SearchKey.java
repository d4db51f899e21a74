/*
 * Map key for saved searches: a search type plus a name, where equality needs both to match.
 */
package com.bridatra.touiteur;

public final class SearchKey {

    public enum SearchType {
        Text,
        User
    };

    SearchKey(SearchType type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof SearchKey) {
            final SearchKey o = (SearchKey) other;
            // name must be non-null, because equals and hashCode both call methods on it.
            return (this.type == o.type) && this.name.equals(o.name);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Same name with a different type gives different hashes: Text has ordinal 0 and User has
        // ordinal 1, so "x" hashes to 31·h and 31·h+1.
        return (31 * this.name.hashCode()) + this.type.ordinal();
    }

    public final SearchType type;
    public final String name;
}
