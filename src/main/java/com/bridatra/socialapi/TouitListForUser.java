/*
 * Loads one user's Touits from a social network as a paged, threaded in-memory list that is never
 * sorted. loadPages fetches every needed page with the account provider's default account into the
 * given builder. It logs each network failure at a level that depends on its kind and passes the
 * failure to the progress handler instead of rethrowing. The user is carried through a Parcel
 * after the parent's own fields. setAccountProvider must be called before loading, since loadPages
 * reads the provider without a null check.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.facebook.FacebookServerException;

import co.tophe.HttpException;

/**
 * A list of a single user Touits from a social network
 *
 */
public abstract class TouitListForUser<N, A extends Account<N>, P extends ListPaging<P>> extends TouitListThreadedPagedInMemory<P, A, N> implements Parcelable {

    /**
     * Set by every constructor and appended to the toString output.
     */
    protected final User<N> mUser;
    protected AccountProvider2<A> mAccountProvider;

    public TouitListForUser(User<N> user) {
        super(TouitList.SortOrder.SORT_NONE, TouitListThreaded.WaitType.NO_WAIT);
        mUser = user;
    }

    public TouitListForUser(User<N> user, TouitListThreaded.WaitType handler) {
        super(TouitList.SortOrder.SORT_NONE, handler);
        mUser = user;
    }

    public TouitListForUser(Parcel parcel) {
        super(parcel);
        // Read after super(parcel) has consumed the parent's data, mirroring writeToParcel, which
        // writes the user last; changing either order breaks restoring.
        mUser = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mUser, 0);
    }

    public void setAccountProvider(AccountProvider2<A> accountProvider) {
        mAccountProvider = accountProvider;
    }

    @Override
    protected final void loadPages(LoadedTouits.Builder parser) {
        final A account = mAccountProvider.getDefaultAccount();
        // Without a default account nothing is loaded and the finally block is skipped, so the
        // builder is left untouched.
        if (account==null) return;

        try {
            getPageLoader().loadAllNeededPages(parser, account, null);
        } catch (TwitterException e) {
            TwitterError error = e.getTwitterError();
            // Rate-limit, token, authorization and timestamp errors are only logged at info level,
            // with no stack trace. Other temporary failures get a warning with the message, and
            // the rest get a warning with the full exception.
            if (error.errorCode==TwitterError.ERROR_RATE_LIMIT || error.errorCode==TwitterError.ERROR_INVALID_TOKEN || error.errorCode==TwitterError.ERROR_NOT_AUTHORIZED || error.errorCode==TwitterError.ERROR_BAD_TIMESTAMP) {
                AppLogger.getInstance().i("PlumeSocial", "Twitter exception for " + account + " in " + this + " " + error);
            } else if (e.isTemporaryFailure()) {
                AppLogger.getInstance().w("PlumeSocial", "Twitter exception for " + account + " in " + this + " " + e.getMessage());
            } else {
                AppLogger.getInstance().w("PlumeSocial", "Twitter exception for " + account + " in " + this, e);
            }
            if (null!=mProgressHandler) mProgressHandler.onError(e);
        } catch (FacebookServerException e) {
            if (e.isTemporaryFailure()) {
                AppLogger.getInstance().i("PlumeSocial", "Facebook exception for " + account + " in " + this + " " + e.getMessage());
            } else {
                AppLogger.getInstance().w("PlumeSocial", "Facebook exception for " + account + " in " + this, e);
            }
            if (null!=mProgressHandler) mProgressHandler.onError(e);
        } catch (HttpException e) {
            if (e.isTemporaryFailure()) {
                AppLogger.getInstance().i("PlumeSocial", "HTTP exception for " + account + " in " + this + " " + e.getMessage());
            } else {
                AppLogger.getInstance().w("PlumeSocial", "HTTP exception for " + account + " in " + this, e);
            }
            if (null!=mProgressHandler) mProgressHandler.onError(e);
        } catch (Exception e) {
            AppLogger.getInstance().w("PlumeSocial", "exception for " + account + " in " + this, e);
            if (null!=mProgressHandler) mProgressHandler.onError(e);
        } finally {
            // Runs after success or after any caught failure, for the account that was used.
            account.setCanShowRateLimit();
        }
    }

    @Override
    public String toString() {
        return super.toString()+":"+mUser;
    }
}
