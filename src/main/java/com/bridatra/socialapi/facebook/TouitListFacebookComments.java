/*
 * A threaded in-memory list of one post followed by its comments, fetched page by page. loadPages
 * builds a FacebookPaging of 20 items and hands it to the page loader, which calls loadMemoryPage
 * with that object as the paging parameters. Page 1 asks for the post together with its comments,
 * and later pages ask for comments only. The start id and the account's user are written to the
 * Parcel and read back in that order, and the account is then looked up again from the user.
 */
package com.bridatra.socialapi.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.facebook.FacebookServerException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.ListPagingInteger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.LoadedTouitsPaged;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;

import java.util.List;

public class TouitListFacebookComments extends TouitListThreadedPagedInMemory<ListPagingInteger, Object, FacebookNetwork> {

	@Override
	protected ListPagingInteger getFirstPage() {
		return ListPagingInteger.getFirstPage();
	}
	
	public TouitListFacebookComments(Account<FacebookNetwork> account, FacebookId postId, TouitListThreaded.WaitType waitMode) {
		super(TouitList.SortOrder.NEWER_LAST_REFRESH_START, waitMode);
		// The account is required; a null is rejected here before the cast below.
		if (account==null) throw new NullPointerException();
		mAccount = (FacebookAccount) account;
        mStartId = postId;
	}

	private FacebookId mStartId;
	private FacebookAccount mAccount;

	@Override
	public ListPagingInteger loadMemoryPage(LoadedTouits.Builder loadedPosts,
			ListPagingInteger what, Object pagingParams) throws Exception {
		LoadedTouitsInMemory.Builder builder = getInMemoryBuilder(loadedPosts);
		loadedPosts.findLoadedTouitsBuilderByClass(LoadedTouitsPaged.Builder.class);

		List<TouitFacebook> result;
        FacebookPaging paging = (FacebookPaging) pagingParams;
        // Pages are counted from 1, so with a limit of 20 page 1 starts at offset 0 and page 3 at
        // offset 40.
        paging.offset = (what.page-1) * paging.limit;
        if (paging.offset==0) {
            result = mAccount.client.getPostWithComments(mStartId.getGraphId(), paging);
        } else {
            result = mAccount.client.getComments(mStartId.getGraphId(), paging);
        }
        builder.addTouits(result);

        // A full page suggests more data and gives the next page; a shorter one, say 7 results,
        // returns null and ends the paging.
        if (result.size() == paging.limit) {
            return what.nextPage();
        }
		return null;
	}


    @Override
    public void loadPages(LoadedTouits.Builder loadedContainer) throws Exception {
        // The container must hold a LoadedTouitsPaged builder, whose resume page gives the page to
        // start from.
        LoadedTouitsPaged.Builder testPage = (LoadedTouitsPaged.Builder) loadedContainer.findLoadedTouitsBuilderByClass(LoadedTouitsPaged.Builder.class);
        ListPagingInteger pageInteger = (ListPagingInteger) testPage.getResumePage();
        FacebookPaging paging = new FacebookPaging();
        paging.limit = 20;
        paging.offset = (pageInteger.page-1) * paging.limit;
        try {
            // The page loader drives loadMemoryPage, which recomputes the offset for each page
            // from that page's own number.
            this.getPageLoader().loadAllNeededPages(loadedContainer, paging, null);
        } catch (FacebookServerException e) {
            // Server errors do not propagate; temporary failures pass silently and the others are
            // logged with the page number.
            if (!e.isTemporaryFailure()) {
                AppLogger.getInstance().error("PlumeSocial", "can't load comments at page "+pageInteger, e);
            }
        }
    }

    public static final Parcelable.Creator<TouitListFacebookComments> CREATOR = new Parcelable.Creator<TouitListFacebookComments>() {
        @Override
        public TouitListFacebookComments createFromParcel(Parcel source) {
            return new TouitListFacebookComments(source);
        }

        @Override
        public TouitListFacebookComments[] newArray(int size) {
            return new TouitListFacebookComments[size];
        }
    };

    private TouitListFacebookComments(Parcel source) {
        super(source);
        // The read order must match writeToParcel: the start id first, then the account's user.
        mStartId = source.readParcelable(getClass().getClassLoader());
        User<FacebookNetwork> user = source.readParcelable(getClass().getClassLoader());
        // Only the user is stored, so the account is found again through the account provider.
        mAccount = (FacebookAccount) SocialApi.getAccountProvider().getAccountByUser(user);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mStartId, 0);
        dest.writeParcelable(mAccount.getUser(), 0);
    }
}
