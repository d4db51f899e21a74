/*
 * Describes one column of the app: an integer type fixed at construction plus a JSON object of
 * named parameters that subclasses read and write through typed put and get helpers, each access
 * locked on that object. The same JSON text is what travels through a Parcel and what toJsonString
 * returns for storage, and equals and hashCode look only at parameters that isStoredParam accepts.
 * Subclasses supply the fragment, the title and the column kind, and createAttachedFragment binds
 * a new fragment back to this data. Observers are held weakly and told of changes when a subclass
 * calls notifyObservers.
 */
package com.bridatra.touiteur.columns;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.CounterListenerRef;
import com.bridatra.socialapi.ParamsStorable;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.log.PlumeLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class describing all the data needed to populate a fragment and keep its configuration around.
 * It provides a JSON helper to keep runtime/saved parameters.
 */
public abstract class ColumnData<F extends FragmentColumn> implements Parcelable {

    /**
     * Parameter store shared by all helpers below; every read and write synchronizes on this
     * object so callers on different threads see whole updates.
     */
    private final JSONObject params;
    /**
     * Set once by the subclass constructor; it is written to the parcel but is not part of equals
     * or hashCode.
     */
    private final int type;

    /**
     * Checked failure that subclass constructors throw when the data they are given cannot form a
     * valid column.
     */
    final public static class ColumnException extends Exception {

        private static final long serialVersionUID = 8316679329878092520L;

        public ColumnException(String message) {
            super(message);
        }
    }

    /**
     * Build a empty column
     */
    protected ColumnData(int columnType) {
        this.params = new JSONObject();
        this.type = columnType;
    }

    /**
     * Build a column from restorable data
     * @param settings stored column parameters
     * @param columnType the column type
     */
    protected ColumnData(JSONObject settings, int columnType) {
        // A null settings object is rejected at once rather than leaving a column with no
        // parameter store.
        if (settings == null)
            throw new NullPointerException();

        // The caller's object is kept by reference, not copied, so later changes through either
        // reference are shared.
        this.params = settings;
        this.type = columnType;
    }
    /**
     * Build a column from parcel data
     */
    protected ColumnData(Parcel source) {
        // Fields are read in the same order writeToParcel writes them: the int first, then the
        // JSON text.
        this.type = source.readInt();
        this.params = parseJson(source.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        synchronized (this.params) {
            // The JSON is flattened to a string under the lock so the written text is one
            // consistent snapshot.
            dest.writeString(this.params.toString());
        }
    }

    /**
     * Create the fragment associated with this ColumnData
     */
    protected abstract F newFragment();

    /**
     * Create the fragment associated with this ColumnData and attach it to this ColumnData
     * @return a new Fragment
     */
    @SuppressWarnings("unchecked")
    public F createAttachedFragment()
    {
        F fragment = newFragment();
        // The raw cast is needed because F is bound only to FragmentColumn; the subclass must
        // pair newFragment with a fragment that accepts this data.
        fragment.setFragmentBlob((ColumnData)this);
        return fragment;
    }

    public abstract ColumnPositionStore.ColumnKind getColumnType();

    /**
     * Get the column type
     */
    public final int getType() {
        return type;
    }

    public final boolean hasParam(String key)
    {
        synchronized (this.params) {
            return this.params.has(key);
        }
    }

    public final void removeParam(String key)
    {
        synchronized (this.params) {
            this.params.remove(key);
        }
    }

    /**
     * Display title for the column
     */
    public abstract String getTitle();

    public String getLoadingText(Context context)
    {
        return getTitle();
    }

    public String getDisplayName()
    {
        return getTitle();
    }

    /* Json parameters */

    public final void putString(String key, @NonNull String stringValue) {
        try {
            synchronized (this.params) {
                this.params.put(key, stringValue);
            }
        } catch (JSONException e) {
            // A failed put is only logged; the parameter keeps whatever value it had before.
            PlumeLog.logWarning(ColumnData.class, "could not put string:"+key+" : "+stringValue, e);
        }
    }

    public final void putLong(String key, long longValue) {
        try {
            synchronized (this.params) {
                this.params.put(key, longValue);
            }
        } catch (JSONException e) {
            PlumeLog.logWarning(ColumnData.class, "could not put long:"+key+" : "+longValue, e);
        }
    }

    public final void putInt(String key, int intValue) {
        try {
            synchronized (this.params) {
                this.params.put(key, intValue);
            }
        } catch (JSONException e) {
            PlumeLog.logWarning(ColumnData.class, "could not put int:"+key+" : "+intValue, e);
        }
    }

    public final void putRestorable(String key, ParamsStorable restorable) {
        try {
            // The nested object is filled by the restorable outside the lock and only the finished
            // object is stored, so the lock is not held while unshown code runs.
            final JSONObject store = new JSONObject();
            restorable.storeParams(store);
            synchronized (this.params) {
                this.params.put(key, store);
            }
        } catch (JSONException e) {
            PlumeLog.logWarning(ColumnData.class, "could not put class:"+key+" : "+restorable, e);
        }
    }

    /**
     * Returns null and logs a warning when the key is missing; org.json converts a non-string
     * value to its text, so a stored number 5 comes back as "5".
     */
    public final String getString2(String key) {
        try {
            synchronized (this.params) {
                return this.params.getString(key);
            }
        } catch (JSONException e) {
            PlumeLog.logWarning(ColumnData.class, "could not read string:"+key, e);
        }
        return null;
    }

    @Nullable
    public final String getStringIfPresent(String key) {
        // Checking first lets a missing key yield null without the warning that getString2 logs.
        if (!this.hasParam(key))
            return null;

        return this.getString2(key);
    }

    public final long getLong(String key) {
        try {
            synchronized (this.params) {
                // The value is read as text and parsed, so a number stored by putLong round-trips:
                // 42 becomes "42" and then 42L.
                final String sval = this.params.getString(key);
                return Long.parseLong(sval);
            }
        } catch (JSONException e) {
            PlumeLog.logWarning(ColumnData.class, "could not read long:"+key, e);
        }
        // A missing key gives -1, which callers cannot tell apart from a stored -1.
        return -1;
    }

    public final int getInt(String key) {
        try {
            synchronized (this.params) {
                return this.params.getInt(key);
            }
        } catch (JSONException e) {
            PlumeLog.logWarning(ColumnData.class, "could not read int:"+key, e);
        }
        // Same -1 fallback as getLong when the key is missing.
        return -1;
    }

    public final JSONObject getRestorable(String key) {
        try {
            synchronized (this.params) {
                return this.params.getJSONObject(key);
            }
        } catch (JSONException e) {
            PlumeLog.logWarning(ColumnData.class, "could not read restorable:"+key, e);
        }
        return null;
    }

    public String toJsonString() {
        synchronized (this.params) {
            return this.params.toString();
        }
    }

    /**
     * Check if a parameter should be stored
     */
    protected boolean isStoredParam(String paramKey)
    {
        // Default keeps every key; subclasses return false for keys that must not count toward
        // equals and hashCode.
        return true;
    }

    private boolean paramDiffers(ColumnData other, String key)
    {
        // A key that neither side stores never counts as a difference.
        if (!isStoredParam(key) && !other.isStoredParam(key))
            return false;
        synchronized (this.params) {
            // A stored key present on only one side counts as a difference.
            if (!other.params.has(key) || !this.params.has(key))
                return true;

            try {
                // Values are compared with equals on what org.json returns, so "5" and 5 differ.
                return !this.params.get(key).equals(other.params.get(key));
            } catch (JSONException ignore) {
            }
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Columns of different runtime classes are never equal, even with identical parameters.
        if (obj.getClass() != this.getClass())
            return false;

        ColumnData other = (ColumnData)obj;
        synchronized (this.params) {
            // Keys are walked from this side and then from the other side, so a key present on
            // only one of them is still caught.
            for (Iterator<String> i = this.params.keys(); i.hasNext(); ) {
                final String key = i.next();
                if (paramDiffers(other, key))
                    return false;
            }

            for (Iterator<String> i = other.params.keys(); i.hasNext(); ) {
                final String key = i.next();
                if (paramDiffers(other, key))
                    return false;
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        int result = 17;

        // The class name is mixed in first so different column classes with the same keys tend to
        // hash differently.
        int fieldHash = this.getClass().getSimpleName().hashCode();
        result = 31 * result + fieldHash;

        synchronized (this.params) {
            for (Iterator<String> i = this.params.keys(); i.hasNext(); ) {
                final String key = i.next();
                if (!isStoredParam(key))
                    continue;
                // Only key names are hashed, not values, so columns that differ only in a value
                // share a hash while staying unequal.
                fieldHash = key.hashCode();
                result = 31 * result + fieldHash;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(64);
        // The androidx helper appends the short class name, an opening brace and an identity hash;
        // the brace appended below closes it.
        DebugUtils.buildShortClassTag(this, sb);
        sb.append(' ');
        synchronized (this.params) {
            sb.append(this.params.toString());
        }
        sb.append('}');
        return sb.toString();
    }

    private static JSONObject parseJson(String json) {
        // Empty text or text that is not valid JSON yields null.
        if (!TextUtils.isEmpty(json))
            try {
                return new JSONObject(json);
            } catch (JSONException ignore) {
            }
        return null;
    }

    /* Observer for data changes */

    public interface ColumnObserver<D extends ColumnData> {
        void onColumnDataChanged(D column);
    }

    /**
     * Copy-on-write list: each loop below walks a snapshot, so removing entries inside the loop is
     * allowed, and listeners registered with the list are not kept alive by it.
     */
    private final CopyOnWriteArrayList<WeakReference<ColumnObserver>> observers = new CopyOnWriteArrayList<>();

    /**
     * hold weak reference to the observers
     */
    public final void addObserver(ColumnObserver listener) {
        // Cleared references are pruned along the way, and a listener already present, matched by
        // identity, is not added twice.
        for (WeakReference<ColumnObserver> ref : observers) {
            if (ref.get() == null)
                observers.remove(ref);
            else if (ref.get() == listener)
                return;
        }
        // The listener is wrapped in a CounterListenerRef, which the list's type requires to be a
        // weak reference.
        observers.add(new CounterListenerRef(listener));
    }

    public final void removeObserver(ColumnObserver listener) {
        // Removes the first entry holding this exact listener and prunes cleared references seen
        // before it.
        for (WeakReference<ColumnObserver> ref : observers) {
            if (ref.get() == null)
                observers.remove(ref);
            else if (ref.get() == listener) {
                observers.remove(ref);
                return;
            }
        }
    }

    protected final void notifyObservers()
    {
        // Callbacks run on the caller's thread, in registration order, with cleared references
        // dropped as they are met.
        for (WeakReference<ColumnObserver> ref : observers) {
            if (ref.get() == null)
                observers.remove(ref);
            else
                ref.get().onColumnDataChanged(this);
        }
    }
}
