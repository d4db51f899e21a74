package com.bridatra.socialapi;

import co.tophe.HttpMimeException;

/**
 * Connection preferences supplied by the host app.
 */
public interface ConnectionSettings {

    /**
     * Should images be expanded
     * @return
     */
    boolean useAutoExpand();

    /**
     * Do something with the error when processing mime
     * @param error
     */
    void handleHttpMimeException(HttpMimeException error);

}
