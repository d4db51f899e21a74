/*
 * Callbacks TouitListManager sends around each commit of loaded data and after a single insert.
 */
package com.bridatra.touiteur.touits;

public interface TouitListChangeListener<N extends Object> {
    void onListModified();

    void onCommitStarted();

    void onCommitFinished(boolean hasNew);
}
