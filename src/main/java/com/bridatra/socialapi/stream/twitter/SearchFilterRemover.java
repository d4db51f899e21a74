/*
 * Thread that, when run, removes one search filter from the search stream's filter handler. A null
 * filter makes the run do nothing.
 */
package com.bridatra.socialapi.stream.twitter;

public final class SearchFilterRemover extends Thread {

    final TouitListSearchTextStream stream;
    final SearchFilter filter;

    public SearchFilterRemover(TouitListSearchTextStream stream, SearchFilter filter) {
        this.stream = stream;
        this.filter = filter;
    }

    @Override
    public final void run() {
        if (filter != null)
            stream.streamHandler.removeFilter(filter);
    }

}
