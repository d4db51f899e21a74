/*
 * Pairs a column view with its last saved scroll position, and compares entries by view alone.
 */
package com.bridatra.touiteur;

/**
 * store the position of a column view in the Columns
 * 
 */
final class ColumnPosition {
    public ColumnView view;
    RestorableTouitPos position;

    public ColumnPosition(ColumnView view) {
        // A null view is rejected up front because equals and toString both dereference it.
        if (view == null)
            throw new NullPointerException();
        this.view = view;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ColumnPosition))
            return false;

        ColumnPosition p = (ColumnPosition) o;
        return view.equals(p.view);
    }

    @Override
    public String toString() {
        return view + ", id:" + (position == null ? "<invalid>" : position.touit + ", y:" + position.position);
    }

    /**
     * A null position is ignored and reported as false, and the previous position is kept.
     */
    protected boolean setPosition(RestorableTouitPos p) {
        if (p == null)
            return false;
        position = p;
        return true;
    }

}
