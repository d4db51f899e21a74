package com.bridatra.socialapi;

import android.os.Parcel;

/**
 * Loads the pages of a list into a {@link LoadedTouits.Builder}, see {@link AbstractPageLoader}.
 *
 * @param <P> the class of the pagination info
 * @param <C> caller data handed to each {@link #loadPage(LoadedTouits.Builder, ListPaging, Object)}
 */
public abstract class PageLoader<P extends ListPaging<P>, C> extends AbstractPageLoader<P, C> {

	public PageLoader() {
	}

	protected PageLoader(Parcel in) {
		super(in);
	}
}
