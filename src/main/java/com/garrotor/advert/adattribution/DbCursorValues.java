/*
 * Reads typed values from the current row of a wrapped Cursor by column name. The caller's default
 * is returned only when the column is absent from the result set. The caller owns the cursor and
 * must position it on a row before reading; nothing here moves or closes it.
 */
package com.garrotor.advert.adattribution;

import android.database.Cursor;

/**
 * Helper to get DB values from the cursor.
 */
class DbCursorValues
{
    private final Cursor cursor;

    public DbCursorValues (Cursor cursor)
    {
        this.cursor = cursor;
    }

    public String getString (String columnName, String defaultValue)
    {
        int columnIndex = cursor.getColumnIndex (columnName);
        if (columnIndex >= 0)
        {
            return cursor.getString (columnIndex);
        }

        return defaultValue;
    }

    /**
     * Returns a boxed Integer so callers can pass null as the default and detect a missing column.
     */
    public Integer getInteger (String columnName, Integer defaultValue)
    {
        int columnIndex = cursor.getColumnIndex (columnName);
        if (columnIndex >= 0)
        {
            return cursor.getInt (columnIndex);
        }

        return defaultValue;
    }

    public float getFloat (String columnName, float defaultValue)
    {
        int columnIndex = cursor.getColumnIndex (columnName);
        if (columnIndex >= 0)
        {
            return cursor.getFloat (columnIndex);
        }

        return defaultValue;
    }

    public double getDouble (String columnName, double defaultValue)
    {
        int columnIndex = cursor.getColumnIndex (columnName);
        if (columnIndex >= 0)
        {
            return cursor.getDouble (columnIndex);
        }

        return defaultValue;
    }
}
