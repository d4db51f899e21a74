/*
 * A read-only Cursor over an in-memory Object array, laid out row by row with columnCount values
 * per row and rowCount rows in use. Every getter goes through getValue, which checks the column
 * and the position (mPos, kept by AbstractCursor) before indexing the flat array. The typed
 * getters parse String values and narrow Number values. fillWindow walks the same rows with
 * moveToNext to copy them into a CursorWindow, then puts the position back.
 */
package com.bridatra.touiteur.appwidgets;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWindow;

public final class ArrayCursor extends AbstractCursor {

    private final String[] columnNames;
    final int columnCount;
    int rowCount = 0;
    /**
     * Row-major storage: with 3 columns, row 2 column 1 is at index 2*3+1 = 7; only the first
     * rowCount*columnCount slots count as rows.
     */
    Object[] rows;

    public ArrayCursor(String[] columnNames) {
        this.columnNames = columnNames;
        columnCount = columnNames.length;
        // Starts with room for 16 rows; rowCount stays 0, so getCount reports an empty cursor.
        rows = new Object[columnCount * 16];
    }

    /**
     * Checks the column index, then rejects a position before the first row (mPos -1) or at or
     * past rowCount, so a read never goes past the rows in use.
     */
    private Object getValue(int columnIndex) {
        if (columnIndex < 0 || columnIndex >= columnCount) {
            throw new CursorIndexOutOfBoundsException("Requested column: "
                    + columnIndex + ", # of columns: " + columnCount);
        }
        if (mPos < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        }
        if (mPos >= rowCount) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }
        return rows[mPos * columnCount + columnIndex];
    }

    @Override
    public void close() {
        super.close();
        // Drops the value array after the base close so the stored objects can be collected.
        rows = null;
    }

    @Override
    public int getCount() {
        return this.rowCount;
    }

    @Override
    public String[] getColumnNames() {
        return this.columnNames;
    }

    @Override
    public String getString(int column) {
        // Uses String.valueOf(Object), so a null cell comes back as the text "null" rather than a
        // null reference.
        return String.valueOf(getValue(column));
    }

    @Override
    public short getShort(int column) {
        Object value = getValue(column);
        // Strings are parsed, so non-numeric text throws NumberFormatException; any other
        // non-Number value throws ClassCastException, and a null cell throws NullPointerException
        // on unboxing.
        if (value instanceof String)
            return Short.valueOf((String)value);
        return ((Number)value).shortValue();
    }

    @Override
    public int getInt(int column) {
        Object value = getValue(column);
        if (value instanceof String)
            return Integer.parseInt((String)value);
        return ((Number)value).intValue();
    }

    @Override
    public long getLong(int column) {
        Object value = getValue(column);
        if (value instanceof String)
            return Long.parseLong((String)value);
        return ((Number)value).longValue();
    }

    @Override
    public float getFloat(int column) {
        Object value = getValue(column);
        if (value instanceof String)
            return Float.valueOf((String)value);
        return ((Number)value).floatValue();
    }

    @Override
    public double getDouble(int column) {
        Object value = getValue(column);
        if (value instanceof String)
            return Double.valueOf((String)value);
        return ((Number)value).doubleValue();
    }

    @Override
    public boolean isNull(int column) {
        // True only when the stored reference is null; an empty string or a zero counts as
        // non-null.
        return getValue(column) == null;
    }

    @Override
    public byte[] getBlob(int column) {
        Object value = getValue(column);
        // No conversion is attempted: any value that is not a byte[] yields a new empty array.
        if (value instanceof byte[]) {
            return (byte[]) value;
        } else {
            return new byte[0];
        }
    }

    /**
     * copies the rows starting at the given position into the window
     */
    @Override
    public void fillWindow(int position, CursorWindow window) {
        // A position equal to getCount is accepted and leaves an empty window: with 5 rows and
        // position 5, mPos becomes 4 and the first moveToNext already fails.
        if (position < 0 || position > getCount()) {
            return;
        }
        window.acquireReference();
        try {
            int oldpos = mPos;
            // Set one before the start so the first moveToNext lands exactly on position.
            mPos = position - 1;
            window.clear();
            window.setStartPosition(position);
            int columnNum = getColumnCount();
            window.setNumColumns(columnNum);
            // Copying stops when the rows run out or the window cannot allocate another row.
            while (moveToNext() && window.allocRow()) {
                for (int i = 0; i < columnNum; i++) {
                    final Object columnValue = getValue(i);
                    if (columnValue==null) {
                        // If the window is full, the partly written row is freed; break leaves
                        // only the column loop, and the while loop then tries the next row.
                        if (!window.putNull(mPos, i)) {
                            window.freeLastRow();
                            break;
                        }
                    } else if (columnValue instanceof byte[]) {
                        window.putBlob((byte[])columnValue, mPos, i);
                    } else {
                        // Every other value, numbers included, goes into the window as its
                        // String.valueOf text.
                        String field = getString(i);
                        if (field != null && !window.putString(field, mPos, i)) {
                            window.freeLastRow();
                            break;
                        }
                    }
                }
            }
            mPos = oldpos;
        } catch (IllegalStateException e){
            // simply ignore it
        } finally {
            // Balances the acquireReference above on every path, including the swallowed
            // IllegalStateException.
            window.releaseReference();
        }
    }
}
