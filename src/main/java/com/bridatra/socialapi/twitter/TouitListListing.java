/*
 * Shows the tweets of a Twitter list, loaded into memory page by page from lists/statuses with the
 * client of the list's account. loadPages first makes sure a numeric list ID is known. When the
 * stored list has ID -1 but an owner, it fetches the owner's lists and swaps in the matching
 * entry. It then hands the ID to the page loader, which calls loadMemoryPage for each page.
 * setUserList replaces the list and restarts loading, and the list travels through parcels after
 * the superclass state.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.text.TextUtils;

import co.tophe.HttpException;
import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.galdenix.twitter.ListPagingTwitterPage;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;

import java.util.List;

public class TouitListListing extends TouitListThreadedPagedInMemory<ListPagingTwitterPage, Long, TwitterNetwork> {

    /**
     * Not final, because loadPages may replace it with a resolved copy and setUserList with a new
     * list; getFullname yields an empty string while it is null.
     */
    private UserTweetList mUserList;

    public TouitListListing(UserTweetList userList, TouitList.SortOrder sortOrder, TouitListThreaded.WaitType waitForMenu) {
        super(sortOrder, waitForMenu);
        mUserList = userList;
    }

    public final String getFullname() {
        return mUserList==null?"":mUserList.getFullname();
    }

    @Override
    protected ListPagingTwitterPage getFirstPage() {
        // With a known since ID the first page starts there and stops on reaching it, so a refresh
        // fetches only newer tweets; without one, nothing bounds paging at that end.
        return ListPagingTwitterPage.builder()
                .setSinceId(getSinceId())
                .setStopsAtSinceId(getSinceId()!=null)
                .build();
    }

    @Override
    public ListPagingTwitterPage loadMemoryPage(LoadedTouits.Builder<?, TwitterNetwork> builder, ListPagingTwitterPage memoryPage, Long listId) throws Exception {
        // The client is read from the current list at each call, so a list resolved by loadPages
        // is already in effect here.
        final TwitterClient client = mUserList.getAccount().getClient();

        HttpUriParameters params = new UriParams();
        // listId is the value loadPages passed to the page loader; a null would fail on unboxing.
        params.add("list_id", listId.longValue());
        params.add("include_entities", true);
        params.add("include_rts", true);
        // Extended mode makes the API return the full tweet text instead of a truncated one.
        params.add("tweet_mode", "extended");

        return (ListPagingTwitterPage) TwitterClient.execute(client.buildRequest("lists/statuses", TwitterClient.EndpointKind.apiKind, params,
                memoryPage,
                new TwitterResponseHandler(client.new FavoritesTransform<>(memoryPage, builder))));
    }

    @Override
    public void loadPages(LoadedTouits.Builder<?, TwitterNetwork> builder) throws Exception {
        try {
            AppLogger.getLogger().v("PlumeSocial", "Thread List for " + mUserList);
            // Filtering is enabled on the in-memory builder before any page loads, so every page
            // passes through it.
            getInMemoryBuilder(builder).filterEnabled = true;

            long listId = mUserList.getListId();

            // An ID of -1 marks a list known only by name; with no owner to search, the check
            // below throws instead.
            if (listId==-1 && mUserList.getOwner() != null) {
                // user list
                AppLogger.getLogger().d("PlumeSocial", new StringBuilder("List user about to query for id:").append(listId).toString());
                List<UserTweetList> allUsersList = mUserList.getAccount().getClient().getUserLists(mUserList.getOwner());
                // find the current list among the owner's lists to get its ID and proper fullname
                for(int index=0; index<allUsersList.size() ; index++){
                    String listName = null;
                    if(allUsersList.get(index).getFullname().contains("/")) {
                        listName = allUsersList.get(index).getFullname().substring(allUsersList.get(index).getFullname().lastIndexOf("/")+1);
                    }
                    String endName = null;
                    if(mUserList.getFullname()!=null && mUserList.getFullname().contains("/")) {
                        endName = mUserList.getFullname().substring(mUserList.getFullname().lastIndexOf("/")+1);
                    }
                    if((mUserList.getName()!=null && mUserList.getName().equals(allUsersList.get(index).getName())) ||
                            (mUserList.getFullname()!=null && mUserList.getFullname().equalsIgnoreCase(allUsersList.get(index).getFullname())) ||
                            (!TextUtils.isEmpty(listName) && !TextUtils.isEmpty(endName) && listName.equalsIgnoreCase(endName))) {
                        long foundId = allUsersList.get(index).getListId();
                        // Keeps the account and owner but takes the ID, full name and name from
                        // the server's entry.
                        mUserList = new UserTweetList(mUserList.getAccount(), foundId, mUserList.getOwner(), allUsersList.get(index).getFullname(), allUsersList.get(index).getName());
                        listId = foundId;
                        break;
                    }
                }
            }
            // Reached when the owner's lists held no match, or when there was no owner to query.
            if (listId == -1L)
                throw new IllegalStateException("missing list ID");

            getPageLoader().loadAllNeededPages(builder, listId, null);

        } catch (HttpException e) {
            AppLogger.getLogger().d("PlumeSocial", "getListQuery user query exception", e);
            if (mProgressHandler != null)
                mProgressHandler.onError(e);
        } finally {
            AppLogger.getLogger().d("PlumeSocial", "End getting list");
            // Runs after success and failure alike.
            mUserList.getAccount().setCanShowRateLimit();
        }
    }

    public boolean setUserList(UserTweetList userList) {
        // A null list or one equal to the current one is ignored without a reload; the return
        // value tells whether a reload was triggered.
        if (userList == null  || (mUserList != null && mUserList.equals(userList)))
            return false;

        mUserList = userList;
        reloadFromScratch();
        return true;
    }

    private TouitListListing(Parcel in) {
        super(in);
        // Read after the superclass state, mirroring the write order in writeToParcel.
        mUserList = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mUserList, flags);
    }

    public static final Creator<TouitListListing> CREATOR = new Creator<TouitListListing>() {
        @Override
        public TouitListListing createFromParcel(Parcel source) {
            return new TouitListListing(source);
        }

        @Override
        public TouitListListing[] newArray(int size) {
            return new TouitListListing[size];
        }
    };
}
