/*
 * Loads the users a given Twitter user follows from the friends/list endpoint, one cursor page at
 * a time, using the client of whichever account is passed to each load. The paging base class
 * starts from getFirstPage and passes each returned cursor back into loadMemoryPage, where the
 * response transform adds users to the builder and produces the next cursor. The skipStatus flag
 * is fixed at construction and written after the superclass state, so the parcel constructor reads
 * it in that same order.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TouitListForUser;
import com.bridatra.socialapi.User;
import com.galdenix.twitter.ListPagingTwitterCursorFast;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;

public class TouitListFriends extends TouitListForUser<TwitterNetwork, TwitterAccount, ListPagingTwitterCursorFast> implements Parcelable {

    public static final Creator<TouitListFriends> CREATOR = new Creator<TouitListFriends>() {
        @Override
        public TouitListFriends createFromParcel(Parcel source) {
            return new TouitListFriends(source);
        }

        @Override
        public TouitListFriends[] newArray(int size) {
            return new TouitListFriends[size];
        }
    };

    /**
     * Sent as skip_status on every request; because it is final, changing it needs a new instance.
     */
    private final boolean skipStatus;

    public TouitListFriends(User<TwitterNetwork> user, boolean skipStatus) {
        super(user);
        this.skipStatus = skipStatus;
    }

    @Override
    protected ListPagingTwitterCursorFast getFirstPage() {
        // A cursor with only builder defaults, so the first request carries no position from an
        // earlier load.
        return ListPagingTwitterCursorFast.fastBuilder().build();
    }

    @Override
    public ListPagingTwitterCursorFast loadMemoryPage(LoadedTouits.Builder<?, TwitterNetwork> builder, ListPagingTwitterCursorFast memoryPage, TwitterAccount searchAccount) throws Exception {
        final TwitterClient client = searchAccount.getClient();
        final User<TwitterNetwork> user = mUser;
        final boolean skipStatus = this.skipStatus;

        HttpUriParameters params = new UriParams(4);
        params.add("screen_name", user.getScreenName());
        params.add("skip_status", skipStatus);
        params.add("include_user_entities", true);

        // The same memoryPage goes to both the request and the transform, so the transform can
        // derive the following cursor from it; the cast relies on the handler returning this
        // cursor type.
        return (ListPagingTwitterCursorFast) TwitterClient.execute(client.buildRequest("friends/list", TwitterClient.EndpointKind.apiKind, params,
                memoryPage,
                new TwitterResponseHandler(client.new PagedUserListTransform(memoryPage, builder))));
    }

    private TouitListFriends(Parcel in) {
        super(in);
        // Reads the single byte from writeToParcel; any nonzero value means true.
        skipStatus = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.skipStatus ? (byte) 1 : (byte) 0);
    }
}
