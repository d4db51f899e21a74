/*
 * A touit-list row standing for "more items" in one threaded list. Two rows are equal only when
 * they refer to the very same list object, and the hash uses the list's identity so it stays
 * consistent with that equality.
 */
package com.bridatra.socialapi;

import androidx.annotation.NonNull;
import androidx.core.util.DebugUtils;

public final class TouitHasMore implements TouitRow
{
	public final TouitListThreaded<?,?,?> list;

	protected TouitHasMore(final @NonNull TouitListThreaded<?,?,?> list)
	{
		// Explicit check, because the NonNull annotation is not enforced at run time.
		if ( list == null )
			throw new NullPointerException("We need a list for TouitHasMore");

        this.list = list;
    }

	@Override
	public final boolean equals(final Object o)
	{
		if ( this == o ) return true;
		if ( !(o instanceof TouitHasMore) ) return false;

		final TouitHasMore that = (TouitHasMore) o;
		return this.list == that.list;
	}

	@Override
	public final int hashCode()
	{
		return System.identityHashCode(list);
	}

	@Override
	public final String toString()
	{
		final StringBuilder out = new StringBuilder(64);
		DebugUtils.buildShortClassTag(this, out);
		out.append(" list=").append(list).append('}');
		return out.toString();
	}
}
