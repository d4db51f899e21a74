/*
 * Page descriptor for paged Twitter list loading in which only the first page is special. A first
 * page comes from getFirstPageBuilder and reports 30 items from getTouitAmount, although its
 * builder sets 200 per page. Pages built through getPageBuilder start with firstPage false and
 * fall back to the superclass amount.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdenix.twitter.AbstractListPagingTwitterPage;

public class ListPagingTwitterPageFast extends AbstractListPagingTwitterPage<ListPagingTwitterPageFast> {

	private static final int FIRST_PAGE_AMOUNT = 30;
	private final boolean firstPage;

	protected ListPagingTwitterPageFast(Builder builder) {
		super(builder);
		firstPage = builder.firstPage;
	}

	private ListPagingTwitterPageFast(Parcel in) {
		super(in);
		// Reads the flag after the superclass fields, the same order writeToParcel uses: 1 means
		// true, 0 means false.
		firstPage = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte(firstPage ? (byte) 1 : (byte) 0);
	}

	@Override
	protected Builder getPageBuilder() {
		// The new builder's firstPage defaults to false, so pages made from here are never first
		// pages.
		return new Builder();
	}

	@Override
	public int getTouitAmount() {
		return firstPage ? FIRST_PAGE_AMOUNT : super.getTouitAmount();
	}

	public static Builder getFirstPageBuilder() {
		final Builder builder = new Builder();
		builder.setFirstPage(true);
		builder.setAmountPerPage(200);
		return builder;
	}

	public static final Parcelable.Creator<ListPagingTwitterPageFast> CREATOR = new Parcelable.Creator<ListPagingTwitterPageFast>() {
		@Override
		public ListPagingTwitterPageFast createFromParcel(Parcel in) {
			return new ListPagingTwitterPageFast(in);
		}

		@Override
		public ListPagingTwitterPageFast[] newArray(int size) {
			return new ListPagingTwitterPageFast[size];
		}
	};

	public static class Builder extends AbstractListPagingTwitterPage.PageBuilder<ListPagingTwitterPageFast> {
		private boolean firstPage;

		@Override
		public ListPagingTwitterPageFast build() {
			return new ListPagingTwitterPageFast(this);
		}

		Builder setFirstPage(boolean firstPage) {
			this.firstPage=firstPage;
			return this;
		}
	}
}
