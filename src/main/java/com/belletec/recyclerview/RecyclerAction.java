/*
 * Declares one callback, refresh, taking no arguments and returning nothing.
 */
package com.belletec.recyclerview;

public interface RecyclerAction {
    void refresh();
}
