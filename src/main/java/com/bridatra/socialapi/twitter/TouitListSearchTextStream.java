/*
 * A list of tweets matching a search term, fed live by a QueryStreamManager for one Twitter
 * account. Each streamed tweet is queued, the TouitNew counter goes up and an optional outside
 * listener is told. Nothing enters the list until loadMore moves the whole queue in one
 * modification batch. The list is parcelled as its term and the account's screen name.
 */
package com.bridatra.socialapi.twitter;

import android.content.Context;
import android.os.Parcel;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitSaveList;
import com.bridatra.socialapi.UpdatedTouitListener;
import com.bridatra.socialapi.twitter.stream.QueryStreamManager;
import com.bridatra.socialapi.twitter.stream.TwitterStreamException;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * List for search results 
 */
public class TouitListSearchTextStream extends TouitListThreaded implements UpdatedTouitListener{

	private String mTerm;
	private final TwitterAccount mAccount;
	private final QueryStreamManager querystream;
	private boolean isNotStarted = true;
	private LinkedList<TouitTweet> waintingList = new LinkedList<TouitTweet>();
	private UpdatedTouitListener listener;

	public TouitListSearchTextStream(Context context, boolean withAds, TwitterAccount ta,boolean loadViaMore) {
		super(context, withAds, true, TouitList.SortOrder.SORT_ASCENDING,false);
		querystream = new QueryStreamManager(ta);
		querystream.setListener(this);
		mAccount = ta;
	}

	public TouitListSearchTextStream(Parcel in) {
		super(in);
		mTerm = in.readString();
		String screenName = in.readString();
		// The account is looked up again by screen name among the Twitter accounts TouitContext
		// knows.
		mAccount = (TwitterAccount) TouitContext.getAccounts().getAccount(Account.AccountType.Twitter, screenName);
		querystream = new QueryStreamManager(mAccount);
		querystream.setListener(this);
	}

	@Override
	protected void postCreateInit(ArrayList<Touit> list) {
		super.postCreateInit(list);
		if (TouitContext.getListStorage()!=null)
			list.add(new TouitSaveList(this));
	}

	/**
	 * @return the search term this object was built for
	 */
	@Override
	public final String getSearchTerm() {
		return mTerm;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(mTerm);
		out.writeString(mAccount.getScreenName());
	}

	public boolean setSearchTerm(String term) {
		// Rejects null and a term equal to the current one after trimming, so " cats " after
		// "cats" returns false and leaves the stream alone.
		if (term==null || (mTerm!=null && mTerm.equals(term.trim())))
			return false;
		mTerm = term.trim();

		querystream.setKeywords(new String[]{term});
		try {
			// startSearch does nothing once started, so on later calls only the keywords change
			// until stopSearch is called.
			startSearch();
			return true;
		} catch (TwitterStreamException e) {
			TouitContext.getLogger().e("TwitterStreamException: "+e.getMessage());
		}
		
		return false;
	}

	@Override
	public void onNewTouit(Touit touit) {
		if (touit instanceof TouitTweet) {
			waintingList.add((TouitTweet) touit);
			mTouitNew.increment();
			if(listener!=null){
				listener.onNewTouit(touit);
			}
		}

	}

	public void startSearch() throws TwitterStreamException {
		if (isNotStarted) {
			querystream.startListening();
			isNotStarted = false;
		}
	}
	public void stopSearch() {
		querystream.stopListening();
		isNotStarted=true;
	}
	
	@Override
	public void loadMore(){
		// The queue is swapped for a fresh one first, so tweets arriving during the loop wait for
		// the next loadMore.
		LinkedList<TouitTweet> updateList = waintingList;
		waintingList = new LinkedList<TouitTweet>();
		// The adds are bracketed as one modification; a failing add is printed and skipped so the
		// rest still go in.
		pushModifying(false);
		while(!updateList.isEmpty()){
			try {
				add(updateList.poll());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		popModifying();
	}
	
	public void addUpdateListener(UpdatedTouitListener listener) {
        this.listener=listener;
	}
	
}
