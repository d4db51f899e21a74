package com.bridatra.touiteur;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.TitleWithCounter;

/**
 * Fragment controller for columns, handles the associated {@link ColumnData}
 * 
 */
public abstract class FragmentColumn<D extends ColumnData<?>> extends Fragment implements
		ColumnData.ColumnObserver<D> {
	/**
	 * Registered as a data listener only while held, so swapping or clearing the blob always
	 * removes the old listener first.
	 */
	private D fragmentBlob;

	public void setFragmentBlob(D b) {
		if (TitleWithCounter.COUNTER_LOG != null)
			TitleWithCounter.COUNTER_LOG.i(this + " set fragment data:" + b);
		// Setting the same instance again does nothing, which avoids adding the listener twice.
		if (fragmentBlob != b) {
			if (fragmentBlob != null)
				fragmentBlob.removeObserver(this);
			fragmentBlob = b;
			if (fragmentBlob != null)
				fragmentBlob.addObserver(this);
		}
	}

	private boolean created;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The blob is restored from the key written in onSaveInstanceState, so the two key strings
		// must stay identical.
		if( savedInstanceState != null && savedInstanceState.containsKey("fragmentsafe:params") )
			setFragmentBlob((D) savedInstanceState.getParcelable("fragmentsafe:params"));
		created = true;
	}

	public final boolean isCreated() {
		return created;
	}

	@Override
	protected void finalize() throws Throwable {
		// The listener is removed on collection so the data does not keep a reference to a dead
		// fragment.
		setFragmentBlob(null);
		super.finalize();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fragmentBlob != null)
			outState.putParcelable("fragmentsafe:params", fragmentBlob);
	}

    public TouiteurActivity getActivitySender() {
        return (TouiteurActivity) getActivity();
    }

	/**
	 * Helper function to create the initial ColumnData. Will be set to
	 * fragmentBlob.
	 * 
	 * @return the columnData blob associated with the column or a controller
	 *         thereof, be it empty, restored or otherwise
	 */
	protected abstract D createColumnData();

	/**
	 * @return whether the column data is already set, without creating it
	 */
	public final boolean hasColumnData() {
		return fragmentBlob != null;
	}

	@SuppressWarnings("unchecked")
	public D getColumnData() {
		// Created lazily. A detached fragment that gets a null result throws, with a different
		// exception before and after onCreate.
		if( fragmentBlob==null ) {
			setFragmentBlob(createColumnData());

			if( created && isDetached() && fragmentBlob==null ) {
				throw new NullPointerException();
			}
			
			if( !created && isDetached() && fragmentBlob==null ) {
				throw new IllegalStateException("accessing data too early in "+this);
			}
		}

		return fragmentBlob;
	}
	
	@Override
	public void onColumnDataChanged(D columnData) {
		// do nothing
	}

	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);
		} catch (IllegalStateException e) {
			// Only the "not attached" case is ignored; any other IllegalStateException is thrown
			// again. A null message would throw an NPE here, which the next catch takes.
			if (!e.getMessage().contains("not attached to Activity"))
				throw e;
			// else this is normal
		} catch (NullPointerException e) {
			// at least we tried.
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		OOMHandler.handleOutOfMemory(null);
	}
}
