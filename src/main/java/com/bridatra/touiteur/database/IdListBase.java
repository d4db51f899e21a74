package com.bridatra.touiteur.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the WHERE clause selecting rows and its arguments; the conditions are joined with
 * {@link #and()}. Enum values are matched by ordinal, booleans as 1 or 0.
 */
public abstract class IdListBase<T extends IdListBase<T>> {

	public final StringBuilder whereClause = new StringBuilder();
	private final List<String> whereArgs = new ArrayList<String>();

	/**
	 * Arguments are bound as text. An enum gives its ordinal, so the third constant gives "2"; a
	 * boolean gives "1" or "0"; anything else gives String.valueOf, and a null element gives
	 * "null".
	 */
	private static String valueOf(Object value) {
		if (value instanceof Enum)
			return String.valueOf(((Enum<?>) value).ordinal());
		if (value instanceof Boolean)
			return (Boolean) value ? "1" : "0";
		return String.valueOf(value);
	}

	private void where(String column, boolean in, Object[] values) {
		// A null array, no values or one null value all test for NULL, since "=?" bound to NULL
		// never matches in SQL.
		if (values == null || values.length == 0 || (values.length == 1 && values[0] == null)) {
			whereClause.append(column).append(in ? " IS NULL" : " IS NOT NULL");
		} else if (values.length == 1) {
			whereClause.append(column).append(in ? "=?" : "<>?");
			whereArgs.add(valueOf(values[0]));
		} else {
			// With several values there is one placeholder per value, e.g. three values give "col
			// IN (?,?,?)". Arguments are added in placeholder order.
			whereClause.append(column).append(in ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.length; i++) {
				if (i > 0) whereClause.append(',');
				whereClause.append('?');
				whereArgs.add(valueOf(values[i]));
			}
			whereClause.append(')');
		}
	}

	/**
	 * The column has one of the values.
	 */
	protected void whereIn(String column, Object... values) {
		where(column, true, values);
	}

	/**
	 * The column has none of the values.
	 */
	protected void whereNotIn(String column, Object... values) {
		where(column, false, values);
	}

	/**
	 * The column starts with the text.
	 */
	protected void whereStartsWith(String column, String text) {
		// The text is bound as an argument and the wildcard is joined in SQL, so "ab" matches like
		// 'ab%'.
		whereClause.append(column).append(" LIKE ? || '%'");
		whereArgs.add(text);
	}

	protected void add(String column, Object[] values) {
		whereIn(column, values);
	}

	@SuppressWarnings("unchecked")
	public T and() {
		whereClause.append(" AND ");
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T or() {
		whereClause.append(" OR ");
		return (T) this;
	}

	/**
	 * @return the arguments of the clause, {@code null} when there are none
	 */
	public String[] getWhereArgs() {
		if (whereArgs.isEmpty())
			return null;
		return whereArgs.toArray(new String[whereArgs.size()]);
	}

	/**
	 * Each int is boxed so the array reaches the varargs as separate values, not as one element.
	 */
	protected static Object[] toValues(int[] values) {
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = values[i];
		return result;
	}

	protected static Object[] toObjects(long[] values) {
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = values[i];
		return result;
	}

	protected static Object[] boxed(long[] values) {
		return toObjects(values);
	}

	protected static Object[] boxed(int[] values) {
		return toValues(values);
	}
}
