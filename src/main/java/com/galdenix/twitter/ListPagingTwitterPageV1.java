/*
 * Builds numbered pages of a list timeline, carrying the page number into the next page, the
 * parcel and the request parameters next to the superclass's count and id bounds.
 */
package com.galdenix.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.params.ParamsWriter;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.twitter.TweetId;

public class ListPagingTwitterPageV1 extends ListPagingTwitterPage {
    public static final Parcelable.Creator CREATOR = new ListPagingTwitterPageV1Creator();

    ListPagingTwitterPageV1(int page, int count, TouitId minId, TouitId maxId, boolean includeOldest) {
        super(count, minId, maxId, includeOldest);
        pageNumber = page;
    }

    @Override
    protected final AbstractListPagingTwitterPage createNextPage(TweetId oldestId, boolean includeOldest) {
        // The next page number is one higher (page 3 yields 4) with the same count and no lower
        // bound, and it keeps the upper bound only when includeOldest is true.
        return new ListPagingTwitterPageV1(pageNumber+1, getCount(), null, includeOldest?maxId:null, oldestIncluded);
    }

    @Override
    protected final TwitterPageState createPageState() {
        return new TwitterPageStateImpl();
    }

    private final int pageNumber;

    ListPagingTwitterPageV1(Parcel source) {
        super(source);
        // Read after the superclass fields, in the order writeToParcel writes them.
        pageNumber = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(pageNumber);
    }

    @Override
    public final void writeParams(ParamsWriter writer) {
        super.writeParams(writer);

        // Added after the superclass parameters.
        writer.add("page", pageNumber);
        writer.add("rpp", getCount());
    }
}
