package org.calrevio.asyncdb;

import org.calrevio.asyncdb.source.DataSource;

import java.util.ArrayList;

/**
 * Items kept in memory in a list, mirrored in their source. Items are told apart by equals().
 */
public abstract class InMemoryDbArrayList<E> extends InMemoryDb<E, Long> {

	/**
	 * Set by {@link #prepareStorage()}: the database thread may start before the field
	 * initializers of this class would run.
	 */
	private ArrayList<E> mData;

	protected InMemoryDbArrayList(DataSource<E, Long> db, String name, Logger logger) {
		this(db, name, logger, null);
	}

	protected InMemoryDbArrayList(DataSource<E, Long> db, String name, Logger logger, Object initCookie) {
		super(db, name, logger, initCookie);
	}

	@Override
	void prepareStorage() {
		mData = new ArrayList<E>();
	}

	@Override
	protected void addItemInMemory(E item) {
		mData.add(item);
	}

	@Override
	protected void clearDataInMemory() {
		mData.clear();
	}

	/**
	 * The list itself, to be read and changed holding {@link #mDataLock}.
	 */
	protected ArrayList<E> getList() {
		return mData;
	}

	/**
	 * Locked so the size is not read while another thread changes the list.
	 */
	public int getCount() {
		mDataLock.lock();
		try {
			return mData.size();
		} finally {
			mDataLock.unlock();
		}
	}

	public int indexOf(E item) {
		mDataLock.lock();
		try {
			return mData.indexOf(item);
		} finally {
			mDataLock.unlock();
		}
	}

	/**
	 * @return the item of the list equal to the given one, or null
	 */
	public E findItem(E item) {
		mDataLock.lock();
		try {
			// indexOf and get run under one lock, so the index can't go stale between them.
			int index = mData.indexOf(item);
			return index < 0 ? null : mData.get(index);
		} finally {
			mDataLock.unlock();
		}
	}

	/**
	 * Adds the item at the end of the list and inserts it in the source.
	 */
	public boolean add(E item) {
		mDataLock.lock();
		try {
			mData.add(item);
		} finally {
			mDataLock.unlock();
		}
		// The memory has already changed; the source is written later on the database thread,
		// outside the lock.
		scheduleAddOperation(item);
		notifyDataChanged();
		// A list takes duplicates, so adding never fails.
		return true;
	}

	/**
	 * Removes the first item equal to the given one from the list and deletes it from the source.
	 *
	 * @return false if no such item was in the list
	 */
	public boolean remove(E item) {
		E removed;
		mDataLock.lock();
		try {
			// Only the first equal item is removed; a later duplicate stays in the list.
			int index = mData.indexOf(item);
			if (index < 0)
				return false;
			removed = mData.remove(index);
		} finally {
			mDataLock.unlock();
		}
		// The removed item is handed on rather than the argument, since the two are only equal by
		// equals().
		scheduleRemoveOperation(removed);
		notifyDataChanged();
		return true;
	}

	/**
	 * Removes the item at the index from the list and deletes it from the source.
	 *
	 * @return false if the index is out of the list
	 */
	public boolean remove(int index) {
		// An index out of the list returns false rather than throwing.
		E removed;
		mDataLock.lock();
		try {
			if (index < 0 || index >= mData.size())
				return false;
			removed = mData.remove(index);
		} finally {
			mDataLock.unlock();
		}
		scheduleRemoveOperation(removed);
		notifyDataChanged();
		return true;
	}

	/**
	 * Puts the item in place of the one at the index and writes it in that item's row.
	 *
	 * @return false if the index is out of the list
	 */
	public boolean replace(int index, E item) {
		E original;
		mDataLock.lock();
		try {
			if (index < 0 || index >= mData.size())
				return false;
			original = mData.set(index, item);
		} finally {
			mDataLock.unlock();
		}
		// The replaced item selects the row, which then receives the values of the new item.
		scheduleReplaceOperation(original, item);
		notifyDataChanged();
		return true;
	}

	/**
	 * Writes the current values of the item in its row after it was changed.
	 */
	public void notifyItemChanged(E item) {
		// Nothing changes in memory: the item was already changed in place, and only its row is
		// rewritten.
		scheduleUpdateOperation(item);
		notifyDataChanged();
	}
}
