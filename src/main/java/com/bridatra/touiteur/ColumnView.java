/*
 * Describes one column as the user it belongs to and the column modes it shows, and passes through
 * a Parcel so it can travel between Android components. It keeps the user, not the account, and
 * looks the account up in the registry when asked. Two columns are equal when their first modes
 * and their users match.
 */
package com.bridatra.touiteur;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;

import java.util.Arrays;

/**
 * Identify which mode to load, and what User/Account
 */
public class ColumnView implements Parcelable {
    public final User user;
    public final ColumnID[] _modes;

    /**
     * Both arguments are required, and a null one fails at once. Only the account's user is kept,
     * and the modes array is stored as passed in.
     */
    public ColumnView(Account account, ColumnID[] modes) throws NullPointerException {
        if (account == null) {
            throw new NullPointerException("We need an account for the ColumnView");
        }
        if (modes == null) {
            throw new NullPointerException("We need a mode for the ColumnView");
        }
        this.user = account.getUser();
        this._modes = modes;
    }

    /**
     * Looks the account up again on each call, so the result follows whatever the registry holds
     * for this user at that moment.
     */
    public final Account getAccount() {
        return AccountRegistry.getInstance().getAccountByUser(user);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof ColumnView)) {
            return false;
        }

        ColumnView otherColumn = (ColumnView) other;
        // Only the first mode takes part. A column with an empty modes array is never equal to
        // another instance, though it still equals itself through the identity check.
        if (this._modes.length == 0 || otherColumn._modes.length == 0 || !this._modes[0].equals(otherColumn._modes[0])) {
            return false;
        }

        if (this.user == null && otherColumn.user != null) {
            return false;
        }

        return (this.user == null || this.user.equals(otherColumn.user));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(64);
        // The helper opens the tag with the class name and a brace, which the closing '}' appended
        // at the end balances.
        DebugUtils.buildShortClassTag(this, builder);
        builder.append(' ');
        builder.append(Arrays.toString(_modes));
        if (user != null) {
            builder.append(' ');
            builder.append(user.toString());
        }
        return builder.append('}').toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads the user first and then the modes, so both sides
        // must keep this order.
        dest.writeParcelable(user, 0);
        dest.writeArray(_modes);
    }

    public static final Creator<ColumnView> CREATOR = new Creator<ColumnView>() {
        public ColumnView createFromParcel(Parcel in) {
            return new ColumnView(in);
        }

        public ColumnView[] newArray(int size) {
            return new ColumnView[size];
        }
    };

    private ColumnView(Parcel in) {
        this.user = in.readParcelable(getClass().getClassLoader());
        // readArray returns plain objects, so each element is cast back to ColumnID into a new
        // array of the same length.
        Object[] tmp = in.readArray(getClass().getClassLoader());
        _modes = new ColumnID[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            _modes[i] = (ColumnID) tmp[i];
        }
    }
}
