/*
 * Base fragment that holds one column data object, registers itself as that object's observer, and
 * keeps the object across recreation. It stores the object as a Parcelable in the saved state and
 * reads it back in onCreate. Subclasses supply a fresh object through createData, which getData
 * calls the first time data is still null.
 */
package com.bridatra.touiteur;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bridatra.touiteur.columns.ColumnDebug;
import com.bridatra.touiteur.columns.ColumnData;

public abstract class ColumnDataFragment<D extends ColumnData<?>> extends Fragment implements ColumnData.ColumnObserver<D> {

	private D data;
	private boolean created;

	public final void setData(final D data) {
		if (ColumnDebug.logger != null)
			ColumnDebug.logger.i(this + " set fragment data:" + data);
		// The swap happens only when the reference changes, so setting the same object twice does
		// not register the observer twice. The old object is unregistered first so it stops
		// notifying this fragment.
		if (this.data != data) {
			if (this.data != null)
				this.data.removeObserver(this);
			this.data = data;
			if (this.data != null)
				this.data.addObserver(this);
		}
	}

	public void onDataRemoved(D data) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restoring goes through setData so the restored object also gets this fragment as its
		// observer.
		if (savedInstanceState != null && savedInstanceState.containsKey("fragmentsafe:params"))
			setData((D) savedInstanceState.getParcelable("fragmentsafe:params"));
		created = true;
	}

	/**
	 * are we created yet?
	 * @return true once {@link #onCreate(Bundle)} has been called
	 */
	public final boolean isCreated() {
		return created;
	}

	@Override
	public void finalize() throws Throwable {
		setData(null);
		super.finalize();
	}

	protected abstract D createData();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (data != null)
			outState.putParcelable("fragmentsafe:params", data);
	}

	public D getData() {
		if (data == null) {
			// no data yet, create it
			setData(createData());
			
			if (created && isDetached()) {
				if (data==null)
					throw new NullPointerException();
			} else if (!created && isDetached()) {
				if (data==null)
					throw new IllegalStateException("accessing data too early in "+this);
			}
		}
		return data;
	}

	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);
		} catch (IllegalStateException ex) {
			if (ex.getMessage().contains("not attached to Activity")) {
				// ignored
            } else {
				throw ex;
			}
		} catch (NullPointerException ex) {
			// ignored
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ImageLoaderInit.initImageLoader();
	}

}
