/*
 * An in-memory, paged list of a user's likes as the client returns them. loadMemoryPage fetches 20
 * items at the offset of the current page for the user held by the list and adds them to the
 * in-memory builder. It continues to the next page only while each page comes back full.
 */
package com.bridatra.socialapi.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.ListPagingInteger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.TouitListForUser;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;

import java.util.List;

public class TouitListUserLikes extends TouitListForUser<FacebookNetwork, FacebookAccount, ListPagingInteger>
		implements Parcelable {
	@Override
	protected ListPagingInteger getFirstPage() {
		return ListPagingInteger.getFirstPage();
	}

	public TouitListUserLikes(User<FacebookNetwork> user) {
        super(user);
    }

	/*--------------------------------------------------------------------------
	 * Parcelable
	 *-------------------------------------------------------------------------*/

	private TouitListUserLikes(Parcel in) {
		super(in);
	}
	
	/**
	 * Restoring wraps a NullPointerException in an IllegalStateException that quotes the next
	 * string left in the Parcel.
	 */
	public static final Parcelable.Creator<TouitListUserLikes> CREATOR = new Parcelable.Creator<TouitListUserLikes>() {
		@Override
		public TouitListUserLikes createFromParcel(Parcel in) {
			try {
				return new TouitListUserLikes(in);
			} catch (NullPointerException npe) {
				throw new IllegalStateException("invalid page ? next class:"+in.readString(), npe);
			}
		}

		@Override
		public TouitListUserLikes[] newArray(int size) {
			return new TouitListUserLikes[size];
		}
	};


	@Override
	public ListPagingInteger loadMemoryPage(LoadedTouits.Builder builder, ListPagingInteger current, FacebookAccount fromAccount) throws Exception {
		FacebookPaging pagingParams = new FacebookPaging();
        pagingParams.limit = 20;
		// With pages counted from 1 and a limit of 20, page 3 starts at offset 40.
		pagingParams.offset = (current.page-1)*pagingParams.limit;

		LoadedTouitsInMemory.Builder target = TouitListThreadedPagedInMemory.getInMemoryBuilder(builder);
        List<TouitFacebook> list = fromAccount.client.getUserLikes(mUser, pagingParams);
        target.addTouits(list);

		// A full page leads to the next one; a page with fewer than 20 results returns null and
		// stops loading.
		if (list.size() == pagingParams.limit) {
			return current.nextPage();
		}
		return null;
	}
}
