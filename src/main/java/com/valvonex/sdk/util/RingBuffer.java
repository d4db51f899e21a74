/*
 * Fixed-capacity circular buffer guarded by the array's monitor: offer appends and, when full,
 * drops the oldest item; poll and peek read from the oldest end, while get counts back from the
 * newest.
 */
package com.valvonex.sdk.util;

public final class RingBuffer<T> {

    private T[] items = null;

    private int head = 0;

    private int count = 0;

    public RingBuffer(int capacity) {

        items = (T[]) new Object[capacity];
    }

    public final void offer(T item) {

        synchronized (items) {

            // When full, e.g. capacity 3 with head 0 and count 3, index wraps to 0; poll then
            // moves head to 1, and the new item overwrites the slot of the dropped oldest one.
            int index = count == 0 ? head : wrapIndex(head + count);
            count++;
            if (count > items.length) {
               poll();
            }

            items[index] = item;
        }
    }

    public final T poll() {

        synchronized (items) {

            T result = null;

            if (count > 0) {
                result = items[head];
                head = wrapIndex(head + 1);
                count--;
            }

            return result;
        }
    }

    public final int size() {

        synchronized (items) {

            return count;
        }
    }

    public final T peek() {

        synchronized (items) {

            T result = null;

            if (count > 0) {
                result = items[wrapIndex(head + 0)];
            }

            return result;
        }
    }

    public final T get(int index) {

        synchronized (items) {

            T result = null;

            if (index < count) {
                // Index 0 is the newest item and count-1 the oldest; an index at or past count
                // returns null.
                result = items[wrapIndex(head + count - 1 - index)];
            }

            return result;
        }
    }

    private int wrapIndex(int index) {

           return index >= items.length ? index - items.length : index < 0 ? index + items.length : index;
    }
}
