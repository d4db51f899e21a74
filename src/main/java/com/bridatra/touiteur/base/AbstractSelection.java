/*
 * Builds an SQL WHERE clause as text with ? placeholders and, in step with it, the list of
 * argument strings that fill them, in the same order. Subclasses call the protected add methods
 * for one condition each; callers put and(), or() and parentheses between conditions themselves,
 * since none is added automatically. sel() and args() then give the clause and its arguments to a
 * query, and the T type parameter lets each chained call return the subclass.
 */
package com.bridatra.touiteur.base;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the WHERE clause of a query and its arguments; the conditions are joined with
 * {@link #and()} or {@link #or()}, the values given to one condition match with OR.
 */
public abstract class AbstractSelection<T extends AbstractSelection<?>> {

    private static final String EQ = "=?";
    private static final String PAREN_OPEN = "(";
    private static final String PAREN_CLOSE = ")";
    private static final String AND = " AND ";
    private static final String OR = " OR ";
    private static final String IS_NULL = " IS NULL";
    private static final String IS_NOT_NULL = " IS NOT NULL";
    private static final String IN = " IN (";
    private static final String NOT_IN = " NOT IN (";
    private static final String COMMA = ",";
    private static final String GT = ">?";
    private static final String LT = "<?";
    private static final String GT_EQ = ">=?";
    private static final String LT_EQ = "<=?";
    private static final String NOT_EQ = "<>?";
    private static final String LIKE = " LIKE ?";
    /**
     * These three wrap the bound argument in % through SQL concatenation, so the value stays an
     * argument and is not pasted into the text; a % or _ inside the value still acts as a LIKE
     * wildcard.
     */
    private static final String CONTAINS = " LIKE '%' || ? || '%'";
    private static final String STARTS = " LIKE ? || '%'";
    private static final String ENDS = " LIKE '%' || ?";

    /**
     * The clause and its arguments grow together: each ? appended to mSelection is matched by
     * exactly one added argument, in the same order.
     */
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>(5);

    protected AbstractSelection() {
    }

    /**
     * @return the URI the selection queries
     */
    public abstract Uri uri();

    @SuppressWarnings("unchecked")
    public T and() {
        mSelection.append(AND);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T or() {
        mSelection.append(OR);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T openParen() {
        mSelection.append(PAREN_OPEN);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T closeParen() {
        mSelection.append(PAREN_CLOSE);
        return (T) this;
    }

    /**
     * Turns a value into the string bound to its placeholder: a Date gives its milliseconds since
     * the epoch, a Boolean 1 or 0, an enum its ordinal (so reordering enum constants changes which
     * stored rows match), anything else String.valueOf, which gives "null" for null.
     */
    private static String valueOf(Object obj) {
        if (obj instanceof java.util.Date)
            return String.valueOf(((java.util.Date) obj).getTime());
        if (obj instanceof Boolean)
            return (Boolean) obj ? "1" : "0";
        if (obj instanceof Enum)
            return String.valueOf(((Enum<?>) obj).ordinal());
        return String.valueOf(obj);
    }

    /**
     * Example: column a with {1, 2} appends "a IN (?,?)" with arguments "1" and "2"; with {5} it
     * appends "a=?" with "5"; with null or {null} it appends "a IS NULL" with no argument. An
     * empty array appends nothing.
     */
    protected void addEquals(String column, Object[] value) {
        if (value == null) {
            mSelection.append(column).append(IS_NULL);
        } else if (value.length > 1) {
            mSelection.append(column).append(IN);
            for (int i = 0; i < value.length; i++) {
                mSelection.append("?");
                if (i < value.length - 1) mSelection.append(COMMA);
                mSelectionArgs.add(valueOf(value[i]));
            }
            mSelection.append(PAREN_CLOSE);
        } else if (value.length == 1) {
            // A single null element becomes IS NULL, because a comparison with NULL through =?
            // never matches in SQL.
            if (value[0] == null) {
                mSelection.append(column).append(IS_NULL);
            } else {
                mSelection.append(column).append(EQ);
                mSelectionArgs.add(valueOf(value[0]));
            }
        }
    }

    /**
     * Mirror of addEquals: null gives IS NOT NULL, several values NOT IN (...), one value <>?, and
     * an empty array appends nothing.
     */
    protected void addNotEquals(String column, Object[] value) {
        if (value == null) {
            mSelection.append(column).append(IS_NOT_NULL);
        } else if (value.length > 1) {
            mSelection.append(column).append(NOT_IN);
            for (int i = 0; i < value.length; i++) {
                mSelection.append("?");
                if (i < value.length - 1) mSelection.append(COMMA);
                mSelectionArgs.add(valueOf(value[i]));
            }
            mSelection.append(PAREN_CLOSE);
        } else if (value.length == 1) {
            if (value[0] == null) {
                mSelection.append(column).append(IS_NOT_NULL);
            } else {
                mSelection.append(column).append(NOT_EQ);
                mSelectionArgs.add(valueOf(value[0]));
            }
        }
    }

    /**
     * Parentheses keep the ORs between the values from mixing with an AND around the call; for
     * example LIKE with {"x", "y"} gives "(c LIKE ? OR c LIKE ?)" with arguments "x" and "y". The
     * strings are added as they are, without valueOf, and an empty array gives "()".
     */
    private void addEachWith(String column, String operator, String[] values) {
        mSelection.append(PAREN_OPEN);
        for (int i = 0; i < values.length; i++) {
            mSelection.append(column).append(operator);
            mSelectionArgs.add(values[i]);
            if (i < values.length - 1) mSelection.append(OR);
        }
        mSelection.append(PAREN_CLOSE);
    }

    protected void addLike(String column, String[] values) {
        addEachWith(column, LIKE, values);
    }

    protected void addContains(String column, String[] values) {
        addEachWith(column, CONTAINS, values);
    }

    protected void addStartsWith(String column, String[] values) {
        addEachWith(column, STARTS, values);
    }

    protected void addEndsWith(String column, String[] values) {
        addEachWith(column, ENDS, values);
    }

    /**
     * Appends one comparison and one argument; for example addGreaterThan("t", 10) gives "t>?"
     * with the argument "10".
     */
    private void addCompared(String column, String operator, Object value) {
        mSelection.append(column).append(operator);
        mSelectionArgs.add(valueOf(value));
    }

    protected void addGreaterThan(String column, Object value) {
        addCompared(column, GT, value);
    }

    protected void addGreaterThanOrEquals(String column, Object value) {
        addCompared(column, GT_EQ, value);
    }

    protected void addLessThan(String column, Object value) {
        addCompared(column, LT, value);
    }

    protected void addLessThanOrEquals(String column, Object value) {
        addCompared(column, LT_EQ, value);
    }

    /**
     * Boxes primitive arrays so they can be passed to addEquals or addNotEquals, which take
     * Object[].
     */
    protected Object[] toObjectArray(int... array) {
        Object[] res = new Object[array.length];
        for (int i = 0; i < array.length; i++)
            res[i] = array[i];
        return res;
    }

    protected Object[] toObjectArray(long... array) {
        Object[] res = new Object[array.length];
        for (int i = 0; i < array.length; i++)
            res[i] = array[i];
        return res;
    }

    /**
     * @return the WHERE clause, with a ? for each argument
     */
    public String sel() {
        return mSelection.toString();
    }

    /**
     * @return the arguments of the WHERE clause, {@code null} when there are none
     */
    public String[] args() {
        // Gives null instead of an empty array when no argument was added, as for a clause made
        // only of IS NULL tests.
        int size = mSelectionArgs.size();
        if (size == 0) return null;
        return mSelectionArgs.toArray(new String[size]);
    }
}
